package com.alvavel.oaclient.activity;

/**
 * Run when the home screen is shown again: has its menu built again.
 */
class ResumeTask implements Runnable {
	private final HomeActivity activity;

	ResumeTask(HomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.handler.sendEmptyMessage(0);
	}
}
