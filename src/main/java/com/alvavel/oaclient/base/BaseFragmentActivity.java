/*
 * Locks each screen to portrait, registers each instance with the application object on creation,
 * and listens for notice broadcasts only while the screen is in the foreground. The receiver is
 * registered in onResume and unregistered in onPause, so the two must stay paired. It also serves
 * one reusable progress dialog for dialog id 0, which an outside touch does not close, and gives
 * subclasses an empty click handler to override.
 */
package com.alvavel.oaclient.base;

import android.app.Dialog;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.receiver.NoticeMessageReceiver;

public class BaseFragmentActivity extends FragmentActivity implements View.OnClickListener{
    /**
     * Intent extra keys and task-type values shared with subclasses; nothing in this class reads
     * them.
     */
    public static final String CWS_ID = "cws_id";
    public static final String TASK_TYPE = "task_type";
    public static final int I_RELEASE_TASK = -1;
    public static final int I_GET_TASK = 0;
    public static final int TASK_BY_PROJECT = -2;

    private NoticeMessageReceiver noticeMessageReceiver;
    public Dialog mProgressDialog;
    public View pdView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        MyApplication.getInstance().addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new receiver is made on every resume, so the field always holds the one registered
        // instance that onPause later unregisters.
        noticeMessageReceiver = new NoticeMessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.alvavel.oaclien.notice");
        this.registerReceiver(noticeMessageReceiver, filter);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 0:
                // The dialog and its inflated view are built on the first request and reused
                // afterwards; any id other than 0 yields null.
                if (mProgressDialog == null) {
                    pdView = LayoutInflater.from(this).inflate(R.layout.pd_view, null);
                    mProgressDialog = new Dialog(this, R.style.nobgDialog);
                    mProgressDialog.setCanceledOnTouchOutside(false);
                    mProgressDialog.setContentView(pdView);
                }
                dialog = mProgressDialog;
                break;
            default:
                dialog = null;
                break;
        }
        return dialog;
    }

    @Override
    protected void onPause() {
        this.unregisterReceiver(noticeMessageReceiver);
        super.onPause();
    }

    @Override
    public void onClick(View view) {

    }
}
