package com.alvavel.oaclient.activity;

import android.view.View;

/**
 * The confirm button of the reminder: stops the vibration and the ring and closes the reminder.
 */
class PromptClickListener implements View.OnClickListener {
	private final PromptActivity activity;

	PromptClickListener(PromptActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity.vibrator != null) {
			activity.vibrator.cancel();
		}
		if (activity.player != null) {
			activity.player.stop();
			activity.player.release();
		}
		activity.finish();
	}
}
