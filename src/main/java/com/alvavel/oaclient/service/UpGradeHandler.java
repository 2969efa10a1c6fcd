/*
 * Runs on the main thread with the result the upgrade check posts: msg.obj holds the offer reply,
 * or null when there is none. An offer becomes a notification that opens the download address,
 * built from the stored server address and the reply's url. In both cases the service is then
 * stopped.
 */
package com.alvavel.oaclient.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.oaclient.R;

import org.json.JSONObject;

/**
 * The upgrade check's answer: a newer version is announced by a notification that opens its
 * download (server address + "/" + url); then the service stops.
 */
class UpGradeHandler extends Handler {
	private final UpGradeService service;

	UpGradeHandler(UpGradeService service) {
		super(Looper.getMainLooper());
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.obj != null) {
			JSONObject offer = (JSONObject) msg.obj;
			NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent download = new Intent(Intent.ACTION_VIEW,
					Uri.parse(MethodUtil.readWebUrl(service) + "/" + offer.optString("url")));
			Notification.Builder builder = new Notification.Builder(service)
					.setSmallIcon(R.drawable.notification_icon)
					.setContentTitle("有新版本: " + offer.optString("version"))
					.setContentText("当前版本: " + service.versionName + ", 点击下载")
					.setContentIntent(PendingIntent.getActivity(service, 0, download, PendingIntent.FLAG_IMMUTABLE))
					.setAutoCancel(true);
			// From API 26 a notification needs a channel; creating the same "upgrade" channel
			// again on each offer adds nothing new.
			if (Build.VERSION.SDK_INT >= 26) {
				manager.createNotificationChannel(new NotificationChannel("upgrade", "版本更新",
						NotificationManager.IMPORTANCE_DEFAULT));
				builder.setChannelId("upgrade");
			}
			// Uses a fixed id of 2, so a later offer replaces the earlier notification instead of
			// adding a second one.
			manager.notify(2, builder.build());
		}
		// Reached with or without an offer, so the service lives for one check only.
		service.stopSelf();
	}
}
