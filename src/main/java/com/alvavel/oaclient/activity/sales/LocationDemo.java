/*
 * Shows a Baidu map with the device location layer switched on. A Baidu LocationClient requests a
 * fix every second, with GPS on, Baidu coordinates and full address data, and delivers the results
 * to LocationResultListener. The map view follows the activity through onResume, onPause and
 * onDestroy. In onDestroy the client is stopped before the map is torn down.
 */
package com.alvavel.oaclient.activity.sales;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration.LocationMode;
import com.alvavel.oaclient.R;

public class LocationDemo extends Activity {
	LocationClient locationClient;
	MapView mapView;
	BaiduMap baiduMap;
	Button button;
	
	private LocationMode locationMode;
	InfoWindow infoWindow;
	View popView;
	
	/**
	 * Built with this activity at construction time, before onCreate runs, and registered on the
	 * client in onCreate.
	 */
	public LocationResultListener locationListener = new LocationResultListener(this);
	
	boolean locationEnabled = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location);
		popView = LayoutInflater.from(this).inflate(R.layout.pop_layout, null);

		button = (Button)findViewById(R.id.button1);
		locationMode = LocationMode.NORMAL;
		
		mapView = (MapView) findViewById(R.id.bmapView2);
		baiduMap = mapView.getMap();
		//开启定位图层
		baiduMap.setMyLocationEnabled(true);
		
		locationClient = new LocationClient(this);
		// The listener and the options are set before start, so the first results reach this
		// listener under these settings.
		locationClient.registerLocationListener(locationListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		// 返回的定位结果是百度经纬度，默认值@gcj02
		option.setCoorType("bd09ll");
		// 设置发起定位请求的间隔时间为1000ms
		option.setScanSpan(1000);
		//设置是否需要地址信息，默认为无地址
		option.setAddrType("all");
		
		locationClient.setLocOption(option);
		
		locationClient.start();//定位SDK
	}
	
	@Override
	protected void onDestroy() {
		//停止定位
		locationClient.stop();
		//关闭定位图层
		baiduMap.setMyLocationEnabled(false);
		mapView.onDestroy();
		// Set to null after its own onDestroy so the activity holds no reference to a destroyed
		// view.
		mapView = null;
		super.onDestroy();
	}
	@Override  
	protected void onResume() {  
	    // The map view receives the activity's resume and pause calls so it tracks the screen's
	    // state.
	    mapView.onResume();  
	    super.onResume();  
	    // activity 恢复  
	}  

	@Override  
	protected void onPause() {    
	    mapView.onPause();  
	    super.onPause();  
	    // activity 暂停  
	    
	}  
}
