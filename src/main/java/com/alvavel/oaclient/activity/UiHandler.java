package com.alvavel.oaclient.activity;

import android.os.Handler;
import android.os.Message;

/**
 * Builds the menu of the home screen again (the module flags may have changed since).
 */
class UiHandler extends Handler {
	private final HomeActivity activity;

	UiHandler(HomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (!activity.isFinishing()) {
			activity.initMenu();
		}
	}
}
