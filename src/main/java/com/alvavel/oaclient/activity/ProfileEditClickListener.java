package com.alvavel.oaclient.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.alvavel.oaclient.activity.user.ChangePwdActivity;

/**
 * The edit button of the profile screen: opens the screen that changes the account's password
 * (the profile is read again when the user comes back).
 */
class ProfileEditClickListener implements View.OnClickListener {
	private final Activity activity;

	ProfileEditClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.startActivity(new Intent(activity, ChangePwdActivity.class).putExtra("flag", true));
	}
}
