// Stand-in for the Tencent XG push SDK (not served by any registry): registration with no push
// service behind it. registerPush answers with this device's local token (XGPushConfig.getToken);
// as the SDK does, each call is also reported to the app's XGPushBaseReceiver by a broadcast (see
// that class for the action and extras). Callbacks run on the main thread.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class XGPushManager {

	private static final String TAG = "XGPushManager";

	public static void registerPush(Context context, final XGIOperateCallback callback) {
		final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		final String token = XGPushConfig.obtainToken(app);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (XGPushConfig.debug) {
					Log.d(TAG, "registered, token " + token);
				}
				if (callback != null) {
					callback.onSuccess(token, 0);
				}
				Intent intent = new Intent(XGPushBaseReceiver.ACTION_PUSH);
				intent.setPackage(app.getPackageName());
				intent.putExtra(XGPushBaseReceiver.EXTRA_EVENT, XGPushBaseReceiver.EVENT_REGISTER);
				intent.putExtra(XGPushBaseReceiver.EXTRA_ERROR_CODE, 0);
				app.sendBroadcast(intent);
			}
		});
	}

	public static void unregisterPush(Context context, final XGIOperateCallback callback) {
		final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (XGPushConfig.debug) {
					Log.d(TAG, "unregistered");
				}
				if (callback != null) {
					callback.onSuccess(XGPushConfig.getToken(app), 0);
				}
				Intent intent = new Intent(XGPushBaseReceiver.ACTION_PUSH);
				intent.setPackage(app.getPackageName());
				intent.putExtra(XGPushBaseReceiver.EXTRA_EVENT, XGPushBaseReceiver.EVENT_UNREGISTER);
				intent.putExtra(XGPushBaseReceiver.EXTRA_ERROR_CODE, 0);
				app.sendBroadcast(intent);
			}
		});
	}
}
