package com.alvavel.oaclient.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * Shows the text of each message (msg.obj) of the address book screen, e.g. the result of a sync.
 */
class AddressHandler extends Handler {
	private final Context context;

	AddressHandler(Context context) {
		this.context = context;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.obj != null) {
			Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
		}
	}
}
