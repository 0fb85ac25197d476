// Stand-in for the Baidu search SDK class com.baidu.mapapi.search.poi.PoiCitySearchOption: a keyword search in a
// city, one page (10 places) at a time.
package com.baidu.mapapi.search.poi;

public class PoiCitySearchOption {
	String city = "";
	String keyword = "";
	int pageNum = 0;

	public PoiCitySearchOption city(String city) {
		this.city = city;
		return this;
	}

	public PoiCitySearchOption keyword(String keyword) {
		this.keyword = keyword;
		return this;
	}

	public PoiCitySearchOption pageNum(int pageNum) {
		this.pageNum = pageNum;
		return this;
	}
}
