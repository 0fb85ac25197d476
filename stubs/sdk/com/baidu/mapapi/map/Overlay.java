// Stand-in for the Baidu map SDK class com.baidu.mapapi.map.Overlay: something drawn on a map, until remove().
package com.baidu.mapapi.map;

public class Overlay {
	final BaiduMap map;
	int zIndex;

	Overlay(BaiduMap map) {
		this.map = map;
	}

	public void remove() {
		map.removeOverlay(this);
	}
}
