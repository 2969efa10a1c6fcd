// Stand-in for the Baidu map SDK (not served by any registry): how the map shows the user's own
// location. NORMAL: the point is shown and the map is left where it is.
package com.baidu.mapapi.map;

public class MyLocationConfiguration {

	public enum LocationMode {
		NORMAL
	}
}
