// Stand-in for the Baidu map SDK class com.baidu.mapapi.map.MapStatusUpdateFactory.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatusUpdateFactory {
	public static MapStatusUpdate newLatLng(LatLng target) {
		return new MapStatusUpdate(new MapStatus(target, Float.NaN));
	}

	public static MapStatusUpdate newMapStatus(MapStatus status) {
		return new MapStatusUpdate(status);
	}
}
