package com.alvavel.bpa.commonutils.dialog;

/**
 * 后台处理监听: ZyWaitingDlg runs doInBackground on a worker thread, then OnComplete with its
 * return value on the UI thread.
 */
public interface ZyOnProcessListener {
    int doInBackground();

    void OnComplete(int ret);
}
