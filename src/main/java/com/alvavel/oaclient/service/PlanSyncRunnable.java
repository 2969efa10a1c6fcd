package com.alvavel.oaclient.service;

import android.content.Intent;

/**
 * 计划同步: starts the schedule reminder (PlanService), which loads the day's plans every minute.
 */
class PlanSyncRunnable implements Runnable {
	private final SystemService service;

	PlanSyncRunnable(SystemService service) {
		this.service = service;
	}

	@Override
	public void run() {
		service.startService(new Intent(service, PlanService.class));
	}
}
