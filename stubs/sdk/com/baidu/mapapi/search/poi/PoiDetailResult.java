// Stand-in for the Baidu search SDK class com.baidu.mapapi.search.poi.PoiDetailResult: one place's details.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {
	String name = "";
	String address = "";

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}
}
