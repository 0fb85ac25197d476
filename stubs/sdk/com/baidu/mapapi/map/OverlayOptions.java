// Stand-in for the Baidu map SDK class com.baidu.mapapi.map.OverlayOptions: what to add to a map as an overlay.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
	abstract Overlay create(BaiduMap map);
}
