package com.alvavel.oaclient.service;

/**
 * 计划提醒线程: loads today's plans and sends the reminders due in the next minute, then again at
 * the start of every minute (a plan added during the day is picked up by the next load).
 */
public class PlanRunnable implements Runnable {

	private static final long MINUTE = 60 * 1000;

	private final PlanService planService;

	public PlanRunnable(PlanService planService) {
		this.planService = planService;
	}

	@Override
	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			planService.loadTodayPlans();
			planService.sendReminders();
			try {
				Thread.sleep(MINUTE - System.currentTimeMillis() % MINUTE);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
