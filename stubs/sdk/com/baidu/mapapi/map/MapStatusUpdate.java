// Stand-in for the Baidu map SDK class com.baidu.mapapi.map.MapStatusUpdate: a change of the map status (a new
// centre and/or zoom; what it leaves out stays).
package com.baidu.mapapi.map;

public final class MapStatusUpdate {
	private final MapStatus change;

	MapStatusUpdate(MapStatus change) {
		this.change = change;
	}

	MapStatus applyTo(MapStatus current) {
		return new MapStatus(change.target != null ? change.target : current.target,
				Float.isNaN(change.zoom) ? current.zoom : change.zoom);
	}
}
