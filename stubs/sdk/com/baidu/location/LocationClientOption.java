// Stand-in for the Baidu location SDK class com.baidu.location.LocationClientOption: the client's settings. Only
// the scan span (ms between fixes; below 1000 = one fix) and GPS use change what the stand-in client does.
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode {
		Hight_Accuracy, Battery_Saving, Device_Sensors
	}

	int scanSpan = 0;
	boolean openGps = false;
	boolean needAddress = false;
	String coorType = "gcj02";
	LocationMode mode = LocationMode.Hight_Accuracy;

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	public void setNeedDeviceDirect(boolean needDirection) {
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setLocationMode(LocationMode mode) {
		this.mode = mode;
	}

	public void disableCache(boolean disable) {
	}

	public void setIsNeedAltitude(boolean needAltitude) {
	}

	public void setIsNeedLocationDescribe(boolean needDescribe) {
	}
}
