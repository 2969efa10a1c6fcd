package com.alvavel.oaclient.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.alvavel.bpa.ui.widget.autoload.XListView;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.receiver.NoticeMessageReceiver;

/**
 * Base for the screens of the app: portrait only, registered with the application instance, and
 * listening for notice broadcasts only while in the foreground. A subclass either returns its
 * content from getView, or leaves it null and calls setContentView itself after super.onCreate.
 * The empty click, text and list callbacks let subclasses pass this as the listener and override
 * only what they need.
 */
public class BaseActivity extends Activity implements View.OnClickListener, TextWatcher,
        XListView.IXListViewListener {
    /**
     * Top-level "res" of a reply: 0 is success, -1 an error, -2 an expired skey.
     */
    public static final int RES_SUCCESS = 0;
    /**
     * "returnCode" inside "result" when the request was carried out.
     */
    public static final int RETURNCODE_SUCCESS = 0;
    /**
     * "returnCode" of a work log insert when a log for that date exists already.
     */
    public static final int RETURNCODE_DATE_ISEXISTS = 1;
    /**
     * Org type of a department node in the supervision tree; any other type is a person.
     */
    public static final int DEPT = 1;

    public static final String RES = "res";
    public static final String RESULT = "result";
    public static final String MSG = "msg";
    public static final String RETURNCODE = "returnCode";

    private NoticeMessageReceiver noticeMessageReceiver;
    public Dialog mProgressDialog;
    public View pdView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        MyApplication.getInstance().addActivity(this);
        View view = getView();
        if (view != null) {
            setContentView(view);
        }
    }

    /**
     * The content view of the screen, or null when the subclass sets it itself.
     */
    public View getView() {
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume and unregistered in onPause, as in BaseFragmentActivity.
        noticeMessageReceiver = NoticeMessageReceiver.register(this);
    }

    @Override
    protected void onPause() {
        this.unregisterReceiver(noticeMessageReceiver);
        super.onPause();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 0:
                // The progress dialog and its view are built once and then reused for later
                // requests of id 0; any other id gets null.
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

    public void showShortToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public void showLongToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {

    }
}
