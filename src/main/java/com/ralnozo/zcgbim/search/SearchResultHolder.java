/*
 * Fills one search result row with a name and an avatar image. bind loads the avatar through the
 * adapter's shared ImageLoader when it is non-empty and passes ImageUtils.isCached against the
 * subtitle URL. Otherwise it shows a default picture and, if there is a subtitle URL, starts a
 * download whose callback retries the load. The ImageView tag holds the URL the row currently
 * expects, and bitmapListener sets a bitmap only when the loaded URL equals that tag, so a
 * recycled row does not show an image meant for an earlier item.
 */
package com.ralnozo.zcgbim.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.utils.ImageLoadListener;
import com.ralnozo.zcgbim.utils.ImageUtils;

public class SearchResultHolder {
	private Context context;
	private TextView nameView;
	private ImageView avatarView;

	private ImageLoader imageLoader;
	public ImageLoadListener imageCallback = new ImageLoadListener() {
		@Override
		public void onImageDownloaded(final ImageView imageView, String url) {
			try {
				// Reads the item field, which is the item bound last. If the row was rebound while
				// the download ran, the check and the update apply to the new item.
				if (ImageUtils.isCached(item.getSubtitle(), url)) {
					// Storing the URL as the avatar lets the next bind of this item take the
					// cached path instead of downloading again.
					item.setAvatar(url);
					imageView.setTag(url);
					imageLoader.loadImage(imageView, "", url, bitmapListener);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onVideoThumbnailDownloaded(String url, ImageView iv) {
		}

		@Override
		public void onFileDownloaded(String url) {
		}

		@Override
		public void onHeadPhotoDownloaded(ImageView imageView, String url) {
		}

		@Override
		public void onVoiceDownloaded(String url) {
		}
	};
	ImageLoader.LoadCallback bitmapListener = new ImageLoader.LoadCallback() {
		@Override
		public void onImageLoaded(ImageView imageView, Bitmap bitmap,
				Object... params) {
			if (imageView != null && bitmap != null) {
				// params[0] is compared with the tag set in bind or in imageCallback. A bitmap
				// arriving after the row moved on to another URL, or after the tag was cleared, is
				// dropped.
				String url = (String) params[0];
				String tag = (String) imageView.getTag();
				if (url != null && url.equals(tag))
					imageView.setImageBitmap(bitmap);
			}
		}
	};

	private SearchResultAdapter adapter;
	/**
	 * Set by bind and read by imageCallback when a download finishes.
	 */
	private SearchItem item;

	public SearchResultHolder(Context context, View convertView,
			SearchResultAdapter adapter) {
		this.adapter = adapter;
		this.context = context;
		this.imageLoader = adapter.imageLoader;
		initViews(convertView);
	}

	private void initViews(View convertView) {
		nameView = (TextView) convertView.findViewById(R.id.name);
		avatarView = (ImageView) convertView.findViewById(R.id.headphoto);
	}

	public void bind(SearchItem item) {
		try {
			this.item = item;
			nameView.setText(item.getName());
			if (!TextUtils.isEmpty(item.getAvatar())
					&& ImageUtils.isCached(item.getSubtitle(),
							item.getAvatar())) {
				// The tag must be set before loadImage so that bitmapListener can accept this
				// result.
				avatarView.setTag(item.getAvatar());
				imageLoader.loadImage(avatarView, "", item.getAvatar(),
						bitmapListener);
			} else {
				// Clearing the tag makes any load still pending for this recycled row fail the
				// check in bitmapListener. Without it, that load could overwrite the default
				// picture.
				avatarView.setTag(null);
				avatarView.setImageResource(R.drawable.touxiang);
				if (!TextUtils.isEmpty(item.getSubtitle()))
					ImageUtils.downloadImage(avatarView, item.getSubtitle(),
							imageCallback);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
