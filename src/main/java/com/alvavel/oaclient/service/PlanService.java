package com.alvavel.oaclient.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.network.NetUtil;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.bean.ScheduleDetail;
import com.alvavel.oaclient.parser.ScheduleParser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches today's plans and broadcasts a reminder for each open plan whose reminder time is one
 * minute ahead of now.
 */
@SuppressWarnings("deprecation")
public class PlanService extends Service {
	
	private Context context;
	private List<ScheduleDetail> scheduleList;
	private Thread planThread;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		context = this.getApplicationContext();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (planThread != null) {
			planThread.interrupt();
		}
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		try {
			// The main screen starts the service each time it opens: one plan thread runs, and a
			// new one starts only when it has ended. If starting it throws, the service is started
			// again.
			if (planThread == null || !planThread.isAlive()) {
				planThread = new Thread(new PlanRunnable(this));
				planThread.start();                   //开启计划数线程
			}
		} catch (Exception e) {
			Intent service = new Intent(context, PlanService.class);
			context.startService(service);
		}
	}
	
	/**
	 * This call blocks on the network, so run it off the main thread. Result "0" replaces
	 * scheduleList, "-2" renews the session key (the next minute's load uses it), and any other
	 * code leaves scheduleList for the next minute's load to renew.
	 * A null parse result leaves scheduleList unchanged.
	 */
	public void loadTodayPlans (){
		
		RequestVo vo = new RequestVo();
		vo.context= context;
		vo.requestUrl = "/public/android/plan/today?";
		HashMap<String,String> requestDataMap = new HashMap<String, String>();
		requestDataMap.put("skey", MethodUtil.readSkey(context));
		vo.requestDataMap = requestDataMap;
		
		Map<String, Object> map = ScheduleParser.parseScheduleDetail(NetUtil.post(vo));
		
		if(map != null) {
			String res = (String)map.get("res");
			String  msg = (String)map.get("msg");
			
			if ("0".equals(res)) {
				scheduleList =(List<ScheduleDetail>) map.get("list");
			}else if("-2".equals(res)) {
				MethodUtil.getSkeyFromService(context);
			}
		}
	}
	
	public synchronized void sendReminders() {
		
		try {
			// 提醒时间取到分
			SimpleDateFormat	sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm");
			for (int i = 0; i < scheduleList.size(); i++) {
				// A new Calendar is built for each item, so the time used moves on while the loop
				// runs.
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.MINUTE, 1);
				// This holds now plus one minute, to the minute. At 09:29:40 it is "... 09:30",
				// which matches a remind date ending "09:30:00".
				String nowTime = sdf.format(calendar.getTime());
				
				String remindTime = formatRemindDate(scheduleList.get(i).getRemindDate());  //格式化时间
				String is_closed = scheduleList.get(i).getIs_closed();  //关闭
				String isremind = scheduleList.get(i).getIsRemind();//是否设置提醒
				
				// These are plain string comparisons, so the flags must be exactly "false" and
				// "true".
				if (nowTime.equals(remindTime) && "false".equals(is_closed) && "true".equals(isremind)) {//提醒时间为一分钟后，计划未关闭且已设置提醒

					Intent intent = new Intent();
					intent.setAction("com.alvavel.oaclient.PLANTASKRECEIVER");
					// an app's own receiver in the manifest gets a broadcast only when it names the app
					intent.setPackage(getPackageName());
					intent.putExtra("title", scheduleList.get(i).getTitle());
					intent.putExtra("startdate",  scheduleList.get(i).getStartDate());
					intent.putExtra("enddate", scheduleList.get(i).getEndDate());
					intent.putExtra("content", scheduleList.get(i).getContent());
					sendBroadcast(intent);
				}
			}
		} catch (Exception e) {
			Log.e("", "Exception:" + e.getMessage());
		} 
	}
	
	 /**
	  * Input must be "yyyy-MM-dd HH:mm:ss". The seconds are dropped so the result compares with
	  * the minute-precision time in sendReminders, e.g. "... 08:30:45" becomes "... 08:30".
	  * A missing date or one in another form gives null, which matches no time.
	  */
	 public synchronized String formatRemindDate(String remindDate) {
		SimpleDateFormat Formart = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d =null;
		try {
			d =Formart.parse(remindDate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return d == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm").format(d);
	}
	
}
