package com.alvavel.oaclient.activity;

import android.app.Activity;
import android.view.View;

/**
 * The back button of the profile screen: closes it.
 */
class ProfileBackClickListener implements View.OnClickListener {
	private final Activity activity;

	ProfileBackClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
