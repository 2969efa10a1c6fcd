/*
 * Shows a non-cancelable loading dialog while a listener's doInBackground runs on a new thread,
 * then calls the listener's OnComplete on the UI thread and closes the dialog. Callers get the
 * shared instance from getDlg and then call Show. The context must be an Activity, because the
 * result is posted with runOnUiThread. Show and Hide share the dialog and IsDialogVisible fields,
 * and each Show first hides any dialog still on screen.
 */
package com.alvavel.bpa.commonutils.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvavel.oaclient.R;

/**
 * There is a single shared instance. getDlg swaps in the latest context and listener; each Show
 * keeps the listener that was set when it was called.
 */
public class ZyWaitingDlg {
    /**
     * Holds the last result from doInBackground; it is written from the worker thread.
     */
    int s_Ret;

    private Dialog dialog;
    private LinearLayout relative;
    private LayoutInflater inflater;
    private TextView tv_waiting;
    static ZyWaitingDlg s_dlg;
    ZyOnProcessListener s_process;

    private ZyWaitingDlg(Context context, ZyOnProcessListener process) {
        this.context = context;
        s_process = process;
    }

    public static ZyWaitingDlg getDlg(Context context, ZyOnProcessListener process) {
        if (s_dlg == null) {
            s_dlg = new ZyWaitingDlg(context, process);
        } else {
        	s_dlg.context = context;
        	s_dlg.s_process = process;
        }
        return s_dlg;
    }

    boolean IsDialogVisible = false;

    Context context;

    /**
     * 显示Dialog
     */
    public void Show() {
        if (IsDialogVisible) {
            Hide();
        }
        inflater = LayoutInflater.from(context);//实例化外部样式
        createDialog();
        dialog.show();
        IsDialogVisible = true;
        // Captured in locals so that a getDlg or Show call made while the task runs cannot change
        // which listener this run reports to or which dialog it closes.
        final ZyOnProcessListener process = s_process;
        final Dialog shownDialog = dialog;
        try {
        	// 开辟一个线程进行操作
        	new Thread() {
        		public void run() {
        			final int ret = process.doInBackground();
        			s_Ret = ret;
        			// 完成时回调
        			((Activity)ZyWaitingDlg.this.context).runOnUiThread(new Runnable() {        				
        				@Override
        				public void run() {
        					process.OnComplete(ret);
		                    // 关闭Dialog
		                    if (dialog == shownDialog) {
		                        Hide();
		                    }
        				}
        			});       			 
        		}
        	}.start();
        } catch (Exception ex) {
            // Only exceptions thrown while creating or starting the thread reach this block;
            // exceptions inside run happen on the worker thread and are not caught here.
            if (IsDialogVisible) {
                Hide();
            }
        }
    }

    /**
     * 隐藏Dialog
     */
    void Hide() {
        IsDialogVisible = false;
        if (dialog != null) {
            dialog.dismiss();  //隐藏Dialog
            // Clearing the reference makes a pending task's identity check fail, so a task that
            // finishes after Hide does not hide anything a second time.
            dialog = null;
        }
    }
    private ImageView iv_loading;
    private AnimationDrawable ad;

    /**
     * 设置Dialog显示的屏幕，以及样式等
     */
    private void createDialog() {
        relative = (LinearLayout) inflater.inflate(R.layout.loading_dlg, null);
        iv_loading = (ImageView) relative.findViewById(R.id.iv_loading);
        tv_waiting = (TextView) relative.findViewById(R.id.waiting_text);
        ad = (AnimationDrawable) iv_loading.getBackground();
        ViewTreeObserver vto = iv_loading.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Returning true lets drawing go ahead; the listener does nothing else.
                return true;
            }
        });
        dialog = new Dialog(context, R.style.loading_dialog);
        //禁止返回键、和点击外部取消
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Because of setCancelable(false), this listener is what closes the dialog on
                // back. The background task keeps running and OnComplete is still called.
                // Returning false leaves the key event unconsumed.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    Hide();
                }
                return false;
            }
        });
        dialog.setContentView(relative);
    }
}
