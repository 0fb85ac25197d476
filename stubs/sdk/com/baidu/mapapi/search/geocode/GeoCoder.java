// Stand-in for the Baidu search SDK class com.baidu.mapapi.search.geocode.GeoCoder. reverseGeoCode answers on the
// main looper from the places file (see PlacesFile): the address parts of the nearest place within 5 km and the
// places within 2 km, nearest first; RESULT_NOT_FOUND when no place is within 5 km.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PlacesFile;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GeoCoder {
	private static final double ADDRESS_RANGE = 5000;
	private static final double NEARBY_RANGE = 2000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;
	private boolean destroyed;

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		if (destroyed || option == null || option.location == null) {
			return false;
		}
		final ReverseGeoCodeResult result = answer(option.location);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed && listener != null) {
					listener.onGetReverseGeoCodeResult(result);
				}
			}
		});
		return true;
	}

	public void destroy() {
		destroyed = true;
	}

	private static ReverseGeoCodeResult answer(final LatLng point) {
		ReverseGeoCodeResult result = new ReverseGeoCodeResult();
		result.location = point;
		List<PlacesFile.Place> places = PlacesFile.read();
		Collections.sort(places, new Comparator<PlacesFile.Place>() {
			@Override
			public int compare(PlacesFile.Place a, PlacesFile.Place b) {
				return Double.compare(distance(point, a), distance(point, b));
			}
		});
		if (places.isEmpty() || distance(point, places.get(0)) > ADDRESS_RANGE) {
			result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
			return result;
		}
		PlacesFile.Place nearest = places.get(0);
		result.address = nearest.address;
		result.addressDetail.district = nearest.district;
		result.addressDetail.street = nearest.street;
		result.addressDetail.streetNumber = nearest.streetNumber;
		List<PoiInfo> pois = new ArrayList<PoiInfo>();
		for (PlacesFile.Place place : places) {
			if (distance(point, place) <= NEARBY_RANGE) {
				PoiInfo info = new PoiInfo();
				info.name = place.name;
				info.address = place.address;
				info.location = new LatLng(place.lat, place.lng);
				pois.add(info);
			}
		}
		result.poiList = pois;
		result.error = SearchResult.ERRORNO.NO_ERROR;
		return result;
	}

	private static double distance(LatLng point, PlacesFile.Place place) {
		return DistanceUtil.getDistance(point, new LatLng(place.lat, place.lng));
	}
}
