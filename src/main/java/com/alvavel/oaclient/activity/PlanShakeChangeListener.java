package com.alvavel.oaclient.activity;

/**
 * 日程提醒震动 switch: stored as "tb_plan_shake".
 */
class PlanShakeChangeListener extends PrefSwitchListener {

	PlanShakeChangeListener(SettingActivity activity) {
		super(activity, "tb_plan_shake");
	}
}
