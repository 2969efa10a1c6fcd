/*
 * Opens a map screen that tracks the device position. onCreate sets up a portrait window with no
 * title, reads the code extra, binds the top-bar buttons, turns on the map's location layer and
 * starts a LocationClient whose fixes go to locationListener. That listener and the two click
 * listeners are built with this activity, so they share its package-visible fields such as
 * firstLocation, latitude, longitude, address, infoWindow and popView. Pause, resume and destroy
 * are forwarded to the map view, and the location client is stopped before the map is destroyed.
 */
package com.alvavel.oaclient.activity.sales;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapView;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.util.CloudOAApp;

/**
 * 地址定位界面
 * 
 */
public class CrmActionLocationActivity extends Activity {
	// topbar
	private TopBar topBar;
	private ImageButton leftBtn;
	private ImageButton rightBtn;
	// 百度地图定位相关
	MapView mapView;
	BaiduMap baiduMap;
	LocationClient locationClient;
	/**
	 * Built during field initialization, before onCreate, so it already exists when the client
	 * registers it.
	 */
	public ActionLocationListener locationListener = new ActionLocationListener(this);
	/**
	 * Starts true; nothing in this class clears it.
	 */
	boolean firstLocation = true;
	// 位置相关
	double latitude;
	double longitude;
	String address;
	// 意图相关
	Intent intent;
	private String code;
	// 气泡信息
	InfoWindow infoWindow;
	View popView;

	/**
	 * 对控件的监听
	 */
	private void initListeners() {
		leftBtn.setOnClickListener(new LocationLeftClickListener(this));
		rightBtn.setOnClickListener(new LocationRightClickListener(this));
	}
                                                 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, which is why it comes ahead of
		// the layout call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		CloudOAApp.getInstance().addActivity(this);
		setContentView(R.layout.activity_crm_action_location);
		intent = getIntent();
		code = intent.getStringExtra("code");
		topBar = (TopBar) findViewById(R.id.location_map_topbar);
		leftBtn = topBar.getLeftBtn();
		rightBtn = topBar.getRightBtn();
		// 弹出view初始化
		popView = LayoutInflater.from(this).inflate(R.layout.pop_layout, null);
		mapView = (MapView) findViewById(R.id.bmapView);
		baiduMap = mapView.getMap();
		baiduMap.setMyLocationEnabled(true);
		locationClient = new LocationClient(this);
		locationClient.registerLocationListener(locationListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 开启gps
		option.setCoorType("bd09ll");// 设置坐标类型 里面的百度经纬度是配套BMAP库使用的
		// Asks for a fix every 1000 ms, so the listener can be called repeatedly while the screen
		// is open.
		option.setScanSpan(1000);// 设置间隔频率
		option.setAddrType("all");// 返回的定位结果包含地址信息
		locationClient.setLocOption(option);
		locationClient.start();
		initListeners();
	}

	@Override
	protected void onDestroy() {
		// Location updates stop and the map's location layer is switched off before the map view
		// is destroyed; mapView is then set to null.
		locationClient.stop();
		baiduMap.setMyLocationEnabled(false);
		mapView.onDestroy();
		mapView = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mapView.onResume();
		super.onResume();
	}

}
