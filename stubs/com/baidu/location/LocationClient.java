// Stand-in for the Baidu location SDK (not served by any registry): a location client that reports
// the fixes Android's LocationManager holds, so a run sets the device position through the host.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * On start() and on requestLocation() the newest last-known fix of the enabled providers (GPS only
 * with setOpenGps(true); the passive provider is not used) is reported to the listeners on the main
 * thread. With a scan span of 1000 ms or more the client also listens to those providers and
 * reports each new fix until stop(). Without any fix nothing is reported.
 * <p>
 * Android gives WGS-84 coordinates; they are reported in the option's coordinate system:
 * "bd09ll" (Baidu's offset lat/lng) or, for anything else, "gcj02" (the SDK's default). The
 * conversions are the commonly published formulas (the identity outside China for gcj02).
 * With setAddrType("all") each fix carries a plain address string made from its WGS-84 position,
 * e.g. "北纬32.216562° 东经119.450667°"; no geocoding service is asked.
 */
public class LocationClient {

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;
	private boolean listening;

	private final Runnable reportLastKnown = new Runnable() {
		@Override
		public void run() {
			Location fix = lastKnownFix();
			if (fix != null) {
				report(fix);
			}
		}
	};

	private final LocationListener updates = new LocationListener() {
		@Override
		public void onLocationChanged(Location fix) {
			if (started) {
				report(fix);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, android.os.Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/** Takes effect at once; a started client listens again under the new option. */
	public void setLocOption(LocationClientOption option) {
		this.option = option != null ? option : new LocationClientOption();
		if (started) {
			stopListening();
			startListening();
		}
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		startListening();
		mainHandler.post(reportLastKnown);
	}

	public void stop() {
		started = false;
		stopListening();
		mainHandler.removeCallbacks(reportLastKnown);
	}

	public boolean isStarted() {
		return started;
	}

	/** Asks for one report of the current fix. Returns 0, or 1 when the client is not started. */
	public int requestLocation() {
		if (!started) {
			return 1;
		}
		mainHandler.post(reportLastKnown);
		return 0;
	}

	private LocationManager locationManager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	private List<String> providers(LocationManager lm) {
		List<String> result = new ArrayList<String>();
		for (String provider : lm.getProviders(true)) {
			if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
				continue;
			}
			if (LocationManager.GPS_PROVIDER.equals(provider) && !option.openGps) {
				continue;
			}
			result.add(provider);
		}
		return result;
	}

	private Location lastKnownFix() {
		LocationManager lm = locationManager();
		if (lm == null) {
			return null;
		}
		Location newest = null;
		try {
			for (String provider : providers(lm)) {
				Location fix = lm.getLastKnownLocation(provider);
				if (fix != null && (newest == null || fix.getTime() > newest.getTime())) {
					newest = fix;
				}
			}
		} catch (SecurityException e) {
			// No location permission: no fix.
			return null;
		}
		return newest;
	}

	private void startListening() {
		if (option.scanSpan < 1000 || listening) {
			return;
		}
		LocationManager lm = locationManager();
		if (lm == null) {
			return;
		}
		try {
			for (String provider : providers(lm)) {
				lm.requestLocationUpdates(provider, option.scanSpan, 0, updates, Looper.getMainLooper());
			}
			listening = true;
		} catch (SecurityException e) {
			// No location permission: only last-known fixes can be reported.
		}
	}

	private void stopListening() {
		if (!listening) {
			return;
		}
		listening = false;
		LocationManager lm = locationManager();
		if (lm != null) {
			lm.removeUpdates(updates);
		}
	}

	private void report(Location fix) {
		double lat = fix.getLatitude();
		double lng = fix.getLongitude();
		double[] gcj = wgs84ToGcj02(lat, lng);
		double[] out = "bd09ll".equalsIgnoreCase(option.coorType) ? gcj02ToBd09(gcj[0], gcj[1]) : gcj;
		String addr = null;
		if ("all".equalsIgnoreCase(option.addrType)) {
			addr = String.format(Locale.US, "%s%.6f° %s%.6f°", lat >= 0 ? "北纬" : "南纬", Math.abs(lat),
					lng >= 0 ? "东经" : "西经", Math.abs(lng));
		}
		BDLocation location = new BDLocation(out[0], out[1], fix.hasAccuracy() ? fix.getAccuracy() : 0f, addr);
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
			listener.onReceiveLocation(location);
		}
	}

	private static final double A = 6378245.0;
	private static final double EE = 0.00669342162296594323;

	private static double[] wgs84ToGcj02(double lat, double lng) {
		if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) {
			return new double[] { lat, lng };
		}
		double x = lng - 105.0;
		double y = lat - 35.0;
		double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
				+ (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
				+ (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
				+ (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
				+ (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		double radLat = lat / 180.0 * Math.PI;
		double magic = Math.sin(radLat);
		magic = 1 - EE * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new double[] { lat + dLat, lng + dLng };
	}

	private static double[] gcj02ToBd09(double lat, double lng) {
		double xPi = Math.PI * 3000.0 / 180.0;
		double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * xPi);
		double theta = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * xPi);
		return new double[] { z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065 };
	}
}
