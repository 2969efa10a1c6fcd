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
 * A fix is reported as Android gives it (the option's coordinate system is not applied). With
 * setAddrType("all") each fix carries a plain address string made from its position, e.g.
 * "北纬32.216562° 东经119.450667°"; no geocoding service is asked.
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
		String addr = null;
		if ("all".equalsIgnoreCase(option.addrType)) {
			addr = String.format(Locale.US, "%s%.6f° %s%.6f°", lat >= 0 ? "北纬" : "南纬", Math.abs(lat),
					lng >= 0 ? "东经" : "西经", Math.abs(lng));
		}
		BDLocation location = new BDLocation(lat, lng, fix.hasAccuracy() ? fix.getAccuracy() : 0f, addr);
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
			listener.onReceiveLocation(location);
		}
	}
}
