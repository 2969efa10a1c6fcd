/*
 * Shows one location handed in through the extras "address", "lontitude" and "latitude", the keys
 * CrmActionLocationActivity returns. onCreate reads the extras, reuses the picker's layout with
 * its right button hidden, and sets zoom level 14. It then places a marker at the point and calls
 * initOverlay, which opens an info window with the address and centers the map there. No location
 * client is used, so the map only follows the map view's lifecycle.
 */
package com.alvavel.oaclient.activity.crm;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.base.MyApplication;

/**
 * 在地图上显示传入的位置
 */
public class CrmActionLocationShowActivity extends Activity {
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private View mPopupView;
    private InfoWindow mInfoWindow;
	private TopBar topbar;
	private Button leftBtn;
	private Button rightBtn;
	private Intent data;
	private String address;
	private double lontitude;//经度
	private double latitude;//纬度
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 强制竖屏
		MyApplication.getInstance().addActivity(this);//加入Activity列表
		data = this.getIntent();
		address = data.getStringExtra("address");
		// Missing coordinate extras default to 0, placing the marker at latitude 0, longitude 0.
		lontitude = data.getDoubleExtra("lontitude", 0);
		latitude = data.getDoubleExtra("latitude", 0);
		setContentView(R.layout.activity_crm_action_location);
		
		topbar = (TopBar) findViewById(R.id.location_map_topbar);
		leftBtn = topbar.getLeftBtn();
		rightBtn = topbar.getRightBtn();
		// INVISIBLE rather than GONE keeps the top bar's layout spacing while hiding the save
		// button this screen has no use for.
		rightBtn.setVisibility(View.INVISIBLE);//右侧保存按钮隐藏掉
		
		mPopupView = LayoutInflater.from(this).inflate(R.layout.pop_layout,	null);
		mMapView = (MapView) findViewById(R.id.bmapView);
		LatLng latLng = new LatLng(latitude, lontitude);//传入的位置
		BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding);
		MarkerOptions ooA = new MarkerOptions().position(latLng).icon(icon);
		mBaiduMap = mMapView.getMap();
		// The zoom is set before the overlays, and initOverlay then only moves the center, so the
		// map ends at level 14 over the passed point.
		MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.zoomTo(14);
		mBaiduMap.setMapStatus(mapStatusUpdate);
		mBaiduMap.addOverlay(ooA);
		initOverlay();
		setListener();
	}

	/**
	 * Builds the info window at the passed point with no vertical offset. Tapping its text hides
	 * it.
	 */
	public void initOverlay() {
        LatLng location = new LatLng(latitude, lontitude);
        mInfoWindow = new InfoWindow(mPopupView, location, 0);  
        TextView locationTips = (TextView)mPopupView.findViewById(R.id.location_tips);
        locationTips.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBaiduMap.hideInfoWindow();				
			}
		});
        // A missing "address" extra leaves address null, and string concatenation then shows the
        // text "null".
        locationTips.setText("[我的位置]\n"+address);
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(location);
		mBaiduMap.animateMapStatus(u);           
        
        mBaiduMap.showInfoWindow(mInfoWindow);  
	}
	
	private void setListener() {
		leftBtn.setOnClickListener(new View.OnClickListener() {//返回上一个界面，不带数据
			@Override
			public void onClick(View v) {
				// Returns RESULT_OK with no intent, the same as the picker's left button.
				setResult(RESULT_OK, null);
				finish();
			}
		});		
	}
	
	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Only the map view needs releasing, since this screen starts no location client.
		mMapView.onDestroy();
		super.onDestroy();		
	}

}
