// Stand-in for the Baidu search SDK class com.baidu.mapapi.search.poi.PoiIndoorResult (indoor search; the app asks
// for none).
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiIndoorResult extends SearchResult {
}
