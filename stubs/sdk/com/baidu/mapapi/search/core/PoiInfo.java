// Stand-in for the Baidu search SDK class com.baidu.mapapi.search.core.PoiInfo: one place (name, address, position;
// isPano = has a street view, a flag the app reuses).
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {
	public String name;
	public String address;
	public LatLng location;
	public boolean isPano;
}
