/*
 * Decodes bitmaps on background threads and keeps them in a path-keyed map of soft references,
 * which the garbage collector may clear under memory pressure. The picture loaders decode files
 * through BitmapDecoder, and loadCachedImage grabs a video frame through LoadTask. Both check the
 * map first and clear the view on a miss. Results are posted to the callback through the handler.
 * Map access locks on TAG, shared by cacheBitmap, recycleBitmap and the lookups. When loadAsync is
 * false, a miss only blanks the view.
 */
package com.ralnozo.zcgbim.customserver.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.ralnozo.zcgbim.selectphoto.util.BitmapDecoder;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ImageLoader {

	/**
	 * A Handler built without a Looper binds to the creating thread's Looper, so construct this
	 * loader on the main thread for callbacks to run there.
	 */
	public Handler handler = new Handler();

	public final String TAG = getClass().getSimpleName();

	private HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();

	public boolean loadAsync = true;
	
	private Context context;
	
	private int width;
	
	private int height;


	public ImageLoader(Context context) {
		this.context = context;
	}
	
	public void setSize(int width, int height) {
		// Stores the size only when width is at most height; otherwise the previous values,
		// initially 0, stay.
		if (width <= height) {
			this.width = width;
			this.height = height;
		}
		
	}

	/**
	 * 缓存图片
	 */
	public void cacheBitmap(String path, Bitmap bitmap) {

		synchronized (TAG) {
			// An empty path or null bitmap is ignored, so nothing is cached under an empty key.
			if (!TextUtils.isEmpty(path) && bitmap != null) {
				cache.put(path, new SoftReference<Bitmap>(bitmap));
			}
		}
	}

	/**
	 * 加载缓存或本地视频帧
	 */
	public synchronized void loadCachedImage(ImageView imageView, String path, LoadCallback callback) {
		synchronized (TAG) {
			if (TextUtils.isEmpty(path)) {
				Log.e(TAG, "no paths pass in");
			} else {
				// If the soft reference was cleared, the lookup falls through to a reload, and the
				// stale entry is overwritten once the new bitmap is cached.
				if (cache.containsKey(path)) {
					try {
						Bitmap bitmap = cache.get(path).get();

						if (bitmap != null) {
							if (callback != null) {
								callback.onImageLoaded(imageView, bitmap, path);
							}
							imageView.setImageBitmap(bitmap);
							Log.d(TAG, "hit cache");
							return;
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}

				// Blanks the view so the old picture is not shown while the new one loads.
				imageView.setImageBitmap(null);
				if (loadAsync) {
					new LoadTask(imageView, path, callback).start();
				}
			}
		}
	}

	/**
	 * 从文件读取视频帧
	 */
	public Bitmap getVideoFrame(String path) {
			MediaMetadataRetriever mmr = new MediaMetadataRetriever();
			Bitmap result = null;

			try {
				mmr.setDataSource(path);
				// The time argument is in microseconds, so this asks for a frame near the start of
				// the video. Any failure yields null.
				result = mmr.getFrameAtTime(100);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				result = null;
			} catch (RuntimeException e) {
				e.printStackTrace();
				result = null;
			} finally {
				try {
					mmr.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return result;
	}

	/**
	 * 回收图片
	 */
	public void recycleBitmap(String path) {
		synchronized (TAG) {
		try {
			if (cache.containsKey(path)) {
				try {
					Bitmap bitmap = cache.get(path).get();
					if (bitmap != null) {
						bitmap.recycle();
					}
					cache.remove(path);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		}
	}

	public void loadImage(final ImageView imageView, String text, String imagePath, final LoadCallback callback) {
		loadImageWithMode(imageView, text, imagePath, callback, false);
	}
	
	/**
	 * The first argument wins when non-empty and becomes the cache key; otherwise the second is
	 * used. In the first case, a failed full decode falls back to a scaled decode of the same
	 * path, then of the second path. With only the second path, spin selects a rotated decode.
	 * Example: first empty, second "/a.jpg", spin false gives key "/a.jpg" and a scaled decode.
	 */
	public void loadImageWithMode(final ImageView imageView, String text, final String imagePath, final LoadCallback callback,
			final boolean spin) {
		final String path;
		boolean primary = true;

		if (TextUtils.isEmpty(text) && TextUtils.isEmpty(imagePath)) {
			Log.e(TAG, "no paths pass in");
		} else {
			if (!TextUtils.isEmpty(text)) {
				primary = true;
				path = text;
			} else if (!TextUtils.isEmpty(imagePath)) {
				primary = false;
				path = imagePath;
			} else {
				return;
			}

			synchronized (TAG) {
			if (cache.containsKey(path)) {
				try {
					Bitmap bitmap = cache.get(path).get();

					if (bitmap != null) {
						if (callback != null) {
							callback.onImageLoaded(imageView, bitmap, path);
						}
						imageView.setImageBitmap(bitmap);
						Log.d(TAG, "hit cache");
						return;
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			}

			imageView.setImageBitmap(null);

			final boolean usePrimary = primary;
			final String cachePath = path;

			if (loadAsync) {
				new Thread() {
					Bitmap bitmap;

					public void run() {
						try {
							if (usePrimary) {
								
								try {
									bitmap = BitmapDecoder.decodeFull(text);
								} catch (Throwable e) {
									if (bitmap == null) {
										bitmap = BitmapDecoder.decodeScaled(text);
									}
									e.printStackTrace();
								}
								
								if (bitmap == null) {
									bitmap = BitmapDecoder.decodeScaled(imagePath);
								}
							} else {
								if (spin) {
									bitmap = BitmapDecoder.decodeRotated(imagePath);
								} else {
									bitmap = BitmapDecoder.decodeScaled(imagePath);
								}
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}

						if (bitmap != null) {
							// Cached under the chosen key even when the bitmap came from the
							// fallback path, so later hits on that key return the fallback.
							cacheBitmap(cachePath, bitmap);
							if (callback != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										callback.onImageLoaded(imageView, bitmap, cachePath);
									}
								});
							}
						}
					};
				}.start();
			}
		}
	}

	/**
	 * Background frame grab for loadCachedImage. The path is both the video source and the cache
	 * key.
	 */
	private class LoadTask extends Thread {
		private ImageView view;
		private String path;
		private Bitmap bitmap;
		private LoadCallback callback;

		public LoadTask(ImageView view, String path, LoadCallback callback) {
			this.view = view;
			this.path = path;
			this.callback = callback;
		}

		@Override
		public void run() {
				bitmap = getVideoFrame(path);
				if (bitmap != null) {
					cacheBitmap(path, bitmap);
					if (callback != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.onImageLoaded(view, bitmap, path);
							}
						});
					}
				}
			super.run();
		}
	}

	public interface LoadCallback {
		/**
		 * Every call in this loader passes the cache key path as params[0].
		 */
		public void onImageLoaded(ImageView imageView, Bitmap bitmap, Object... params);
	}
}
