// Stand-in for the Baidu map SDK view com.baidu.mapapi.map.MapView. No map tiles here: a plain view that draws a
// grid around the map centre, the overlays (markers) and the device position, and the centre's coordinates; a drag
// pans the map (see BaiduMap). getMap() gives its one BaiduMap.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MapView extends View {
	static final double METRES_PER_DEGREE = 111320.0;

	private final BaiduMap map = new BaiduMap(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float lastX;
	private float lastY;
	private boolean destroyed;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		return map;
	}

	public void onDestroy() {
		destroyed = true;
	}

	double metresPerPixel(MapStatus status) {
		return 156543.03 * Math.cos(Math.toRadians(status.target.latitude)) / Math.pow(2, status.zoom)
				/ getResources().getDisplayMetrics().density;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (destroyed) {
			return false;
		}
		float dx = 0;
		float dy = 0;
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			dx = event.getX() - lastX;
			dy = event.getY() - lastY;
		}
		lastX = event.getX();
		lastY = event.getY();
		map.onTouch(event, dx, dy);
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawMap(canvas, getWidth(), getHeight());
	}

	void drawMap(Canvas canvas, int width, int height) {
		MapStatus status = map.getStatus();
		canvas.drawColor(Color.rgb(0xF2, 0xEF, 0xE9));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setColor(Color.rgb(0xD6, 0xD2, 0xC8));
		float step = 64 * getResources().getDisplayMetrics().density;
		for (float x = (width / 2f) % step; x < width; x += step) {
			canvas.drawLine(x, 0, x, height, paint);
		}
		for (float y = (height / 2f) % step; y < height; y += step) {
			canvas.drawLine(0, y, width, y, paint);
		}

		List<Overlay> overlays = new ArrayList<Overlay>(map.overlays);
		Collections.sort(overlays, new Comparator<Overlay>() {
			@Override
			public int compare(Overlay a, Overlay b) {
				return a.zIndex - b.zIndex;
			}
		});
		for (Overlay overlay : overlays) {
			if (overlay instanceof Marker) {
				Marker marker = (Marker) overlay;
				float[] p = project(status, marker.position, width, height);
				drawIcon(canvas, marker.icon, p[0], p[1], Color.rgb(0xE5, 0x39, 0x35));
			}
		}

		MyLocationData me = map.getMyLocationData();
		if (map.isMyLocationEnabled() && me != null) {
			float[] p = project(status, new LatLng(me.latitude, me.longitude), width, height);
			float radius = (float) (me.accuracy / metresPerPixel(status));
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.argb(0x40, 0x1E, 0x88, 0xE5));
			canvas.drawCircle(p[0], p[1], radius, paint);
			MyLocationConfiguration config = map.getMyLocationConfiguration();
			drawIcon(canvas, config != null ? config.icon : null, p[0], p[1], Color.rgb(0x1E, 0x88, 0xE5));
		}

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.rgb(0x55, 0x55, 0x55));
		paint.setTextSize(12 * getResources().getDisplayMetrics().density);
		canvas.drawText(String.format(Locale.US, "%.5f, %.5f", status.target.latitude, status.target.longitude), 8,
				height - 8, paint);
	}

	private float[] project(MapStatus status, LatLng point, int width, int height) {
		double mpp = metresPerPixel(status);
		float x = (float) (width / 2.0 + (point.longitude - status.target.longitude) * METRES_PER_DEGREE
				* Math.cos(Math.toRadians(status.target.latitude)) / mpp);
		float y = (float) (height / 2.0 - (point.latitude - status.target.latitude) * METRES_PER_DEGREE / mpp);
		return new float[]{x, y};
	}

	private void drawIcon(Canvas canvas, BitmapDescriptor icon, float x, float y, int color) {
		Bitmap bitmap = null;
		if (icon != null) {
			try {
				bitmap = BitmapFactory.decodeResource(getResources(), icon.resourceId);
			} catch (Exception e) {
				bitmap = null;
			}
		}
		if (bitmap != null) {
			float w = bitmap.getWidth();
			float h = bitmap.getHeight();
			canvas.drawBitmap(bitmap, null, new RectF(x - w / 2, y - h, x + w / 2, y), null);
		} else {
			float r = 8 * getResources().getDisplayMetrics().density;
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(color);
			canvas.drawCircle(x, y, r, paint);
			paint.setColor(Color.WHITE);
			canvas.drawCircle(x, y, r / 3, paint);
		}
	}
}
