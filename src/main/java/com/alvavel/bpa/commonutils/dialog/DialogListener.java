package com.alvavel.bpa.commonutils.dialog;

/**
 * 对话框回调: the dialog hands its result (WritePadDialog: the signature Bitmap) back to the caller.
 */
public interface DialogListener {
    void refreshActivity(Object object);
}
