/*
 * Fills one member row with the nickname and head image. bind shows a stored local image when
 * ImageUtils says it matches the head image URL; otherwise it shows the default avatar and starts
 * a download. The download callbacks save the local path on the member and load it through
 * ImageLoader. The image view's tag holds the expected path, and bitmapCallback sets only a bitmap
 * whose path still matches that tag.
 */
package com.ralnozo.zcgbim.customserver.unreadcount;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.utils.ImageLoadListener;
import com.ralnozo.zcgbim.utils.ImageUtils;

public class UnreadMemberViewHolder {
	private Context context;
	private TextView nameView;
	private ImageView avatarView;
	private ImageLoader photoLoader;
	
	public UnreadMemberViewHolder(Context context,View view,ImageLoader photoLoader) {
		this.context=context;
		this.photoLoader = photoLoader;
		bindViews(view);
	}
	
	private void bindViews(View view){
		this.nameView=(TextView)view.findViewById(R.id.name);
		this.avatarView=(ImageView)view.findViewById(R.id.headphoto);
	}
	
	private UserInfo member;
	/**
	 * Runs on every getView, so member is replaced when a row is recycled and the callbacks check
	 * against the newest member.
	 */
	public void bind(UserInfo member) {
		try {
			this.member=member;
			nameView.setText(member.getNickname());
			// Show the local copy when it belongs to the current head image URL, otherwise download it.
			if(!TextUtils.isEmpty(member.getLocalHeadImg())&&ImageUtils.isCached(member.getHeadImg(), member.getLocalHeadImg())){
				// The tag is set before loading so bitmapCallback accepts this bitmap.
				avatarView.setTag(member.getLocalHeadImg());
				photoLoader.loadImage(avatarView, "", member.getLocalHeadImg(), bitmapCallback);
			}else{
				// Clearing the tag makes bitmapCallback drop any late bitmap meant for the row's
				// previous member.
				avatarView.setTag(null);
				avatarView.setImageResource(R.drawable.touxiang);
				if(!TextUtils.isEmpty(member.getHeadImg())){
					ImageUtils.downloadImage(avatarView, member.getHeadImg(), photoCallback);
				}				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public ImageLoadListener photoCallback = new ImageLoadListener() {
    	public void onVoiceDownloaded(String info) {
    	}
    	public void onFileDownloaded(String info) {	
    	}
    	public void onVideoThumbnailDownloaded(String url, ImageView view) {
    	}
    	public void onImageDownloaded(final ImageView imageView, String path) {
    		try {
    			// A finished download is used only if ImageUtils matches its path to the current
    			// member's URL; storing it on the member lets the next bind skip downloading.
    			if (ImageUtils.isCached(member.getHeadImg(), path)) {
    				member.setLocalHeadImg(path);
    				imageView.setTag(path);
    				photoLoader.loadImage(imageView, "", path, bitmapCallback);
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	// Handled the same way as onImageDownloaded, since either callback may deliver the head
    	// image.
    	public void onHeadPhotoDownloaded(final ImageView imageView, String path) {
    		try {
    			if (ImageUtils.isCached(member.getHeadImg(), path)) {
    				member.setLocalHeadImg(path);
    				imageView.setTag(path);
    				photoLoader.loadImage(imageView, "", path, bitmapCallback);
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    };
    
    ImageLoader.LoadCallback bitmapCallback = new ImageLoader.LoadCallback() {
    	public void onImageLoaded(ImageView imageView, Bitmap bitmap, Object... args) {
    		if (imageView == null || bitmap == null) {
    			return;
    		}
    		// The first extra argument is read as the file path that was loaded.
    		String path = (String) args[0];
    		// Skip bitmaps for views that were recycled for another member meanwhile.
    		if (path == null || !path.equals((String) imageView.getTag())) {
    			return;
    		}
    		imageView.setImageBitmap(bitmap);
    	}
    };
}
