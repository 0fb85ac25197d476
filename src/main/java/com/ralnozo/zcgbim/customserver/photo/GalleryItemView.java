/*
 * Shows one gallery page for a single CustomServiceMessage: a zoomable picture for type 2, or a
 * video cover for type 5 that switches to an inline player when tapped. The constructor only
 * inflates the layout and finds its views. bindListeners must be called next to attach the
 * handlers and start loading. Pictures are decoded by the shared ImageLoader, and downloads report
 * back through loadListener or downloadListener. Those listeners write the new path into the
 * message, and bitmapCallback draws a result only while the view's tag still matches its path. A
 * long press opens a dialog that copies the file to storage and asks the media scanner to index
 * it.
 */
package com.ralnozo.zcgbim.customserver.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.customserver.CustomServiceMessage;
import com.ralnozo.zcgbim.database.MessageStore;
import com.ralnozo.zcgbim.selectphoto.zoom.PhotoView;
import com.ralnozo.zcgbim.utils.FileUtils;
import com.ralnozo.zcgbim.utils.ImageLoadListener;
import com.ralnozo.zcgbim.utils.ImageUtils;
import com.ralnozo.zcgbim.video.VideoSuperPlayer;

public class GalleryItemView {

	/**
	 * Root of the inflated layout, public so the caller can place it; every other view field is
	 * looked up inside it.
	 */
	public View view;
	private TextView downloadOriginalText;
	private com.ralnozo.zcgbim.selectphoto.zoom.PhotoView photoView;
	private RelativeLayout imageContainer;
	private RelativeLayout videoContainer;
	private ImageView videoPlayIcon;
	private VideoSuperPlayer videoPlayer;
	private View videoLongClickView;
	private Context context;
	private CustomServiceMessage item;
	private ImageLoader imageLoader;
	/**
	 * Set by startDownload and cleared by downloadListener, so taps made while an original
	 * download runs do not start a second one.
	 */
	private boolean loading = false;

	public GalleryItemView(Context context, CustomServiceMessage item, ImageLoader loader) {
		this.context = context;
		this.item = item;
		imageLoader = loader;
		// Inflated with no parent, so the root's layout parameters only take effect once the
		// caller attaches the view.
		view = LayoutInflater.from(context).inflate(R.layout.gallery_image_view, null);
		imageContainer = (RelativeLayout) view.findViewById(R.id.image_relativelayout);
		videoContainer = (RelativeLayout) view.findViewById(R.id.video_play_relativelayout);
		videoPlayIcon = (ImageView) view.findViewById(R.id.gallery_video_play_image);
		downloadOriginalText = (TextView) view.findViewById(R.id.download_original_textview);
		photoView = (PhotoView) view.findViewById(R.id.gallery_photoview);
		videoPlayer = (VideoSuperPlayer) view.findViewById(R.id.video_play);
		videoLongClickView = view.findViewById(R.id.video_play_longclick_view);
	}

