// Stand-in for the Baidu map SDK class com.baidu.mapapi.map.BitmapDescriptor: an icon for the map, here a drawable
// resource id that the map view draws.
package com.baidu.mapapi.map;

public final class BitmapDescriptor {
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
