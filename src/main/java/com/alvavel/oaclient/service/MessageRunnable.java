/*
 * Each minute, loads the inner mails and then the system messages, and counts those created after
 * the last mark. It posts a notification for any new ones and keeps the texts on the service.
 */
package com.alvavel.oaclient.service;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.Mail;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息同步: reports new inner mails and new system messages.
 */
class MessageRunnable extends SyncRunnable {
	/**
	 * Both marks start when the runnable is created, so mails that already exist are not reported.
	 */
	private String innerSince = now();
	private String sysSince = now();

	MessageRunnable(SystemService service) {
		super(service);
	}

	@Override
	void sync() {
		service.loadMessages(false);
		List<String> dates = dates(service.innerMails);
		service.innerText = newItemsText(dates, innerSince, "内部邮件");
		if (service.innerText != null) {
			service.showNotification(R.drawable.notification_icon, service.innerText, "mail", "内部邮件提醒");
		}
		// Moves the mark to the latest date seen, so the same mails are not counted again on the
		// next run.
		innerSince = service.latestDate(dates, innerSince);

		service.loadMessages(true);
		dates = dates(service.sysMails);
		service.sysText = newItemsText(dates, sysSince, "系统消息");
		if (service.sysText != null) {
			service.showNotification(R.drawable.notification_icon, service.sysText, "sysMail", "系统消息提醒");
		}
		sysSince = service.latestDate(dates, sysSince);
	}

	private static List<String> dates(List<Mail> mails) {
		List<String> dates = new ArrayList<String>();
		// A null list gives no dates, and so no notification.
		for (int i = 0; mails != null && i < mails.size(); i++) {
			dates.add(mails.get(i).getCreatedate());
		}
		return dates;
	}
}
