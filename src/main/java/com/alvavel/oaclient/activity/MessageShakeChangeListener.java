package com.alvavel.oaclient.activity;

/**
 * 消息提醒震动 switch: stored as "tb_message_shake".
 */
class MessageShakeChangeListener extends PrefSwitchListener {

	MessageShakeChangeListener(SettingActivity activity) {
		super(activity, "tb_message_shake");
	}
}
