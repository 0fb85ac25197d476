// Stand-in for the Baidu search SDK class com.baidu.mapapi.search.poi.PoiSearch. searchInCity answers on the main
// looper from the places file (see PlacesFile): the places of that city whose name or address holds the keyword,
// 10 a page; if none, AMBIGUOUS_KEYWORD with the other cities that have such places, else RESULT_NOT_FOUND.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.CityInfo;
import com.baidu.mapapi.search.core.PlacesFile;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PoiSearch {
	private static final int PAGE_SIZE = 10;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetPoiSearchResultListener listener;
	private boolean destroyed;

	private PoiSearch() {
	}

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}

	public boolean searchInCity(PoiCitySearchOption option) {
		if (destroyed || option == null || option.keyword.length() == 0) {
			return false;
		}
		final PoiResult result = answer(option);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed && listener != null) {
					listener.onGetPoiResult(result);
				}
			}
		});
		return true;
	}

	public void destroy() {
		destroyed = true;
	}

	private static boolean sameCity(String a, String b) {
		String x = a.replaceAll("市$", "");
		String y = b.replaceAll("市$", "");
		return x.length() > 0 && x.equals(y);
	}

	private static PoiResult answer(PoiCitySearchOption option) {
		PoiResult result = new PoiResult();
		Map<String, CityInfo> otherCities = new LinkedHashMap<String, CityInfo>();
		int index = 0;
		List<PlacesFile.Place> places = PlacesFile.read();
		for (PlacesFile.Place place : places) {
			if (!place.name.contains(option.keyword) && !place.address.contains(option.keyword)) {
				continue;
			}
			if (sameCity(place.city, option.city)) {
				if (index >= option.pageNum * PAGE_SIZE && index < (option.pageNum + 1) * PAGE_SIZE) {
					PoiInfo info = new PoiInfo();
					info.name = place.name;
					info.address = place.address;
					info.location = new LatLng(place.lat, place.lng);
					result.allPoi.add(info);
				}
				index++;
			} else {
				if (!otherCities.containsKey(place.city)) {
					CityInfo city = new CityInfo();
					city.city = place.city;
					otherCities.put(place.city, city);
				}
			}
		}
		if (!result.allPoi.isEmpty()) {
			result.error = SearchResult.ERRORNO.NO_ERROR;
		} else if (index == 0 && !otherCities.isEmpty()) {
			result.error = SearchResult.ERRORNO.AMBIGUOUS_KEYWORD;
			result.suggestCityList.addAll(otherCities.values());
		} else {
			result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		}
		return result;
	}
}
