package com.alvavel.oaclient.ui.widget;

import android.app.Activity;

import com.alvavel.bpa.ui.widget.CustomDialog;

/**
 * The prompt dialog builder of CustomDialog; setInputVisible shows the input box instead of the
 * message.
 */
public class DialogBuilder extends CustomDialog.Builder {

	public DialogBuilder(Activity activity) {
		super(activity);
	}

	public DialogBuilder setInputVisible(boolean visible) {
		setEdit(visible);
		return this;
	}
}