	/**
	 * Removes and recycles the cached bitmaps under the local path and the sender avatar, the two
	 * keys loadPhoto caches under. Recycled bitmaps can no longer be drawn, so call this only
	 * after the page stops showing them.
	 */
	public void recycleImages() {
		try {
			if (!TextUtils.isEmpty((item).getLocalPath())) {
				final String path = (item).getLocalPath();
				imageLoader.recycleBitmap(path);
			}

			if (!TextUtils.isEmpty((item).getSenderAvatar())) {
				final String path = (item).getSenderAvatar();
				imageLoader.recycleBitmap(path);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Call once after construction. The tap-to-finish listener assumes the context is a
	 * BaseActivity; a failed cast is caught and printed.
	 */
	public void bindListeners() {
		bindVideoListeners();

		photoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					((BaseActivity) context).finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// type 2: image, type 5: video
		switch (item.getType()) {
		// Runs after the finish-on-tap listener is set, so for type 5 loadVideoCover replaces that
		// tap with video playback. Other types load no content at all.
		case 2:
			loadPhoto();
			break;
		case 5:
			loadVideoCover();
			break;
		default:
			break;
		}

		photoView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				try {
					switch (item.getType()) {
					case 2:
						// Returns without a dialog when there is nothing to save: for pictures,
						// both source paths are empty; for videos, the quote text is empty.
						if (TextUtils.isEmpty(item.getLocalPath()) && TextUtils.isEmpty(item.getSenderAvatar())) {
							return false;
						}
						break;
					case 5:
						if (TextUtils.isEmpty(item.getQuoteText())) {
							return false;
						}
						break;
					default:
						break;
					}

					new LongClickDialog(context, new LongClickDialog.SaveCallback() {
						@Override
						public void onSave() {
							try {
								String imagePath = "";
								String saveName = "";

								// Prefers the local path over the sender avatar, the same order
								// loadPhoto uses. The file name is the current time in
								// milliseconds plus the extension. For other types both strings
								// stay empty when passed on.
								if (item.getType() == 2) {
									if (!TextUtils.isEmpty(item.getLocalPath())) {
										imagePath = item.getLocalPath();
									} else {
										imagePath = item.getSenderAvatar();
									}
									saveName = System.currentTimeMillis() + ".jpg";
								} else if (item.getType() == 5) {
									imagePath = item.getQuoteText();
									saveName = System.currentTimeMillis() + ".mp4";
								}

								String filePath = FileUtils.saveFile(imagePath, saveName);

								if (!TextUtils.isEmpty(filePath)) {
									Toast.makeText(context, "文件已保存至" + filePath, Toast.LENGTH_LONG).show();
									// Indexing the new file lets gallery apps list it without
									// waiting for a full media rescan.
									MediaScannerConnection.scanFile(context, new String[] { filePath }, null, null);
								} else {
									Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reports the long press as not consumed, even when the dialog was shown.
				return false;
			}
		});
	}

	/**
	 * Wires the player so a playback error falls back to the picture. The overlay view gets its
	 * own long press, which saves the video from the quote text path.
	 */
	private void bindVideoListeners() {
		try {
			videoPlayer.setVideoPlayCallback(new VideoSuperPlayer.VideoPlayCallback() {
				@Override
				public void onPlayCompleted() {
				}

				@Override
				public void onPlayError() {
					showImageView();
				}
			});

			videoLongClickView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					try {
						new LongClickDialog(context, new LongClickDialog.SaveCallback() {
							@Override
							public void onSave() {
								try {
									String filePath = FileUtils.saveFile(item.getQuoteText(), 
											System.currentTimeMillis() + ".mp4");
									
									if (!TextUtils.isEmpty(filePath)) {
										Toast.makeText(context, "文件已保存至" + filePath, Toast.LENGTH_LONG).show();
										MediaScannerConnection.scanFile(context, new String[] { filePath }, null,
												null);
									} else {
										Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return false;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing for non-video messages; hides the picture container and shows the player
	 * container.
	 */
	public void showVideoView() {
		try {
			if (item.getType() == 5) {
				imageContainer.setVisibility(View.GONE);
				videoContainer.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Switches containers first, then starts the quote text path at position 0.
	 */
	public void playVideo() {
		try {
			if (item.getType() == 5) {
				showVideoView();
				videoPlayer.playVideo(item.getQuoteText(), 0, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Leaves video mode and releases the player, so a later playVideo builds playback again. The
	 * player's error callback uses this.
	 */
	public void showImageView() {
		try {
			imageContainer.setVisibility(View.VISIBLE);
			videoContainer.setVisibility(View.GONE);
			videoPlayer.releasePlayer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Zoom is disabled on the cover. If the quote text is empty or no file exists there, a
	 * thumbnail is downloaded using the quote sender, and the result arrives in
	 * onVideoThumbnailDownloaded. Otherwise a frame is decoded from the local video through
	 * loadCachedImage.
	 */
	private void loadVideoCover() {
		photoView.setTouchable(false);

		if (TextUtils.isEmpty(item.getQuoteText()) || !FileUtils.exists(item.getQuoteText())) {
			FileUtils.downloadVideoThumbnail(photoView, item.getQuoteSender(), loadListener);
		} else {
			// The tag must equal the path before loading, or bitmapCallback discards the result.
			photoView.setTag(item.getQuoteText());
			imageLoader.loadCachedImage(photoView, item.getQuoteText(), bitmapCallback);
		}

		videoPlayIcon.setVisibility(View.VISIBLE);
		downloadOriginalText.setVisibility(View.GONE);

		photoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					playVideo();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void loadPhoto() {
		// Because && binds tighter than ||, the label shows in two cases. One is when extra JSON
		// exists but there is no local path. The other is when a local path exists, isValid is
		// false and isCached returns false. Example: extra JSON set and local path empty gives the
		// label.
		if (!TextUtils.isEmpty((item).getExtraJson()) && TextUtils.isEmpty((item).getLocalPath())
				|| !TextUtils.isEmpty((item).getLocalPath()) && !item.isValid()
						&& !ImageUtils.isCached((item).getExtraJson(), (item).getLocalPath())) {
			downloadOriginalText.setVisibility(View.VISIBLE);
		} else {
			downloadOriginalText.setVisibility(View.GONE);
		}

		downloadOriginalText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startDownload();
			}
		});

		// Display order: first the local path, if it is valid or cached; then the sender avatar,
		// if cached; otherwise a black placeholder while the file path is downloaded.
		if (!TextUtils.isEmpty((item).getLocalPath())
				&& (item.isValid() || ImageUtils.isCached((item).getExtraJson(), (item).getLocalPath()))) {
			try {
				photoView.setTag((item).getLocalPath());
				// The local path is the loader's first choice and cache key; the sender avatar is
				// its decode fallback.
				imageLoader.loadImage(photoView, (item).getLocalPath(), (item).getSenderAvatar(),
						bitmapCallback);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else {
			if (!TextUtils.isEmpty((item).getSenderAvatar())
					&& ImageUtils.isCached((item).getFilePath(), (item).getSenderAvatar())) {
				photoView.setTag((item).getSenderAvatar());
				// An empty first argument makes the sender avatar the loader's only source and
				// cache key.
				imageLoader.loadImage(photoView, "", (item).getSenderAvatar(), bitmapCallback);
			} else {
				photoView.setImageResource(R.color.black);
				// The download result comes back through loadListener.onImageDownloaded, which
				// stores it as the sender avatar.
				ImageUtils.downloadImage(photoView, (item).getFilePath(), loadListener);
			}
		}
	}

	/**
	 * Receives the result of startDownload. An empty path leaves the label visible as a retry
	 * prompt, and loading is cleared so a tap retries. Otherwise the path is stored on the
	 * message, displayed and saved through MessageStore along with the token and sender avatar.
	 */
	private GalleryActivity.ImageCallback downloadListener = new GalleryActivity.ImageCallback() {
		@Override
		public void loadImage(ImageView imageView, String path) {
			try {
				loading = false;
				if (TextUtils.isEmpty(path)) {
					downloadOriginalText.setText("加载失败,点击重新加载");
				} else {
					downloadOriginalText.setVisibility(View.GONE);
					loading = false;
					item.setLocalPath(path);
					photoView.setTag(path);
					imageLoader.loadImage(photoView, path, "", bitmapCallback);
					new MessageStore(context).saveContact(item.getToken(), item.getSenderAvatar(), path);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		@Override
		public void showIndexes(Integer... indexes) {
			try {
				// Only the first value is read: 0 to 99 is shown as a percentage, and exactly 100
				// as finished text. Other values leave the label unchanged. An empty call throws,
				// and the exception is caught.
				if (indexes[0] >= 0 && indexes[0] < 100) {
					downloadOriginalText.setText(indexes[0] + "%");
				} else if (indexes[0] == 100) {
					downloadOriginalText.setText("已完成");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Handles downloads started by loadPhoto and loadVideoCover. Each writes the downloaded path
	 * back into the message and retags the view before loading it. The other three callbacks do
	 * nothing.
	 */
	private ImageLoadListener loadListener = new ImageLoadListener() {
		@Override
		public void onHeadPhotoDownloaded(ImageView imageView, String url) {
		}

		@Override
		public void onImageDownloaded(ImageView imageView, String url) {
			try {
				(item).setSenderAvatar(url);
				imageView.setTag(url);
				imageLoader.loadImage(imageView, "", url, bitmapCallback);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFileDownloaded(String namePinYin) {
		}

		@Override
		public void onVideoThumbnailDownloaded(String url, ImageView imageView) {
			try {
				(item).setQuoteText(url);
				imageView.setTag(url);
				imageLoader.loadCachedImage(imageView, url, bitmapCallback);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onVoiceDownloaded(String namePinYin) {
		}
	};

	private ImageLoader.LoadCallback bitmapCallback = new ImageLoader.LoadCallback() {
		@Override
		public void onImageLoaded(ImageView imageView, Bitmap bitmap, Object... params) {
			if (imageView != null && bitmap != null) {
				try {
					// params[0] is the path the loader decoded. The bitmap is applied only while
					// it equals the view's tag, so a late result for a path the view no longer
					// shows is dropped.
					String path = (String) params[0];

					if (path != null && path.equals((String) imageView.getTag())) {
						imageView.setImageBitmap(bitmap);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	};

	private void startDownload() {
		// Started from the label's tap; the result arrives in downloadListener.
		if (!loading) {
			loading = true;
			ImageUtils.downloadOriginal(photoView, (item).getExtraJson(), downloadListener);
		}
	}
	
	public boolean isVideoShowing() {
		try {
			// True only while the video container is visible, which happens after showVideoView or
			// playVideo and until showImageView.
			if (videoContainer.getVisibility() == View.VISIBLE) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
