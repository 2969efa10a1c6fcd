/*
 * Runs a background service that, on each start, launches three worker threads, and holds helpers
 * that fetch the first page of mails or notices from the server and post a status-bar
 * notification. loadMessages and loadNotices store their results in sysMails, innerMails and
 * notices, replacing each list whole on success instead of merging. A session-timeout reply goes
 * to SessionUtil instead. latestDate and countNewerThan compare minute-precision time strings.
 * onCreate must run before showNotification, because it sets context and notificationManager.
 */
package com.alvavel.oaclient.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.alvavel.oaclient.activity.message.InBoxActivity;
import com.alvavel.oaclient.activity.notice.NoticeListActivity;
import com.alvavel.oaclient.activity.reglogin.LoginActivity;
import com.alvavel.oaclient.bean.Mail;
import com.alvavel.oaclient.bean.Notice;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.net.RequestSender;
import com.alvavel.oaclient.parser.MessageParser;
import com.alvavel.oaclient.parser.NoticeParser;
import com.alvavel.oaclient.util.AppConstants;
import com.alvavel.oaclient.util.PrefsUtil;
import com.alvavel.oaclient.util.SessionUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class SystemService extends Service{
	
	/**
	 * Set only in onCreate, so showNotification depends on onCreate having run first.
	 */
	private NotificationManager notificationManager;
	
	
	Context context;
	
	String innerText;
	String sysText;
	String noticeText;
	
	List<Notice> notices = new ArrayList<Notice>( );     //公告数据
	List<Mail>  innerMails = new ArrayList<Mail>();      //内部邮件数据
	List<Mail>  sysMails = new ArrayList<Mail>();			//系统信息
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		context =this.getApplicationContext();
		Log.i("systemservice", "----->syestemservice开启");
		notificationManager = (NotificationManager) context .getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Each start launches three new threads without checking for ones already running, so every
	 * further start adds three more.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
			//启动消息同步线程
			startMessageSync();
			
			//启动公告同步线程
			startNoticeSync();

			//启动计划数同步线程
			startPlanSync();
	}
	
	/* 
	 * 返回列表与给定时间中最晚的时间
	 */
	public String latestDate(List<String> listString, String sourceDate) {
		// Keeps a running maximum: each entry later than the current sourceDate replaces it, a tie
		// keeps the current value, and an entry that fails to parse is skipped. For example, a
		// source of 08:30 with entries 09:15 and 08:00 on the same day returns the 09:15 string.
		// An empty list, or an unparsable sourceDate, returns sourceDate as given.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date sourdate,listdate;

		for (int i = 0; i < listString.size(); i++) {
			try {
				// Parsed again on every pass because sourceDate may have just been replaced.
				sourdate = df.parse(sourceDate);
				listdate = df.parse(listString.get(i));
				if (sourdate.getTime() < listdate.getTime()) {
					sourceDate = listString.get(i);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sourceDate;
	}
	
	/*
	 * 统计列表中晚于给定时间的个数
	 */
	final int countNewerThan(List<String> listString, String sourceDate) {
		// Counts only entries strictly later than sourceDate; equal times and unparsable entries
		// are not counted. With the same example, 08:30 against 09:15 and 08:00 gives 1, and an
		// unparsable sourceDate gives 0.
		int count = 0;
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date sourdate,listdate;
		for (int i = 0; i < listString.size(); i++) {
			try {
				sourdate = df.parse(sourceDate);
				listdate = df.parse(listString.get(i));
				if (sourdate.getTime() < listdate.getTime()) {
					count ++ ;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return count;
	}
	
	final void showNotification(int icon,String innerText,String comeForm,String remindTitle) {
		
		PendingIntent pendingIntent = null;
		Intent intent =null;
		
		// Unless the stored "checked" flag or AppConstants.loggedIn is set, a tap opens the login
		// screen whatever comeForm is.
		SharedPreferences spref = getSharedPreferences("login_info", 0);
		boolean checked = spref.getBoolean("checked", false);

		if(!checked && !AppConstants.loggedIn) {
			intent = new Intent(context, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else if ("notice".equals(comeForm)) {
				intent = new Intent(context, NoticeListActivity.class);     //公告
				intent.putExtra("from", "notification");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else if("sysMail".equals(comeForm)) {
				intent = new Intent(context, InBoxActivity.class);   //系统
				intent.putExtra("from", "notification");
				intent.putExtra("isSys", true);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else if("mail".equals(comeForm)) {
				intent = new Intent(context, InBoxActivity.class);   //内部
				intent.putExtra("from", "notification");
				intent.putExtra("isSys", false);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
		}
		pendingIntent = PendingIntent.getActivity(context,0, intent, 0);  //用户点击通知后打开的页面
		Notification notification = new Notification();
		notification.icon = icon;
		notification.tickerText = innerText;      //状态栏显示通知
		
		// Shake defaults to on and ring to off when the preferences are unset. Both on adds sound
		// and vibrate to the defaults. Only one on sets the defaults to just that one. Both off
		// leaves the defaults at their starting value and clears sound and vibrate.
		boolean shock = (Boolean) PrefsUtil.getValue(context, "tb_message_shake", true);
		boolean verdict = (Boolean) PrefsUtil.getValue(context, "tb_message_ring", false);
		Log.i("shake==ring","shake"+shock+",ring==="+verdict);
		if (shock && verdict) {
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		} else if( shock) {
			notification.sound = null;
		notification.defaults = Notification.DEFAULT_VIBRATE;
			
		} else if(verdict) {
			notification.vibrate = null;
			notification.defaults =Notification.DEFAULT_SOUND;
		} else {
		notification.sound = null;
		notification.vibrate = null; 
		}
		
		// Removes the notification when the user taps it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		// recoverBuilder rebuilds a builder from the fields set above so the title, text and tap
		// target can be added. In the notice branch, remindTitle is joined with an empty string,
		// so a null title shows as the text "null".
		if("notice".equals(comeForm)) {
			notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle(remindTitle+"").setContentText(innerText).setContentIntent(pendingIntent).build();
		} else {
			notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle(remindTitle).setContentText(innerText).setContentIntent(pendingIntent).build();
		}
		
		// The fixed id 0 means each new notification from this service replaces the previous one
		// still showing.
		notificationManager.notify(0, notification);
	}
	

	/**
	 * 消息同步线程
	 */
	private void startMessageSync() {
		try {
			// If creating or starting the thread throws, the service starts itself again, which
			// runs onStart once more and retries all three threads.
			new Thread(new MessageRunnable(this)).start();
		} catch (Exception e) {
			Intent service = new Intent(context, SystemService.class);
			context.startService(service);
		}
	}
	
	/**
	*  获取来自服务端消息(收件箱和系统消息)
	*/
	final  void loadMessages(boolean isServerMessage) {
		// Requests page 1 with 5 items. type is the text "true" for system messages and "false"
		// for inbox mail, and dustbin is "false". On "0" the matching list is replaced, on "-2"
		// the session-timeout handler runs, and any other code or a null parse keeps the old list.
		Map<String,Object> response = new HashMap<String,Object>();
		RequestVo vo = new RequestVo();
		vo.context= context;
		vo.requestUrl = "/public/android/messages/getsysorinnerinbox?";
		HashMap<String,String> requestDataMap = new HashMap<String, String>();
		String skey = SessionUtil.getSkey(context);
		requestDataMap.put("pagenum", "1");
		requestDataMap.put("pagesize", "5");
		requestDataMap.put("skey", skey);
		requestDataMap.put("type", String.valueOf(isServerMessage));
		requestDataMap.put("dustbin", String.valueOf(false));
		vo.requestDataMap = requestDataMap;
		response = MessageParser.parse(RequestSender.send(vo));
		
		if(response != null) {
			String res = (String)response.get("res");
			if ("0".equals(res)) {
				if (isServerMessage) {
					sysMails = (List<Mail>) response.get("list");
				} else {
					innerMails = (List<Mail>) response.get("list");
				}
					
			}else if("-2".equals(res)) {
				SessionUtil.handleSessionTimeout(context);
			}
		}
	}
	
	/**
	 * 公告同步线程
	 */
	private void startNoticeSync () {
		try {
			new Thread(new NoticeRunnable(this)).start();
		} catch (Exception e) {
			Intent service = new Intent(context, SystemService.class);
			context.startService(service);
		}
	}
	
	/**
	 * 计划数同步线程
	 */
	private void startPlanSync () {
		try {
			new Thread(new PlanSyncRunnable(this)).start();
		} catch (Exception e) {
			Intent service = new Intent(context, SystemService.class);
			context.startService(service);
		}
	}
	
	/**
	 * 加载公告列表
	 */
	final  void loadNotices() {
		// First page of 5 notices. "0" replaces notices, "-2" goes to session-timeout handling,
		// and any other code leaves them for the next sync.
		Map<String,Object> response = new HashMap<String,Object>();
		RequestVo vo = new RequestVo();
		vo.context= context;
		vo.requestUrl = "/public/android/notice/getlist?";
		HashMap<String,String> requestDataMap = new HashMap<String, String>();
		String skey = SessionUtil.getSkey(context);
		requestDataMap.put("pagenum", "1");
		requestDataMap.put("pagesize", "5");
		requestDataMap.put("skey", skey);
		vo.requestDataMap = requestDataMap;
		response = NoticeParser.parse(RequestSender.send(vo));
		
		// A null parse result keeps the previous notices.
		if(response != null) {
			String res = (String)response.get("res");
			if ("0".equals(res)) {
				notices = (List<Notice>)response.get("list");
			}else if("-2".equals(res)){
				SessionUtil.handleSessionTimeout(context);
			}
		}
	}
}
