/*
 * Fills one recipient row with the user's name, read time and avatar. bind uses the stored local
 * head image when ImageUtils accepts it for the user's current head image. Otherwise it shows the
 * default picture and has ImageUtils fetch the remote one; imageListener passes the result to the
 * ImageLoader, and bitmapCallback draws the bitmap.
 */
package com.ralnozo.zcgbim.schedule.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.schedule.util.ScheduleDateUtils;
import com.ralnozo.zcgbim.utils.ImageLoadListener;
import com.ralnozo.zcgbim.utils.ImageUtils;

public class DingRecipientItem {

	private UserInfo user;

	private TextView nameView;

	private TextView readTimeView;

	private ImageView avatarView;
	private ImageLoader photoLoader;

	private Context context;

	public DingRecipientItem(Context context, View view, ImageLoader photoLoader) {
		this.context = context;
		this.photoLoader = photoLoader;
		bindViews(view);
	}

	private void bindViews(View view) {
		nameView = (TextView) view.findViewById(R.id.name);
		avatarView = (ImageView) view.findViewById(R.id.headphoto);
		readTimeView = (TextView) view.findViewById(R.id.read_time);
	}

	public void bind(UserInfo user) {
		try {
			this.user = user;
			nameView.setText(user.getNickname());

			// An empty read time means the user has not read the item yet, so a fixed reminder
			// text replaces the formatted time.
			if (TextUtils.isEmpty(user.getReadTime()))
				readTimeView.setText("已发送提醒");
			else
				readTimeView.setText(ScheduleDateUtils.formatMonthDayTime(user.getReadTime()));

			if (!TextUtils.isEmpty(user.getLocalHeadImg()) && ImageUtils.isCached(user.getHeadImg(), user.getLocalHeadImg())) {
				// The view tag is the key bitmapCallback checks, so a bitmap for a user no longer
				// shown in this reused row is dropped.
				avatarView.setTag(user.getLocalHeadImg());
				photoLoader.loadImage(avatarView, "", user.getLocalHeadImg(), bitmapCallback);
			} else {
				avatarView.setImageResource(R.drawable.touxiang);
				if (!TextUtils.isEmpty(user.getHeadImg()))
					ImageUtils.downloadImage(avatarView, user.getHeadImg(), imageListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the user field when the callback fires, so after a rebind it checks against the newly
	 * bound user and ignores an image that no longer matches.
	 */
	public ImageLoadListener imageListener = new ImageLoadListener() {
		@Override
		public void onImageDownloaded(ImageView view, String localPath) {
			try {
				if (ImageUtils.isCached(user.getHeadImg(), localPath)) {
					user.setLocalHeadImg(localPath);
					view.setTag(localPath);
					photoLoader.loadImage(view, "", localPath, bitmapCallback);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFileDownloaded(String localPath) {
		}

		@Override
		public void onHeadPhotoDownloaded(ImageView view, String localPath) {
			try {
				if (ImageUtils.isCached(user.getHeadImg(), localPath)) {
					user.setLocalHeadImg(localPath);
					view.setTag(localPath);
					photoLoader.loadImage(view, "", localPath, bitmapCallback);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onVoiceDownloaded(String localPath) {
		}

		@Override
		public void onVideoThumbnailDownloaded(String localPath, ImageView view) {
		}
	};

	ImageLoader.LoadCallback bitmapCallback = new ImageLoader.LoadCallback() {
		@Override
		public void onImageLoaded(ImageView view, Bitmap bitmap, Object... params) {
			// Draws only when the first extra value matches the view's current tag; null inputs or
			// a stale tag are ignored.
			if (view == null || bitmap == null)
				return;
			String tag = (String) params[0];
			if (tag == null) {
				return;
			}
			if (!tag.equals((String) view.getTag()))
				return;
			view.setImageBitmap(bitmap);
		}
	};

}
