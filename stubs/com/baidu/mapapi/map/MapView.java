// Stand-in for the Baidu map SDK (not served by any registry): a plain map view. It draws no tiles,
// only a background, the marker overlays and the own-location dot placed around the map centre
// (Web-Mercator scale of the zoom level), and holds the info window's view as a child at its point.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;

public class MapView extends FrameLayout {

	private final BaiduMap map = new BaiduMap(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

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
		setWillNotDraw(false);
		setBackgroundColor(Color.rgb(232, 238, 226));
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

	/** Screen position of a point: x, y in pixels from the view's top left. */
	private float[] toScreen(double latitude, double longitude) {
		double world = 256.0 * Math.pow(2.0, map.zoom);
		double cx = mercatorX(map.center.longitude) * world;
		double cy = mercatorY(map.center.latitude) * world;
		double px = mercatorX(longitude) * world;
		double py = mercatorY(latitude) * world;
		return new float[] { (float) (getWidth() / 2.0 + px - cx), (float) (getHeight() / 2.0 + py - cy) };
	}

	private static double mercatorX(double longitude) {
		return (longitude + 180.0) / 360.0;
	}

	private static double mercatorY(double latitude) {
		double lat = Math.max(-85.0, Math.min(85.0, latitude));
		double rad = Math.toRadians(lat);
		return (1.0 - Math.log(Math.tan(rad) + 1.0 / Math.cos(rad)) / Math.PI) / 2.0;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		InfoWindow window = map.infoWindow;
		if (window != null && window.view.getParent() == this) {
			float[] p = toScreen(window.position.latitude, window.position.longitude);
			int w = window.view.getMeasuredWidth();
			int h = window.view.getMeasuredHeight();
			int x = Math.round(p[0]) - w / 2;
			int y = Math.round(p[1]) - h - window.yOffset;
			window.view.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (MarkerOptions marker : map.overlays) {
			if (marker.position == null) {
				continue;
			}
			float[] p = toScreen(marker.position.latitude, marker.position.longitude);
			Drawable icon = null;
			if (marker.icon != null) {
				try {
					icon = getResources().getDrawable(marker.icon.resourceId, null);
				} catch (RuntimeException e) {
					icon = null;
				}
			}
			if (icon != null) {
				int w = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : 24;
				int h = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : 24;
				int x = Math.round(p[0]) - w / 2;
				int y = Math.round(p[1]) - h;
				icon.setBounds(x, y, x + w, y + h);
				icon.draw(canvas);
			} else {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.rgb(220, 40, 40));
				canvas.drawCircle(p[0], p[1], 8, paint);
			}
		}
		MyLocationData data = map.myLocationData;
		if (map.myLocationEnabled && data != null) {
			float[] p = toScreen(data.latitude, data.longitude);
			double metresPerPixel = 156543.03392 * Math.cos(Math.toRadians(data.latitude)) / Math.pow(2.0, map.zoom);
			float radius = (float) (data.accuracy / metresPerPixel);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.argb(60, 30, 100, 230));
			canvas.drawCircle(p[0], p[1], radius, paint);
			paint.setColor(Color.rgb(30, 100, 230));
			canvas.drawCircle(p[0], p[1], 7, paint);
		}
	}
}
