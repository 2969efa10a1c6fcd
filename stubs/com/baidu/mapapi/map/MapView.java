// Stand-in for the Baidu map SDK (not served by any registry): a plain map view. It holds the map
// state that the app sets (see BaiduMap) and the info window's view as a child; it projects and
// draws nothing.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.mapapi.SDKInitializer;

public class MapView extends FrameLayout {

	private final BaiduMap map = new BaiduMap(this);

	public MapView(Context context) {
		super(context);
		init();
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		if (SDKInitializer.getContext() == null) {
			throw new IllegalStateException("SDKInitializer.initialize(Context) must run before a MapView is made");
		}
	}

	public BaiduMap getMap() {
		return map;
	}

	/** Nothing runs in the background, so there is nothing to pause or resume. */
	public void onPause() {
	}

	public void onResume() {
	}

	public void onDestroy() {
		map.clear();
	}

	void showInfoView(View view) {
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		addView(view, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	void removeInfoView(View view) {
		removeView(view);
	}
}
