package com.alvavel.oaclient.activity;

import android.view.MotionEvent;
import android.view.View;

/**
 * A touch on the SMS form outside the receiver list closes the list and shows the chosen names in
 * the receiver box.
 */
class ContainerTouchListener implements View.OnTouchListener {
	private final SMSActivity activity;

	ContainerTouchListener(SMSActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN && activity.listView.isShown()) {
			activity.listView.setVisibility(View.GONE);
			activity.receiverInput.setText(activity.getNames());
		}
		return false;
	}
}
