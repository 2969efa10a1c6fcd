package com.alvavel.oaclient.activity;

/**
 * 消息提醒响铃 switch: stored as "tb_message_ring".
 */
class MessageRingChangeListener extends PrefSwitchListener {

	MessageRingChangeListener(SettingActivity activity) {
		super(activity, "tb_message_ring");
	}
}
