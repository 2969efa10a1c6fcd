/*
 * Application subclass that sets up the map SDK, a location client and a library configured with a
 * cache directory. It keeps a list of activities so all of them can be finished at once. onCreate
 * stores this in both instance and sInstance, so getInstance returns the running application once
 * onCreate has run.
 */
package com.alvavel.oaclient.util;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.SDKInitializer;
import com.c.a.b.g_2;
import com.alvavel.oaclient.base.MyApplication;
import com.alvavel.oaclient.config.AppConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CloudOAApp extends Application {

	public static CloudOAApp instance;
	private static CloudOAApp sInstance;
	
    private AppConfig appConfig;
    private List<Activity> activities = new ArrayList<Activity>();
	public LocationClient locationClient = null;
	public MySelfListener listener=new MySelfListener(this);

	public static synchronized CloudOAApp getInstance(){
		if (sInstance == null) {
			sInstance = new CloudOAApp();
		}
		return sInstance;
	}
	
	public void addActivity(Activity activity){
		activities.add(activity);
	}
	
	public void finishAllActivities(){
		try {
			// A destroyed activity has left this list (see onCreate). The first exception stops the
			// loop and is only printed.
			for(Activity activity : activities){
				// Logs the whole list on every pass.
				Log.i("activitys", activities.toString());
				if(activity != null){
					activity.finish();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCreate() {
		// Runs first so the map SDK is ready before anything uses it.
		SDKInitializer.initialize(this);
		instance = this;
		appConfig = AppConfig.getInstance();
		locationClient=new LocationClient(this);
		locationClient.registerLocationListener(listener);
		File cacheDir = com.c.a.c.h.a(this);

		// 以缓存目录创建全局配置
		com.c.a.b.h config = new com.c.a.b.j(getApplicationContext())
				.a(new com.c.a.a.a.a.c(cacheDir)).a(50 * 1024 * 1024) // 50 MiB
				.b(1000)
				.a()
				.b();

		g_2.a().a(config);
		sInstance = this;
		// A destroyed activity leaves the list, so the list holds no finished screen.
		registerActivityLifecycleCallbacks(new MyApplication.DestroyedActivityRemover(activities));
		
	}
	

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Only asks the VM for a collection.
		System.gc();
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		try {
			// No null check here; any exception, a null entry included, ends the loop without a
			// log.
			for(Activity activity : activities){
				Log.e("", "activity:"+activity);
				activity.finish();
			}
		} catch (Exception e) {
		}
	}

}
