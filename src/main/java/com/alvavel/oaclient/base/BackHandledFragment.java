package com.alvavel.oaclient.base;

import android.support.v4.app.ListFragment;

import com.alvavel.oaclient.interfac.BackHandledInterface;

/**
 * A list fragment that can take the back key. While it is started it is reported to a host activity
 * that implements BackHandledInterface, which then offers it each back press first.
 */
public abstract class BackHandledFragment extends ListFragment {

    /**
     * @return true when the fragment used the back press, false to let the activity handle it
     */
    public abstract boolean onBackPressed();

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() instanceof BackHandledInterface) {
            ((BackHandledInterface) getActivity()).setSelectedFragment(this);
        }
    }

    @Override
    public void onStop() {
        // A fragment that is no longer on show (another tab replaced it) must not take the back key.
        if (getActivity() instanceof BackHandledInterface) {
            ((BackHandledInterface) getActivity()).setSelectedFragment(null);
        }
        super.onStop();
    }
}
