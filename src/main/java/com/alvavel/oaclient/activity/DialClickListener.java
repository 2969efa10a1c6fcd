/*
 * Used by a dialog's item list: items must be the same array the dialog shows, so that which
 * indexes the tapped label.
 */
package com.alvavel.oaclient.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * The "呼叫" item of the number dialog: opens the dialer with the number.
 */
class DialClickListener implements DialogInterface.OnClickListener {
	private final Activity activity;
	private final String[] items;
	private final String phoneNum;

	DialClickListener(Activity activity, String[] items, String phoneNum) {
		this.activity = activity;
		this.items = items;
		this.phoneNum = phoneNum;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if ("呼叫".equals(items[which])) {
			// ACTION_DIAL only opens the dialer with the number filled in; the user still places
			// the call.
			activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNum)));
		}
		dialog.dismiss();
	}
}
