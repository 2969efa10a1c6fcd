package com.alvavel.oaclient.util;

import android.content.Context;

import com.alvavel.bpa.commonutils.others.SharedPreferencesUtil;

/**
 * 本地设置 (switches, choices): kept with SharedPreferencesUtil's params, so the old screens and
 * the current program read and write one store. The default value gives the type.
 */
public class PrefsUtil {

	public static Object get(Context context, String key, Object defaultValue) {
		return new SharedPreferencesUtil(context).getParams(key, defaultValue);
	}

	public static Object getParam(Context context, String key, Object defaultValue) {
		return get(context, key, defaultValue);
	}

	public static Object getValue(Context context, String key, Object defaultValue) {
		return get(context, key, defaultValue);
	}

	public static void put(Context context, String key, Object value) {
		new SharedPreferencesUtil(context).setParams(key, value);
	}
}
