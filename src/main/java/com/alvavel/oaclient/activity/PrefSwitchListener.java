/*
 * Base for the setting switches: each subclass fixes a key, and every change writes the new
 * boolean through PrefsUtil.put with the context it was given.
 */
package com.alvavel.oaclient.activity;

import android.content.Context;

import com.alvavel.bpa.ui.widget.OnChangedListener;
import com.alvavel.oaclient.util.PrefsUtil;

/**
 * Stores a switch's new state under its setting key.
 */
class PrefSwitchListener implements OnChangedListener {
	private final Context context;
	private final String key;

	PrefSwitchListener(Context context, String key) {
		this.context = context;
		this.key = key;
	}

	@Override
	public void OnChanged(boolean checkState) {
		PrefsUtil.put(context, key, checkState);
	}
}
