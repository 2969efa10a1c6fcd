package com.alvavel.oaclient.activity.sales;

import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;

/**
 * Each fix moves the user's point on the map there, centres the map on it and shows its address
 * above it; fixes that come after the map is gone, or while location is off, are ignored.
 */
public class LocationResultListener implements BDLocationListener {
	private final LocationDemo demo;

	public LocationResultListener(LocationDemo demo) {
		this.demo = demo;
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		if (location == null || demo.mapView == null || !demo.locationEnabled) {
			return;
		}
		demo.baiduMap.setMyLocationData(new MyLocationData.Builder().accuracy(location.getRadius())
				.latitude(location.getLatitude()).longitude(location.getLongitude()).build());
		LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
		demo.baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(point));
		((TextView) demo.popView.findViewById(R.id.location_tips)).setText(location.getAddrStr());
		demo.infoWindow = new InfoWindow(demo.popView, point, -47);
		demo.baiduMap.showInfoWindow(demo.infoWindow);
	}
}
