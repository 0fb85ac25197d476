// Stand-in for the Baidu map SDK class com.baidu.mapapi.map.BaiduMap: the state of one MapView (status = centre and
// zoom, device position layer, overlays) and its listeners. Status changes (set, animate, or a drag on the view)
// report start, change and finish to the status listener on the main looper; touches go to the touch listener;
// snapshot() draws the view into a Bitmap for the callback.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	public interface OnMapTouchListener {
		void onTouch(MotionEvent event);
	}

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	public interface SnapshotReadyCallback {
		void onSnapshotReady(Bitmap snapshot);
	}

	private final MapView view;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MapStatus status = new MapStatus(new LatLng(39.914935, 116.403119), 12f);
	private OnMapTouchListener touchListener;
	private OnMapStatusChangeListener statusListener;
	private boolean myLocationEnabled;
	private MyLocationConfiguration myLocationConfiguration;
	private MyLocationData myLocationData;
	final List<Overlay> overlays = new ArrayList<Overlay>();

	BaiduMap(MapView view) {
		this.view = view;
	}

	public void setOnMapTouchListener(OnMapTouchListener listener) {
		touchListener = listener;
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		statusListener = listener;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		view.invalidate();
	}

	public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
		myLocationConfiguration = configuration;
		view.invalidate();
	}

	public void setMyLocationData(MyLocationData data) {
		myLocationData = data;
		view.invalidate();
	}

	public void setMapStatus(MapStatusUpdate update) {
		changeStatus(update);
	}

	public void animateMapStatus(MapStatusUpdate update) {
		changeStatus(update);
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.create(this);
		overlays.add(overlay);
		view.invalidate();
		return overlay;
	}

	void removeOverlay(Overlay overlay) {
		overlays.remove(overlay);
		view.invalidate();
	}

	public void snapshot(final SnapshotReadyCallback callback) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				int width = view.getWidth() > 0 ? view.getWidth() : 480;
				int height = view.getHeight() > 0 ? view.getHeight() : 360;
				Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				if (view.getWidth() > 0 && view.getHeight() > 0) {
					view.draw(canvas);
				} else {
					view.drawMap(canvas, width, height);
				}
				callback.onSnapshotReady(bitmap);
			}
		});
	}

	MapStatus getStatus() {
		return status;
	}

	boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	MyLocationConfiguration getMyLocationConfiguration() {
		return myLocationConfiguration;
	}

	MyLocationData getMyLocationData() {
		return myLocationData;
	}

	private void changeStatus(MapStatusUpdate update) {
		status = update.applyTo(status);
		final MapStatus now = status;
		view.invalidate();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (statusListener != null) {
					statusListener.onMapStatusChangeStart(now);
					statusListener.onMapStatusChange(now);
					statusListener.onMapStatusChangeFinish(now);
				}
			}
		});
	}

	// A drag on the view: down starts a change, each move shifts the centre, up finishes it.
	void onTouch(MotionEvent event, float dx, float dy) {
		if (touchListener != null) {
			touchListener.onTouch(event);
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (statusListener != null) {
					statusListener.onMapStatusChangeStart(status);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				double metresPerPixel = view.metresPerPixel(status);
				double lat = status.target.latitude + dy * metresPerPixel / MapView.METRES_PER_DEGREE;
				double lng = status.target.longitude - dx * metresPerPixel
						/ (MapView.METRES_PER_DEGREE * Math.cos(Math.toRadians(status.target.latitude)));
				status = new MapStatus(new LatLng(Math.max(-85, Math.min(85, lat)), lng), status.zoom);
				view.invalidate();
				if (statusListener != null) {
					statusListener.onMapStatusChange(status);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (statusListener != null) {
					statusListener.onMapStatusChangeFinish(status);
				}
				break;
			default:
				break;
		}
	}
}
