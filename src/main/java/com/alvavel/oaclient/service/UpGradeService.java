/*
 * On creation, prepares an upgrade request that carries the installed version name, then starts a
 * background thread with this service. It also keeps a handler built around the service. Later
 * starts do nothing extra, so this work runs once for each creation of the service.
 */
package com.alvavel.oaclient.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.alvavel.oaclient.bean.RequestVo;

import java.util.HashMap;
import java.util.Map;

public class UpGradeService extends Service{
	private Context baseContext;
	private PackageManager packageManager;
	String versionName;			// 版本号
	Map<String,String> params;
	final RequestVo requestVo = new RequestVo();
	Handler handler = new UpGradeHandler(this);
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		Log.i("UpGradeService------->", "UpGradeService开启");
		
		// versionName and the request are filled in before the thread is started.
		versionName = getAppVersion();
		
		requestVo.context= this;
		requestVo.requestUrl = "/public/android/system/upgrade?";
		baseContext = getBaseContext();
		HashMap<String,String> requestDataMap = new HashMap<String, String>();
		requestDataMap.put("version", getAppVersion());
		requestVo.requestDataMap = requestDataMap;

		new Thread(new UpGradeRunnable(this)).start();
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		Log.i("UpGradeService------->", "UpGradeService关闭");
		super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
	
	/**
	 * 获取当前应用的版本号
	 * @return
	 */
	public String getAppVersion() {
		packageManager = getPackageManager();
		
		PackageInfo packageInfo;
		// Returned as is when the package lookup fails, so the version parameter then carries this
		// fallback text instead of a real version.
		String versionName = "版本号未知";
	
		try {
			packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	
	}
}
