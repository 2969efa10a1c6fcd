package com.alvavel.oaclient.activity;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Keeps the program open: closes the exit dialog.
 */
class ExitCancelClick implements DialogInterface.OnClickListener {

	ExitCancelClick(Activity activity) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
