/*
 * Screen that shows the bitmap a_2.a returns for a small JSON text identifying the current user,
 * with the user's avatar in a second image view. onCreate binds the back button and both images
 * before building the JSON. The avatar follows the same flow as the personal tab: a cached local
 * image when it matches the account, otherwise a placeholder and a download. Either way the result
 * is only accepted if it still matches the view's tag.
 */
package com.ralnozo.zcgbim.personal;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.utils.ImageLoadListener;
import com.ralnozo.zcgbim.utils.ImageUtils;

import org.json.JSONObject;

public class PersonalQRCodeActivity extends BaseActivity {
	
	ImageView qrCodeImage;
	ImageView userAvatarImage;
	
	private ImageLoader imageLoader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.personal_qrcode_activity);
		
		imageLoader = new ImageLoader(PersonalQRCodeActivity.this);
		
		initViews();
		// Runs after initViews because it writes into qrCodeImage and, through refreshAvatar, into
		// userAvatarImage.
		generateQrCode();
	}
	
	private void initViews(){
		ImageView backButton = (ImageView)findViewById(R.id.left_bnt);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PersonalQRCodeActivity.this.finish();
			}
		});
		
		qrCodeImage = (ImageView)findViewById(R.id.personal_qrcode_image);
		userAvatarImage = (ImageView)findViewById(R.id.personal_qrcode_user_image);
	}
	
	/**
	 * 生成二维码用户信息
	 */
	private void generateQrCode(){
		try{
			// json格式字符串：{type:"",value:""}
			JSONObject json = new JSONObject();
			// The JSON text carries type "addfriend" and, as value, the current user's id.
			json.put("type", "addfriend");
			
			UserInfo userInfo = AccountManager.getCurrentAccount();
			// 如果是加好友类型，value值为userId
			json.put("value", userInfo.getUserId());
			
			Bitmap qrCode = com.karics.library.zxing.c.a_2.a(json.toString());
			qrCodeImage.setImageBitmap(qrCode);
			
			// 更新中央用户头像
			refreshAvatar();
		}catch(Throwable error){
			error.printStackTrace();
		}
	}
	
	private ImageLoadListener avatarLoadListener = new ImageLoadListener() {
		
		@Override
		public void onFileDownloaded(String imageURL) {
		}
		
		@Override
		public void onHeadPhotoDownloaded(ImageView imageView, String imageURL) {
		}
		
		@Override
		public void onVoiceDownloaded(String imageURL) {
		}
		
		@Override
		public void onImageDownloaded(ImageView imageView, String imageURL) {
			// Unlike the personal tab, this listener only tags and loads the downloaded path. It
			// does not store that path in the account.
			try{
				imageView.setTag(imageURL);

				// 加载压缩后图片
				imageLoader.loadImage(imageView, 
						"", 
						imageURL, 
						imageLoadCallback);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		@Override
		public void onVideoThumbnailDownloaded(String imageURL, ImageView mageView) {
		}
	};
	
	private ImageLoader.LoadCallback imageLoadCallback = new ImageLoader.LoadCallback() {
		
		@Override
		public void onImageLoaded(ImageView imageView, Bitmap bitmap, Object... data) {
			// A bitmap whose path in data[0] no longer matches the view's tag is dropped, so an
			// older, slower load cannot replace a newer one.
			if(imageView != null && bitmap != null){
				String url = (String)data[0];
				if(url != null && url.equals((String)imageView.getTag()))
					imageView.setImageBitmap(bitmap);
			}
		}
	};
	
	/**
	 * 刷新二维码中央的用户头像
	 */
	public void refreshAvatar(){
		// Public, so it can be called again to redisplay the avatar. It rereads the current
		// account on each call.
		try{
			UserInfo userInfo = AccountManager.getCurrentAccount();
			if(!TextUtils.isEmpty(userInfo.getLocalHeadImg()) &&
					ImageUtils.isCached(userInfo.getHeadImg(), userInfo.getLocalHeadImg())){
				// 头像URL不为空, 且缓存头像URL与当前账号头像URL相等
				userAvatarImage.setTag(userInfo.getLocalHeadImg());

				// 加载压缩过的本地图片
				imageLoader.loadImage(userAvatarImage, 
						"", 
						userInfo.getLocalHeadImg(), 
						imageLoadCallback);
			} else {
				userAvatarImage.setImageResource(R.drawable.touxiang);
				
				// 根据用户头像URL从后台下载并压缩用户头像
				ImageUtils.downloadImage(userAvatarImage, 
						userInfo.getHeadImg(), 
						avatarLoadListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
