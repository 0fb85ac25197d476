// Stand-in for the Baidu location SDK class com.baidu.location.BDLocation: one location fix (degrees, accuracy radius
// in metres, direction, address and city).
package com.baidu.location;

public class BDLocation {
	public static final int TypeGpsLocation = 61;
	public static final int TypeNetWorkLocation = 161;

	private final double latitude;
	private final double longitude;
	private final float radius;
	private final float direction;
	private final String address;
	private final String city;
	private final int locType;

	BDLocation(double latitude, double longitude, float radius, float direction, String address, String city,
			int locType) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.direction = direction;
		this.address = address;
		this.city = city;
		this.locType = locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}

	public float getDirection() {
		return direction;
	}

	public String getAddrStr() {
		return address;
	}

	public String getCity() {
		return city;
	}

	public int getLocType() {
		return locType;
	}
}
