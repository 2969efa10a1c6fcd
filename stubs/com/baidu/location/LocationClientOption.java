// Stand-in for the Baidu location SDK (not served by any registry): the options a LocationClient
// honours (see LocationClient for what each one does there).
package com.baidu.location;

public class LocationClientOption {

	boolean openGps = false;
	/** Below 1000 ms the client reports a single fix per start or request. */
	int scanSpan = 0;
	/** "all" asks for an address string with each fix. */
	String addrType = "";

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	/** Fixes are reported as Android gives them: the coordinate system is not applied. */
	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}
}
