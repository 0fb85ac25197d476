/*
 * Builds the personal tab. The constructor inflates the layout into rootView, reads the current
 * account, creates an image loader, and wires each row to open its screen, run an update check or
 * send a share intent. rootView is not attached to any parent here, so whoever uses this class
 * must place it. refresh() rereads the account and fills in the nickname, signature and avatar. It
 * loads a cached local image when it still matches the account's avatar URL and downloads it
 * otherwise, and both paths end in imageLoadCallback's tag check.
 */
package com.ralnozo.zcgbim.personal;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.support.AppUpdater;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.group.assistant.GroupAssistantListActivity;
import com.ralnozo.zcgbim.personal.clouddisk.CloudDiskActivity;
import com.ralnozo.zcgbim.personal.collection.CollectionActivity;
import com.ralnozo.zcgbim.utils.ImageLoadListener;
import com.ralnozo.zcgbim.utils.ImageUtils;
import com.ralnozo.zcgbim.webView.WebViewActivity;

public class PersonalMainView extends View{
	
	/**
	 * Public so the owner can attach it. Every view lookup below goes through rootView, not
	 * through this View.
	 */
	public View rootView;
	private Context context;
	
	private RelativeLayout assistantLayout;
	private RelativeLayout infoLayout;
	private ImageView headPhoto;
	private TextView nicknameView;
	private TextView signatureView;
	private RelativeLayout wordLayout;
	private RelativeLayout collectionLayout;
	private RelativeLayout cloudDiskLayout;
	private RelativeLayout settingLayout;
	private RelativeLayout updateLayout;
	private RelativeLayout aboutLayout;
	private RelativeLayout shareLayout;
	private RelativeLayout introduceLayout;
	
	/**
	 * Snapshot of the account, replaced on every refresh() call. The download listener writes the
	 * new local avatar path into it.
	 */
	private UserInfo accountInfo;
	private ImageLoader imageLoader;
	
	public PersonalMainView(Context context) {
		super(context);
		this.context=context;
		
		// With a null parent, the root view's layout params from the XML are not applied until the
		// owner adds rootView somewhere.
		rootView=LayoutInflater.from(context).inflate(R.layout.personal_main_layout, null);
		
		accountInfo = AccountManager.getCurrentAccount();
		imageLoader = new ImageLoader(context);
		
		initViews();
	}
	
