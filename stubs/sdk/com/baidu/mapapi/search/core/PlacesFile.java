// Part of the Baidu search SDK stand-in (no such class in the SDK): the places that reverse geocoding and place
// search answer from, read from the small JSON file named by the JVM system property `zcgbim.places` (default
// stubs/sdk-data/places.json): {"places":[{name, address, city, district, street, streetNumber, lat, lng}]}.
package com.baidu.mapapi.search.core;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class PlacesFile {
	public static final class Place {
		public String name;
		public String address;
		public String city;
		public String district;
		public String street;
		public String streetNumber;
		public double lat;
		public double lng;
	}

	private PlacesFile() {
	}

	public static List<Place> read() {
		List<Place> out = new ArrayList<Place>();
		String path = System.getProperty("zcgbim.places", "stubs/sdk-data/places.json");
		try {
			InputStream in = new FileInputStream(path);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0) {
					bytes.write(buf, 0, n);
				}
				JSONArray places = new JSONObject(new String(bytes.toByteArray(), "UTF-8")).getJSONArray("places");
				for (int i = 0; i < places.length(); i++) {
					JSONObject o = places.getJSONObject(i);
					Place p = new Place();
					p.name = o.optString("name");
					p.address = o.optString("address");
					p.city = o.optString("city");
					p.district = o.optString("district");
					p.street = o.optString("street");
					p.streetNumber = o.optString("streetNumber");
					p.lat = o.getDouble("lat");
					p.lng = o.getDouble("lng");
					out.add(p);
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.w("PlacesFile", "no places from " + path + ": " + e);
		}
		return out;
	}
}
