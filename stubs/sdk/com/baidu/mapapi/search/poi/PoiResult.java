// Stand-in for the Baidu search SDK class com.baidu.mapapi.search.poi.PoiResult: the places found, or (with
// AMBIGUOUS_KEYWORD) the other cities that have the keyword.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.CityInfo;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class PoiResult extends SearchResult {
	List<PoiInfo> allPoi = new ArrayList<PoiInfo>();
	List<CityInfo> suggestCityList = new ArrayList<CityInfo>();

	public List<PoiInfo> getAllPoi() {
		return allPoi;
	}

	public List<CityInfo> getSuggestCityList() {
		return suggestCityList;
	}
}
