package com.alvavel.oaclient.activity;

import android.view.View;

/**
 * When the receiver box gets the focus it shows the chosen receivers and empties the box for
 * typed numbers, as a tap on it does.
 */
class ReceiverFocusListener implements View.OnFocusChangeListener {
	private final SMSActivity activity;

	ReceiverFocusListener(SMSActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus && !activity.listView.isShown()) {
			activity.listView.setVisibility(View.VISIBLE);
			activity.adapter.notifyDataSetChanged();
			activity.receiverInput.setText("");
		}
	}
}
