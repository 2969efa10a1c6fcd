package com.alvavel.oaclient.util;

import android.content.Context;

import com.alvavel.bpa.commonutils.others.MethodUtil;

/**
 * 会话: the session key of the login, kept by MethodUtil (the old screens call it by this name).
 */
public class SessionUtil {

	public static String getSkey(Context context) {
		return MethodUtil.readSkey(context);
	}

	/**
	 * 会话过期: logs in again with the stored account; getSkey returns the new key afterwards.
	 * It waits for the server, so call it off the UI thread.
	 */
	public static void handleSessionTimeout(Context context) {
		MethodUtil.getSkeyFromService(context);
	}
}
