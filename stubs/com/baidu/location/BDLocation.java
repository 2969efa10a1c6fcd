// Stand-in for the Baidu location SDK (not served by any registry): one location fix as the
// LocationClient reports it.
package com.baidu.location;

public class BDLocation {

	private double latitude;
	private double longitude;
	private float radius;
	private String addrStr;

	public BDLocation() {
	}

	BDLocation(double latitude, double longitude, float radius, String addrStr) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.addrStr = addrStr;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** Accuracy of the fix in metres (0 when the device gave none). */
	public float getRadius() {
		return radius;
	}

	/** Null unless the option asked for addresses (setAddrType("all")). */
	public String getAddrStr() {
		return addrStr;
	}
}
