/*
 * Turns a scheduled broadcast into a status-bar reminder. onReceive stores the context, the
 * notification service and the title, start, end and content extras in fields. showNotification
 * then reads those fields, so onReceive must set them before calling it. What a tap opens depends
 * on whether a session key is stored, and sound and vibration follow two stored preferences. Every
 * reminder is posted under id 1, so a newer one replaces any earlier one still shown.
 */
package com.alvavel.oaclient.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.alvavel.bpa.commonutils.others.SharedPreferencesUtil;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.reglogin.LoginActivity;
import com.alvavel.oaclient.activity.schedule.PlanTaskDetailActivity;

public class PlanTaskReceiver extends BroadcastReceiver{

	private String title;
	private String startTime;
	private String endTime;
	private String content;
	private NotificationManager notificationManager;
	private Context context;
	
	private void showNotification(String tickerText) {
		// When a session key is stored (logged in), tapping opens the task detail; otherwise it
		// opens the login screen with no task extras.
		SharedPreferencesUtil spUtil = new SharedPreferencesUtil(context);
		// checked is true when the stored key, passed through StrUtil.getNullStr, is anything
		// other than the empty string.
		boolean checked = !"".equals(StrUtil.getNullStr(spUtil.getSkey()));
		// 定义一个PendingIntent，当用户点击通知时，跳转到某个Activity(也可以发送广播等)
		PendingIntent contentIntent = null;
		if(checked){
			Intent intent = new Intent(context,PlanTaskDetailActivity.class);
			intent.putExtra("title", title);
			intent.putExtra("starttime", startTime);
			intent.putExtra("endtime", endTime);
			intent.putExtra("content", content);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// With FLAG_UPDATE_CURRENT and the fixed request code 1, the system reuses one
			// PendingIntent and replaces its extras with this reminder's.
			contentIntent = PendingIntent.getActivity(context, 1, intent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}else{
			Intent intent = new Intent(context,LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			contentIntent = PendingIntent.getActivity(context, 1, intent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}
		// 构造一个Notifcation对象
		Notification notification = new Notification();
		notification.tickerText = tickerText;// 设置显示的提示文字
		notification.icon = R.drawable.time_icon2;// 设置显示的小图标
	    // If never stored, vibration defaults to on and sound to off.
	    boolean openShake = (Boolean) spUtil.getParams("tb_plan_shake", true);
	    boolean openSound = (Boolean) spUtil.getParams("tb_plan_ring", false);
	    // Four cases: both on adds sound and vibration to the defaults; vibration only replaces
	    // the defaults and sets an explicit pattern; sound only replaces the defaults and uses a
	    // fixed internal audio entry; neither clears both.
	    if (openShake && openSound) {
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		} else if (openShake) {
			notification.defaults = Notification.DEFAULT_VIBRATE;
			notification.sound = null;
			// Alternating off and on times in milliseconds: wait 100, vibrate 250, wait 100,
			// vibrate 500.
			long[] vibrate = { 100, 250, 100, 500 };
			notification.vibrate = vibrate;
		} else if (openSound) {
			notification.vibrate = null;
			notification.defaults = Notification.DEFAULT_SOUND;
			notification.sound =Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "6");
		}else {
			notification.sound=null;
			notification.vibrate = null;
		}
		
		notification.flags = Notification.FLAG_AUTO_CANCEL;//点击通知后自动清除
		// 设置通知的事件信息: the settings above, with the title, text and intent
		Notification.Builder builder = new Notification.Builder(context).setSmallIcon(notification.icon)
				.setTicker(tickerText).setContentTitle("云信通日程提醒！").setContentText(tickerText)
				.setContentIntent(contentIntent).setDefaults(notification.defaults)
				.setVibrate(notification.vibrate).setSound(notification.sound).setAutoCancel(true);
		// Notification channels exist only from API 26. The system keeps an existing channel with
		// the id "plan", so creating it on every reminder does not duplicate it.
		if (Build.VERSION.SDK_INT >= 26) {
			notificationManager.createNotificationChannel(new NotificationChannel("plan", "日程提醒",
					NotificationManager.IMPORTANCE_DEFAULT));
			builder.setChannelId("plan");
		}
		// The builder's result replaces the hand-filled Notification, whose fields served only as
		// inputs to the builder above.
		notification = builder.build();
		notificationManager.notify(1, notification);
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// These fields must be set before showNotification runs, because it reads the context, the
		// manager and the task texts from them.
		this.context = context;
		Log.i("plantaskreceiver", "plantaskreceiver received_-----");
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);  
		this.title = intent.getStringExtra("title");
		// The extras arrive as startdate and enddate but are forwarded to the detail screen as
		// starttime and endtime.
		this.startTime = intent.getStringExtra("startdate");
		this.endTime = intent.getStringExtra("enddate");
		this.content = intent.getStringExtra("content");
		// 在Notification的下拉列表中显示相应的消息动态
		showNotification("今日安排");
	}

}
