// Stand-in for the Baidu map SDK (not served by any registry): the state of one MapView (centre,
// zoom, own-location layer, marker overlays, info window), kept as the app sets it.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	private final MapView mapView;
	/** The SDK opens on Beijing at zoom level 12. */
	LatLng center = new LatLng(39.915, 116.404);
	float zoom = 12f;
	boolean myLocationEnabled;
	MyLocationData myLocationData;
	final List<MarkerOptions> overlays = new ArrayList<MarkerOptions>();
	InfoWindow infoWindow;

	BaiduMap(MapView mapView) {
		this.mapView = mapView;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setMyLocationData(MyLocationData data) {
		myLocationData = data;
	}

	public void addOverlay(MarkerOptions options) {
		overlays.add(options);
	}

	public void showInfoWindow(InfoWindow window) {
		hideInfoWindow();
		infoWindow = window;
		mapView.showInfoView(window.view);
	}

	public void hideInfoWindow() {
		if (infoWindow != null) {
			mapView.removeInfoView(infoWindow.view);
			infoWindow = null;
		}
	}

	public void setMapStatus(MapStatusUpdate update) {
		if (update.target != null) {
			center = update.target;
		}
		if (!Float.isNaN(update.zoom)) {
			zoom = update.zoom;
		}
	}

	/** Applied at once: the map is not animated. */
	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	void clear() {
		hideInfoWindow();
		overlays.clear();
		myLocationData = null;
	}
}
