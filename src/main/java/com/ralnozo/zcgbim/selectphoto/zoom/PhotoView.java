package com.ralnozo.zcgbim.selectphoto.zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.ralnozo.zcgbim.customserver.photo.ImageLoader;

/**
 * 可缩放的图片控件：双指缩放、双击放大/还原、放大后拖动；单击和长按照常回调监听器。
 * setImageUrl 给出本地图片路径，attachImageLoader 时用 ImageLoader 异步加载，detach 时释放。
 */
public class PhotoView extends ImageView {

	private static final float MAX_SCALE = 4f;
	private static final float DOUBLE_TAP_SCALE = 2f;

	private String imageUrl;
	private boolean touchable = true;
	private float scale = 1f;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs == null) {
			setScaleType(ScaleType.FIT_CENTER);
		}
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomTo(scale * detector.getScaleFactor());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}

			@Override
			public void onLongPress(MotionEvent e) {
				performLongClick();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				zoomTo(scale > 1f ? 1f : DOUBLE_TAP_SCALE);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (scale > 1f) {
					panBy(-dx, -dy);
				}
				return true;
			}
		});
	}

	public void setImageUrl(String url) {
		imageUrl = url;
		setTag(url);
	}

	public void setTouchable(boolean touchable) {
		this.touchable = touchable;
		if (!touchable) {
			zoomTo(1f);
		}
	}

	/** 开始用 loader 加载 setImageUrl 给出的图片 */
	public void attachImageLoader(ImageLoader loader) {
		if (loader != null && !TextUtils.isEmpty(imageUrl)) {
			setTag(imageUrl);
			loader.loadImage(this, "", imageUrl, loadCallback);
		}
	}

	/** 页面移出时还原缩放并释放已加载的图片 */
	public void detachImageLoader(ImageLoader loader) {
		zoomTo(1f);
		setImageDrawable(null);
		if (loader != null && !TextUtils.isEmpty(imageUrl)) {
			loader.recycleBitmap(imageUrl);
		}
	}

	private ImageLoader.LoadCallback loadCallback = new ImageLoader.LoadCallback() {
		@Override
		public void onImageLoaded(ImageView imageView, Bitmap bitmap, Object... params) {
			if (bitmap != null && params.length > 0 && params[0] != null && params[0].equals(imageView.getTag())) {
				imageView.setImageBitmap(bitmap);
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!touchable) {
			return super.onTouchEvent(event);
		}
		scaleDetector.onTouchEvent(event);
		if (!scaleDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}
		if (getParent() != null) {
			// 放大时拖动归图片，未放大时左右滑动交给 ViewPager 翻页
			getParent().requestDisallowInterceptTouchEvent(scale > 1f || event.getPointerCount() > 1);
		}
		return true;
	}

	private void zoomTo(float newScale) {
		scale = Math.max(1f, Math.min(MAX_SCALE, newScale));
		setScaleX(scale);
		setScaleY(scale);
		if (scale == 1f) {
			setTranslationX(0);
			setTranslationY(0);
		} else {
			panBy(0, 0);
		}
	}

	private void panBy(float dx, float dy) {
		float maxX = getWidth() * (scale - 1f) / 2f;
		float maxY = getHeight() * (scale - 1f) / 2f;
		setTranslationX(Math.max(-maxX, Math.min(maxX, getTranslationX() + dx)));
		setTranslationY(Math.max(-maxY, Math.min(maxY, getTranslationY() + dy)));
	}
}
