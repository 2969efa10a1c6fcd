package com.alvavel.oaclient.activity;

/**
 * 大图拍照 switch: stored as "large_picture".
 */
class CaptureSwitchListener extends PrefSwitchListener {

	CaptureSwitchListener(PersonSettingActivity activity) {
		super(activity, "large_picture");
	}
}
