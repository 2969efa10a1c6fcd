package com.alvavel.oaclient.activity;

/**
 * 日程提醒响铃 switch: stored as "tb_plan_ring".
 */
class PlanRingChangeListener extends PrefSwitchListener {

	PlanRingChangeListener(SettingActivity activity) {
		super(activity, "tb_plan_ring");
	}
}
