/*
 * On confirm, it dismisses the dialog, then calls MyApplication.exit() before finishing the
 * activity that showed the dialog.
 */
package com.alvavel.oaclient.activity;

import android.app.Activity;
import android.content.DialogInterface;

import com.alvavel.oaclient.base.MyApplication;

/**
 * 退出程序: closes the dialog and every open screen.
 */
class ExitConfirmClick implements DialogInterface.OnClickListener {
	private final Activity activity;

	ExitConfirmClick(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The dialog is dismissed first, while its activity is still alive.
		dialog.dismiss();
		MyApplication.getInstance().exit();
		activity.finish();
	}
}
