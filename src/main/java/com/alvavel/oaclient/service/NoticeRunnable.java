/*
 * Each minute, loads the notices and posts one notification counting those created after the mark,
 * which then moves to the newest date seen.
 */
package com.alvavel.oaclient.service;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.Notice;

import java.util.ArrayList;
import java.util.List;

/**
 * 公告同步: reports new notices.
 */
class NoticeRunnable extends SyncRunnable {
	/**
	 * Starts when the runnable is created, so existing notices are not reported.
	 */
	private String since = now();

	NoticeRunnable(SystemService service) {
		super(service);
	}

	@Override
	void sync() {
		service.loadNotices();
		List<String> dates = new ArrayList<String>();
		for (int i = 0; service.notices != null && i < service.notices.size(); i++) {
			dates.add(service.notices.get(i).getCreatedate());
		}
		service.noticeText = newItemsText(dates, since, "公告");
		if (service.noticeText != null) {
			service.showNotification(R.drawable.notification_icon, service.noticeText, "notice", "公告提醒");
		}
		since = service.latestDate(dates, since);
	}
}
