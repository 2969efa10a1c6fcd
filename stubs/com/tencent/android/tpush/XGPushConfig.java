// Stand-in for the Tencent XG push SDK (not served by any registry): push settings and this
// device's token. The token is local: made once at the first registration and kept in this app's
// preferences (it stays the same after unregistering, as a device token does).
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class XGPushConfig {

	private static final String PREFS = "xg_push_stand_in";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_MIPUSH_APP_ID = "mipush_app_id";
	private static final String KEY_MIPUSH_APP_KEY = "mipush_app_key";

	static boolean debug;
	static boolean huaweiDebug;

	public static void enableDebug(Context context, boolean enable) {
		debug = enable;
	}

	public static void setHuaweiDebug(boolean enable) {
		huaweiDebug = enable;
	}

	/** Kept only: there is no MiPush channel on this machine. */
	public static void setMiPushAppId(Context context, String appId) {
		prefs(context).edit().putString(KEY_MIPUSH_APP_ID, appId).apply();
	}

	public static void setMiPushAppKey(Context context, String appKey) {
		prefs(context).edit().putString(KEY_MIPUSH_APP_KEY, appKey).apply();
	}

	/** This device's token, or "" before the first registration. */
	public static String getToken(Context context) {
		return prefs(context).getString(KEY_TOKEN, "");
	}

	/** Used by XGPushManager.registerPush: the stored token, made on first use. */
	static String obtainToken(Context context) {
		String token = getToken(context);
		if (token.length() == 0) {
			token = UUID.randomUUID().toString().replace("-", "");
			prefs(context).edit().putString(KEY_TOKEN, token).apply();
		}
		return token;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
