/*
 * Shows a given position on a map with an info bubble. onCreate reads the address, longitude and
 * latitude extras, reuses the location layout with the right top-bar button hidden, zooms the map
 * to level 14 and then calls showLocation. showLocation builds a point from the stored
 * coordinates, fills the bubble text, pans the map to that point and then shows the bubble. No
 * location client is started here, and the map view is only forwarded pause, resume and destroy.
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
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.util.CloudOAApp;

/**
 * 地址显示界面
 * 
 */
public class CrmActionLocationShowActivity extends Activity {
	// topbar
	private TopBar topBar;
	private ImageButton leftBtn;
	private ImageButton rightBtn;
	// 百度地图定位相关
	private MapView mapView;
	BaiduMap baiduMap;
	// 位置相关
	private double latitude, longitude;
	private String address;
	// 意图相关
	private Intent intent;
	// 气泡信息
	private InfoWindow infoWindow;
	private View popView;

	/**
	 * 对控件的监听
	 */
	private void initListeners() {
		leftBtn.setOnClickListener(new LocationShowBackClickListener(this));
	}

	/**
	 * 在地图上显示位置
	 */
	public void showLocation() {
		// 定位对象
		LatLng point = new LatLng(latitude, longitude);
		// 创建infoWindow展示view
		infoWindow = new InfoWindow(popView, point, 0);
		// 显示位置
		TextView tipsText = (TextView) popView.findViewById(R.id.location_tips);
		// Each call to showLocation sets a new TipsClickListener bound to this activity on the
		// bubble text.
		tipsText.setOnClickListener(new TipsClickListener(this));
		// A fixed label line comes first. If the address extra is missing, the string
		// concatenation yields the text "null" after the label.
		tipsText.setText("[我的位置]\n" + address);
		// newLatLng only moves the centre, so the pan keeps the zoom level set in onCreate.
		MapStatusUpdate update = MapStatusUpdateFactory.newLatLng(point);
		// 更新位置
		baiduMap.animateMapStatus(update);
		baiduMap.showInfoWindow(infoWindow);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		CloudOAApp.getInstance().addActivity(this);
		// 取值
		intent = getIntent();
		address = intent.getStringExtra("address");
		// The key "lontitude" is read exactly as spelled. A missing coordinate extra defaults to
		// 0.
		longitude = intent.getDoubleExtra("lontitude", 0);
		latitude = intent.getDoubleExtra("latitude", 0);
		// The layout is set only after the extras are read; the same top-bar and map ids as the
		// tracking screen are then looked up.
		setContentView(R.layout.activity_crm_action_location);
		topBar = (TopBar) findViewById(R.id.location_map_topbar);
		leftBtn = topBar.getLeftBtn();
		rightBtn = topBar.getRightBtn();
		// This screen only displays a position, so the right top-bar button is hidden and gets no
		// listener.
		rightBtn.setVisibility(View.GONE);
		popView = LayoutInflater.from(this).inflate(R.layout.pop_layout, null);
		// 百度地图初始化
		mapView = (MapView) findViewById(R.id.bmapView);
		baiduMap = mapView.getMap();
		// 设置显示比例
		MapStatusUpdate update = MapStatusUpdateFactory.zoomTo(14);
		baiduMap.setMapStatus(update);
		// 显示位置
		showLocation();
		initListeners();
	}

	@Override
	protected void onDestroy() {
		mapView.onDestroy();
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
