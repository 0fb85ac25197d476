// Stand-in for the Baidu location SDK class com.baidu.location.LocationClient. The device position is a setting:
// the JVM system property `zcgbim.location` = "lat,lng,address,city" (degrees; the address may hold commas, the city
// is the last part). After start() the client delivers that fix to its listeners on the main looper, again every
// scan span (when it is 1000 ms or more) until stop(). Without the property there is no fix and nothing is
// delivered.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable deliver = new Runnable() {
		@Override
		public void run() {
			if (!started) {
				return;
			}
			BDLocation location = currentFix();
			if (location != null) {
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(location);
				}
			}
			if (started && option.scanSpan >= 1000) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		if (option != null) {
			this.option = option;
		}
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		handler.post(deliver);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(deliver);
	}

	private BDLocation currentFix() {
		String value = System.getProperty("zcgbim.location", "").trim();
		if (value.length() == 0) {
			return null;
		}
		String[] parts = value.split(",");
		if (parts.length < 2) {
			return null;
		}
		try {
			double lat = Double.parseDouble(parts[0].trim());
			double lng = Double.parseDouble(parts[1].trim());
			String address = "";
			String city = "";
			if (parts.length == 3) {
				address = parts[2].trim();
			} else if (parts.length > 3) {
				StringBuilder sb = new StringBuilder();
				for (int i = 2; i < parts.length - 1; i++) {
					if (i > 2) {
						sb.append(',');
					}
					sb.append(parts[i]);
				}
				address = sb.toString().trim();
				city = parts[parts.length - 1].trim();
			}
			int type = option.openGps ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
			return new BDLocation(lat, lng, 10f, 0f, option.needAddress ? address : null,
					option.needAddress ? city : null, type);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
