// Stand-in for the Baidu map SDK class com.baidu.mapapi.map.MarkerOptions: a marker to add (BaiduMap.addOverlay
// gives a Marker).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MarkerOptions extends OverlayOptions {
	private LatLng position;
	private BitmapDescriptor icon;
	private int zIndex;
	private boolean draggable;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions zIndex(int zIndex) {
		this.zIndex = zIndex;
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		this.draggable = draggable;
		return this;
	}

	@Override
	Overlay create(BaiduMap map) {
		if (position == null) {
			throw new IllegalArgumentException("marker position is required");
		}
		return new Marker(map, position, icon, zIndex, draggable);
	}
}
