// Stand-in for the Baidu search SDK class com.baidu.mapapi.search.geocode.ReverseGeoCodeResult: the point asked
// about, its address parts and the places near it (nearest first).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class ReverseGeoCodeResult extends SearchResult {
	public static class AddressComponent {
		public String district = "";
		public String street = "";
		public String streetNumber = "";
	}

	LatLng location;
	String address = "";
	AddressComponent addressDetail = new AddressComponent();
	List<PoiInfo> poiList = new ArrayList<PoiInfo>();

	public LatLng getLocation() {
		return location;
	}

	public String getAddress() {
		return address;
	}

	public AddressComponent getAddressDetail() {
		return addressDetail;
	}

	public List<PoiInfo> getPoiList() {
		return poiList;
	}
}
