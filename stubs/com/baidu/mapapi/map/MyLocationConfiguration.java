// Stand-in for the Baidu map SDK (not served by any registry): how the map shows the user's own
// location. The code only declares a field of the mode type, so the mode has no values here.
package com.baidu.mapapi.map;

public class MyLocationConfiguration {

	public enum LocationMode {
	}
}