	private void initViews(){
		// 群助手
		assistantLayout = (RelativeLayout)rootView.findViewById(R.id.personal_main_assistant_relativeLayout);
		assistantLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, GroupAssistantListActivity.class);
				context.startActivity(intent);
			}
		});
		
		// 用户个人信息
		infoLayout = (RelativeLayout)rootView.findViewById(R.id.personal_main_info_relativeLayout);
		infoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, PersonalInformationSetting.class);
				context.startActivity(intent);
			}
		});
		
		headPhoto = (ImageView)rootView.findViewById(R.id.personal_main_headphoto);
		nicknameView = (TextView)rootView.findViewById(R.id.personal_main_nickname);
		signatureView = (TextView)rootView.findViewById(R.id.personal_main_signature);
		
		// 我的文档
		wordLayout = (RelativeLayout)rootView.findViewById(R.id.personal_main_word_relativeLayout);
		
		// 我的收藏
		collectionLayout = (RelativeLayout)rootView.findViewById(R.id.personal_main_collection_relativeLayout);
		collectionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, CollectionActivity.class);
				context.startActivity(intent);
			}
		});
		
		// 我的网盘
		cloudDiskLayout = (RelativeLayout)rootView.findViewById(R.id.personal_main_cloud_disk_relativeLayout);
		cloudDiskLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, CloudDiskActivity.class);
				context.startActivity(intent);
			}
		});
		
		// 设置
		settingLayout = (RelativeLayout)rootView.findViewById(R.id.personal_main_setting_relativeLayout);
		settingLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, PersonalMainSetting.class);
				context.startActivity(intent);
			}
		});
		
		// 检查更新
		updateLayout = (RelativeLayout)rootView.findViewById(R.id.personal_main_update_relativeLayout);
		updateLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new updater is built on every tap.
				AppUpdater updater = new AppUpdater(context);
				updater.checkUpdateShowLatest();
			}
		});
		
		// 关于系统
		aboutLayout = (RelativeLayout)rootView.findViewById(R.id.personal_main_about_relativeLayout);
		aboutLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, WebViewActivity.class);
				intent.putExtra("title", "关于系统");
				// The page address is the zcgbim.server system property followed by the
				// about_us_url string. When the property is unset, a built-in default base is used
				// instead.
				intent.putExtra("url", System.getProperty("zcgbim.server", "http://backend.example/") + context.getResources().getString(R.string.about_us_url));
				context.startActivity(intent);
			}
		});
		
		// 分享
		shareLayout = (RelativeLayout)rootView.findViewById(R.id.personal_main_share_relativeLayout);
		shareLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The share text is the fixed description plus the download_url string. It is sent
				// as plain text through ACTION_SEND, so the system picks an app that accepts text.
				String content = "\"驻乡村干部\"由示范主管单位建设，示范信息企业承建的一款驻村过程管控沟通协同办公平台。 \n\"驻乡村干部\"下载安装地址:\n"+ context.getResources().getString(R.string.download_url);
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_TEXT, content);
				intent.setType("text/plain");
				context.startActivity(intent);
			}
		});
		
		// 使用手册
		introduceLayout = (RelativeLayout)rootView.findViewById(R.id.personal_main_introduce_relativeLayout);
		introduceLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, WebViewActivity.class);
				intent.putExtra("title", "使用手册");
				// Same base lookup as the about page, with the introduce_url string appended
				// instead.
				intent.putExtra("url", System.getProperty("zcgbim.server", "http://backend.example/") + getResources().getString(R.string.introduce_url));
				context.startActivity(intent);
			}
		});
	}
	
	/**
	 * 刷新用户头像、签名和昵称
	 */
	public void refresh(){
		try{
			// The account is reread on each call, so changes made to the current account since the
			// last refresh show up here.
			accountInfo = AccountManager.getCurrentAccount();
			
			// 设置用户头像
			if(!TextUtils.isEmpty(accountInfo.getLocalHeadImg()) &&
					ImageUtils.isCached(accountInfo.getHeadImg(), accountInfo.getLocalHeadImg())){
				// 头像URL不为空, 且缓存头像URL与当前账号头像URL相等
				headPhoto.setTag(accountInfo.getLocalHeadImg());

				// 加载压缩过的本地图片
				imageLoader.loadImage(headPhoto, 
						"", 
						accountInfo.getLocalHeadImg(), 
						imageLoadCallback);
			} else {
				// The placeholder stays until the download and load callbacks replace it.
				headPhoto.setImageResource(R.drawable.touxiang);
				
				// 根据用户头像URL从后台下载并压缩用户头像
				ImageUtils.downloadImage(headPhoto, 
						accountInfo.getHeadImg(), 
						avatarLoadListener);
			}
			// 设置签名
			if(TextUtils.isEmpty(accountInfo.getSignature()))
				signatureView.setText("编辑签名");
			else
				signatureView.setText(accountInfo.getSignature());
			// 设置昵称
			if(TextUtils.isEmpty(accountInfo.getNickname()))
				nicknameView.setText("名称");
			else
				nicknameView.setText(accountInfo.getNickname());

		}catch(Exception e){
			e.printStackTrace();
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
			try{
				// The downloaded path is stored in the account snapshot and set as the view's tag
				// before loading. That way the later load result passes the tag check in
				// imageLoadCallback.
				accountInfo.setLocalHeadImg(imageURL);
				imageView.setTag(imageURL);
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
			// The code treats data[0] as the path the load was started with. If the view was
			// retagged meanwhile, for example path A is still loading while the tag has become B,
			// the bitmap for A is dropped.
			if(imageView != null && bitmap != null){
				String url = (String)data[0];
				if(url != null && url.equals((String)imageView.getTag()))
					imageView.setImageBitmap(bitmap);
			}
		}
	};

}
