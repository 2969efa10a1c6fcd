package com.alvavel.oaclient.interfac;

import com.alvavel.oaclient.base.BackHandledFragment;

/**
 * Implemented by an activity whose fragments may take the back key: the fragment on show reports
 * itself here, and the activity offers it the back press first.
 */
public interface BackHandledInterface {
    void setSelectedFragment(BackHandledFragment backHandledFragment);
}
