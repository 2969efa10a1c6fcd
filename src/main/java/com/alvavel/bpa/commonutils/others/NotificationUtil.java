/*
 * Posts and cancels status-bar notifications through one NotificationManager and one template
 * Notification, both held in static fields. getInstance must run first: it stores the Context,
 * builds the template with the app icon, sound and lights defaults and auto-cancel, and looks up
 * the manager, which the static add and cancel methods then use. Both addNoReadNotificaction
 * overloads post under the same fixed id, so a new call replaces the one on screen instead of
 * stacking, and each raises the unread counter. messageNoti posts under an id and PendingIntent
 * the caller supplies.
 */
package com.alvavel.bpa.commonutils.others;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.alvavel.bpa.system.logs.MyLogger;
import com.alvavel.oaclient.R;

public class NotificationUtil {
	/**
	 * Fixed id used by the no-argument cancel and by both addNoReadNotificaction overloads, and
	 * also as their PendingIntent request code.
	 */
	private static int NOTIFICATION_ID = 1000;
	private static int notiNoReadNumbers;

	private static Context context;
	private static NotificationManager mNotificationManager;
	private static PendingIntent messagePendingIntent;
	private static NotificationUtil notificationUtil;
	private static Notification mNotification;
	/**
	 * The Context is replaced on every call, but the template and the manager are created only
	 * once, so the manager comes from the first Context passed.
	 */
	public static NotificationUtil getInstance(Context ctx){
		context = ctx;
		if(null == notificationUtil){
			notificationUtil = new NotificationUtil();
		}
		// The flag-taking overload copies this template's defaults and flags into each
		// notification it builds, and it also writes to them, so its changes carry into later
		// calls.
		if(null == mNotification){
			mNotification = new Notification();
			mNotification.icon = R.drawable.notification_icon;			
			mNotification.defaults = Notification.DEFAULT_SOUND;			
			mNotification.defaults |= Notification.DEFAULT_LIGHTS;
			mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		}
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE);
		}
		return notificationUtil;
	}
	public static void setNotiNoReadNumbers(int number){
		notiNoReadNumbers = number;
	}

	/**
	 * <p>
	 * 取消默认通知
	 */
	public static void cancelNotification() {
		
		// Removes only what was posted under the fixed id, which is the latest notification from
		// either addNoReadNotificaction overload.
		mNotificationManager.cancel(NOTIFICATION_ID);
	}
	/**
	 * <p>
	 * 取消当个通知
	 */
	public static void cancelNotification(int notification) {
		
		mNotificationManager.cancel(notification);
	}
	/**
	 * <p>
	 * 取消所有通知
	 */
	public static void cancelNotificationAll() {
		mNotificationManager.cancelAll();
	}

	/**
	 * <p>
	 * 添加消息通知提醒
	 */
	public static void addNoReadNotificaction(Intent intent,String title,String content) {
		// The count grows by one per post until setNotiNoReadNumbers overwrites it.
		notiNoReadNumbers++;
		// The fixed request code with FLAG_UPDATE_CURRENT makes each call update the same
		// PendingIntent with the new intent's extras, so tapping opens what the latest call
		// passed.
		messagePendingIntent = PendingIntent.getActivity(context,NOTIFICATION_ID, intent,PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notifyBuilder = new NotificationCompat.Builder(
				context).setSmallIcon(R.drawable.notification_icon).setContentTitle(title)
						.setContentText(content).setContentIntent(messagePendingIntent)
						.build();
		mNotificationManager.notify(NOTIFICATION_ID, notifyBuilder);
		MyLogger.getLogger(NotificationUtil.class.getName()).e(NOTIFICATION_ID);
	}
	public static void addNoReadNotificaction(Intent intent,int flag,String content,boolean canclePostNotification) {
		notiNoReadNumbers++;
		// The caller's flag replaces the defaults outright; for example, passing DEFAULT_SOUND
		// drops the DEFAULT_LIGHTS set in getInstance.
		mNotification.defaults = flag;
		// FLAG_INSISTENT repeats the sound until the user responds; the else branch clears it, so
		// a true from an earlier call does not carry over through the shared template.
		if(canclePostNotification)
			mNotification.flags |=Notification.FLAG_INSISTENT;
		else
			mNotification.flags &= ~Notification.FLAG_INSISTENT;
		messagePendingIntent = PendingIntent.getActivity(context,NOTIFICATION_ID, intent,PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new NotificationCompat.Builder(
				context).setSmallIcon(mNotification.icon).setContentTitle("提醒")
						.setContentText(content).setContentIntent(messagePendingIntent)
						.build();
		// The builder's defaults are replaced, while the template flags are OR-ed in, so
		// auto-cancel is added on top of the builder's own flags.
		notification.defaults = mNotification.defaults;
		notification.flags |= mNotification.flags;
		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}

	/**
	 * The local Notification hides the static template and only carries the icon, ticker, sound
	 * and optional insistent flag into the built result. mContext is used for building, but
	 * posting goes through the static manager, so getInstance must have run; distinct ids give
	 * separate notifications.
	 */
	public void messageNoti(String titleStr,String content, PendingIntent intent, int notificationId, boolean isMultSame, Context mContext) {
		Notification mNotification = new Notification();
		mNotification.icon = R.drawable.ic_launcher;
		mNotification.tickerText = "新消息";
		mNotification.defaults = Notification.DEFAULT_SOUND;
		if(isMultSame)
			mNotification.flags |=Notification.FLAG_INSISTENT;

			Notification notification = new NotificationCompat.Builder(
					mContext).setSmallIcon(mNotification.icon).setTicker(mNotification.tickerText).setContentTitle(titleStr)
							.setContentText(content).setContentIntent(intent)
							.build();
			notification.defaults = mNotification.defaults;
			notification.flags |= mNotification.flags;
			mNotificationManager.notify(notificationId, notification);

	}

}
