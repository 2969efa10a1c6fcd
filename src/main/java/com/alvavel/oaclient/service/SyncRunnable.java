package com.alvavel.oaclient.service;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 同步线程 of SystemService: syncs once a minute until interrupted. Items are reported when they are
 * newer than the latest one reported before (at first: the start of the thread).
 */
abstract class SyncRunnable implements Runnable {
	static final long INTERVAL = 60 * 1000;

	final SystemService service;

	SyncRunnable(SystemService service) {
		this.service = service;
	}

	/**
	 * One sync: load the items and report the new ones.
	 */
	abstract void sync();

	@Override
	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			sync();
			try {
				Thread.sleep(INTERVAL);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	/**
	 * The text of the notification for the items of dates newer than since, or null when there are
	 * none.
	 */
	String newItemsText(List<String> dates, String since, String kind) {
		int count = service.countNewerThan(dates, since);
		return count == 0 ? null : "您有" + count + "条新" + kind;
	}
}
