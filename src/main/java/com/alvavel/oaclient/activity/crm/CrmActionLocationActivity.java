/*
 * Finds the device's position with the Baidu LocationClient, shows it on a map, and lets the user
 * hand the address and coordinates back to the calling screen. onCreate prepares the map and
 * starts periodic location requests. Every fix moves the location dot. Only the first fix stores
 * address, longitude and latitude, opens an info window there and centers the map on it. The right
 * button returns those values in the launching intent. The left button returns RESULT_OK without
 * data. onDestroy stops the client and sets mMapView to null, which makes the listener ignore late
 * fixes.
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
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.base.MyApplication;

/**
 * 定位并选取当前位置
 */
public class CrmActionLocationActivity extends Activity {
	MapView mMapView;
	BaiduMap mBaiduMap;
	private View mPopupView;
    private InfoWindow mInfoWindow;
	private MyLocationConfiguration.LocationMode mCurrentMode;
	BitmapDescriptor mCurrentMarker;
	private TopBar topbar;
	private Button leftBtn;
	private Button rightBtn;
	/**
	 * The launching intent is reused as the result intent, so the extras it arrived with go back
	 * to the caller together with the location.
	 */
	private Intent data;
	private String code;
	private String address;
	private double lontitude;//经度
	private double latitude;//纬度
	// UI相关
	Button requestLocButton;
	private Toast mToast;

	// 定位相关
	LocationClient mLocClient;
	public MyLocationListenner myListener = new MyLocationListenner();
	/**
	 * Cleared by the first fix that reaches the listener, so the stored address and the info
	 * window come from that fix alone.
	 */
	boolean isFirstLoc = true;// 是否首次定位
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 强制竖屏
		MyApplication.getInstance().addActivity(this);//加入Activity列表
		setContentView(R.layout.activity_crm_action_location);
		data = this.getIntent();
		code = data.getStringExtra("code");
			
		topbar = (TopBar) findViewById(R.id.location_map_topbar);
		leftBtn = topbar.getLeftBtn();
		rightBtn = topbar.getRightBtn();
		
		mPopupView = LayoutInflater.from(this).inflate(R.layout.pop_layout,	null);
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setMyLocationEnabled(true);
		
		// 定位初始化
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); // 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// A 1000 ms scan span asks for repeated fixes about every second; address type "all" asks
		// for the address string that getAddrStr returns in the listener.
		option.setScanSpan(1000);
		option.setAddrType("all");
		mLocClient.setLocOption(option);
		mLocClient.start();
		setListener();
	}
	
	private void setListener() {
		leftBtn.setOnClickListener(new View.OnClickListener() {//返回上一个界面，不带数据
			@Override
			public void onClick(View v) {
				// The caller receives RESULT_OK with a null intent here, so it must check the data
				// for null before reading any location.
				setResult(RESULT_OK, null);
				finish();
			}
		});		
		rightBtn.setOnClickListener(new View.OnClickListener() {//返回上一个界面，带回位置数据
			@Override
			public void onClick(View v) {
				// Until a first fix has stored a non-blank address, tapping the right button does
				// nothing.
				if (address!=null&&!address.trim().equals("")) {
					Bundle data_bundle = new Bundle();
					data_bundle.putString("address", address);
					data_bundle.putDouble("lontitude", lontitude);
					data_bundle.putDouble("latitude", latitude);
					// The keys "address", "lontitude" and "latitude" match the ones
					// CrmActionLocationShowActivity reads, including the spelling of "lontitude".
					data.putExtras(data_bundle);
					setResult(RESULT_OK, data);
					finish();
				}			
			}
		});
	}
	
	/**
	 * A single Toast is reused, so a new message replaces the text of the one showing instead of
	 * queueing behind it.
	 */
	private void showToast(String msg) {
		if (null == mToast) {
            mToast = Toast.makeText(CrmActionLocationActivity.this, msg, Toast.LENGTH_SHORT);
        }else {
            mToast.setText(msg);
            mToast.setDuration(Toast.LENGTH_SHORT);
		}
        mToast.show();
	}
	/**
	 * 百度地图监听器
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// map view 销毁后不在处理新接收的位置
			if (location == null || mMapView == null)
				return;
			
			// Every fix refreshes the location dot, with the accuracy circle taken from the fix
			// radius and a fixed direction value.
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					// 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(100).latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();			
			mBaiduMap.setMyLocationData(locData);
			
			// Later fixes still move the dot but never change the stored address or coordinates,
			// so the value returned is the first fix.
			if (isFirstLoc) {
				isFirstLoc = false;
				LatLng ll = new LatLng(location.getLatitude(),	location.getLongitude());
				// 自定义弹出窗口布局
                mInfoWindow = new InfoWindow(mPopupView, ll, 0);  
                TextView locationTips = (TextView)mPopupView.findViewById(R.id.location_tips);
                locationTips.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Nothing shown here opens the window again once the tip is tapped.
						mBaiduMap.hideInfoWindow();	
					}
				});
                address=location.getAddrStr();
                lontitude=location.getLongitude();
                latitude=location.getLatitude();
            	locationTips.setText("[我的位置]\n"+location.getAddrStr());
                mBaiduMap.showInfoWindow(mInfoWindow);  
                MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
				mBaiduMap.animateMapStatus(u);
			}
		}

		/**
		 * Empty, so POI results are ignored.
		 */
		public void onReceivePoi(BDLocation poiLocation) {
		}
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
		
		// 退出时销毁定位
		mLocClient.stop();
		// 关闭定位图层
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		mMapView = null;
		super.onDestroy();
		
	}

}
