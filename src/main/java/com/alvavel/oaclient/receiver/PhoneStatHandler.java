/*
 * Shows a caller's label in a small floating text window over other apps, working on the main
 * thread. PhoneStatReceiver's static fields context, windowManager and callTextView are the shared
 * state, and a non-null windowManager marks the window as already added.
 */
package com.alvavel.oaclient.receiver;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * 来电显示: message 11 shows the caller's label ("userInfo") in a small window over the screen
 * (the receiver removes it when the call ends).
 */
class PhoneStatHandler extends Handler {

	PhoneStatHandler(PhoneStatReceiver receiver) {
		// Bound to the main looper, so the window is added and updated on the UI thread whatever
		// thread sends the message.
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what != 11) {
			return;
		}
		String userInfo = msg.getData().getString("userInfo");
		// A window already shown is reused, so a later message only changes its text instead of
		// stacking another overlay.
		if (PhoneStatReceiver.windowManager != null) {
			PhoneStatReceiver.callTextView.setText(userInfo);
			return;
		}
		Context context = PhoneStatReceiver.context;
		TextView view = new TextView(context);
		view.setText(userInfo);
		view.setTextColor(Color.WHITE);
		view.setBackgroundColor(0xCC333333);
		view.setPadding(24, 16, 24, 16);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(view, params);
		// Stored only after addView returns, so the next message finds the window through these
		// fields.
		PhoneStatReceiver.windowManager = windowManager;
		PhoneStatReceiver.callTextView = view;
	}
}
