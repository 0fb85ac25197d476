// Stand-in for the Baidu search SDK class com.baidu.mapapi.search.core.CityInfo: a city (that has places for a
// keyword).
package com.baidu.mapapi.search.core;

public class CityInfo {
	public String city;
}
