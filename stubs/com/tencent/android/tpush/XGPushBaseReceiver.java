// Stand-in for the Tencent XG push SDK (not served by any registry): the app's push receiver base.
// A push is delivered by a broadcast on this machine, which this class turns into the callbacks.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast action {@value #ACTION_PUSH} (the subclass is declared in the manifest with an
 * intent-filter for it; send it with setPackage(the app's package)). The extra {@value #EXTRA_EVENT}
 * picks the callback; absent, it is a text message:
 * <ul>
 * <li>"text": {@link #onTextMessage} with a message made of the String extras {@value #EXTRA_TITLE},
 * {@value #EXTRA_CONTENT} and {@value #EXTRA_CUSTOM_CONTENT} (the custom content as a JSON object
 * string, e.g. {"type":2,"id":"42"});</li>
 * <li>"register" / "unregister": {@link #onRegisterResult} / {@link #onUnregisterResult} with the int
 * extra {@value #EXTRA_ERROR_CODE} (0 = success); XGPushManager sends these after its calls;</li>
 * <li>"set_tag" / "delete_tag": {@link #onSetTagResult} / {@link #onDeleteTagResult} with
 * {@value #EXTRA_ERROR_CODE} and the String extra {@value #EXTRA_TAG_NAME};</li>
 * <li>"clicked" / "showed": {@link #onNotifactionClickedResult} / {@link #onNotifactionShowedResult}.</li>
 * </ul>
 * Any other event is ignored.
 */
public abstract class XGPushBaseReceiver extends BroadcastReceiver {

	public static final String ACTION_PUSH = "com.tencent.android.tpush.action.PUSH_MESSAGE";
	public static final String EXTRA_EVENT = "event";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_CONTENT = "content";
	public static final String EXTRA_CUSTOM_CONTENT = "custom_content";
	public static final String EXTRA_ERROR_CODE = "errorCode";
	public static final String EXTRA_TAG_NAME = "tagName";

	public static final String EVENT_TEXT = "text";
	public static final String EVENT_REGISTER = "register";
	public static final String EVENT_UNREGISTER = "unregister";
	public static final String EVENT_SET_TAG = "set_tag";
	public static final String EVENT_DELETE_TAG = "delete_tag";
	public static final String EVENT_CLICKED = "clicked";
	public static final String EVENT_SHOWED = "showed";

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent == null || !ACTION_PUSH.equals(intent.getAction())) {
			return;
		}
		String event = intent.getStringExtra(EXTRA_EVENT);
		int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
		if (event == null || EVENT_TEXT.equals(event)) {
			onTextMessage(context, new XGPushTextMessage(intent.getStringExtra(EXTRA_TITLE),
					intent.getStringExtra(EXTRA_CONTENT), intent.getStringExtra(EXTRA_CUSTOM_CONTENT)));
		} else if (EVENT_REGISTER.equals(event)) {
			onRegisterResult(context, errorCode, new XGPushRegisterResult());
		} else if (EVENT_UNREGISTER.equals(event)) {
			onUnregisterResult(context, errorCode);
		} else if (EVENT_SET_TAG.equals(event)) {
			onSetTagResult(context, errorCode, intent.getStringExtra(EXTRA_TAG_NAME));
		} else if (EVENT_DELETE_TAG.equals(event)) {
			onDeleteTagResult(context, errorCode, intent.getStringExtra(EXTRA_TAG_NAME));
		} else if (EVENT_CLICKED.equals(event)) {
			onNotifactionClickedResult(context, new XGPushClickedResult());
		} else if (EVENT_SHOWED.equals(event)) {
			onNotifactionShowedResult(context, new XGPushShowedResult());
		}
	}

	public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult registerResult);

	public abstract void onUnregisterResult(Context context, int errorCode);

	public abstract void onSetTagResult(Context context, int errorCode, String tagName);

	public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

	public abstract void onTextMessage(Context context, XGPushTextMessage message);

	public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult clickedResult);

	public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult showedResult);
}
