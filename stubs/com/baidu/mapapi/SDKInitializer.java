// Stand-in for the Baidu map SDK (not served by any registry): keeps the application context the
// map classes need; as in the SDK, a MapView cannot be made before initialize(Context) ran.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	private static Context appContext;

	public static void initialize(Context context) {
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/** Used by MapView: the context given to initialize(Context), or null before it ran. */
	public static Context getContext() {
		return appContext;
	}
}
