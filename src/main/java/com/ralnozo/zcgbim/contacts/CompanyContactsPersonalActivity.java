/*
 * Displays one company contact's details, lets the user dial their numbers, and either sends a
 * friend request or opens a chat once they are a friend. The contact arrives through the static
 * selectedContact set by the list screen. Without it the activity closes at once, and onDestroy
 * clears it. The photo comes from a cached local path or else a download whose saved path is then
 * decoded by ImageLoader; the view tag makes sure a bitmap is only shown if it matches the path. A
 * global layout listener sizes the watermark to the laid-out content once.
 */
package com.ralnozo.zcgbim.contacts;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.bll.watermark.WaterMarkLinearLayout;
import com.ralnozo.zcgbim.contacts.model.ContactInfo;
import com.ralnozo.zcgbim.customserver.CustomServiceListDetail;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.friend.FriendCache;
import com.ralnozo.zcgbim.push.PushService;
import com.ralnozo.zcgbim.utils.ImageLoadListener;
import com.ralnozo.zcgbim.utils.ImageUtils;

import org.json.JSONObject;

public class CompanyContactsPersonalActivity extends BaseActivity {

	private ImageView backButton;
	
	private TextView titleView;
	
	private ImageView headPhoto;
	
	private TextView companyNameView;
	
	private TextView personalNameView;
	
	private LinearLayout phoneLayout;
	
	private TextView phoneView;
	
	private TextView mailView;
	
	private TextView departmentView;
	
	private TextView positionView;
	
	private LinearLayout fixedPhoneLayout;
	
	private TextView fixedPhoneView;
	
	private TextView remarkView;
	
	private TextView addFriendView;
	
	/**
	 * Chooses between opening a chat and sending a friend request. It is set from FriendCache on
	 * load and set to true on the worker thread after a status-1 reply.
	 */
	private boolean isFriend = false;

	private ImageLoader photoLoader;

	WaterMarkLinearLayout watermarkLayout;
	RelativeLayout rootLayout;
	/**
	 * Handoff from the list screen; being static, it holds one contact at a time.
	 */
	public static ContactInfo selectedContact;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.company_contact_personal_info);
		// With no contact, finish runs and both initViews and loadData are skipped, because
		// loadData reads the contact's fields.
		if (selectedContact ==null){
			finish();
		}else {
			initViews();
			loadData();
		}
	}

	private void loadData() {
		photoLoader = new ImageLoader(this);
		titleView.setText(selectedContact.getNickName());
		companyNameView.setText(selectedContact.getCompany());
		if (!TextUtils.isEmpty(selectedContact.getLocalImgPath())) {
			// The tag records the expected path so photoCallback only applies a bitmap that still
			// matches it.
			headPhoto.setTag(selectedContact.getLocalImgPath());
			photoLoader.loadImage(headPhoto, "", selectedContact.getLocalImgPath(), photoCallback);
		} else {
			headPhoto.setImageResource(R.drawable.im_default_image);
			// The default image stays until the download finishes and imageCallback loads the
			// saved file.
			ImageUtils.downloadImage(headPhoto, selectedContact.getImgUrl(),imageCallback);
		}
		personalNameView.setText(selectedContact.getNickName());
		phoneView.setText(selectedContact.getPhone());
		mailView.setText(selectedContact.getMail());
		departmentView.setText(selectedContact.getDepartName());
		positionView.setText(selectedContact.getPosition());
		// Line breaks in the fixed-line number are removed for display only; the dial action uses
		// the raw value.
		fixedPhoneView.setText(selectedContact.getFixed().replace("\r\n", ""));
		remarkView.setText(selectedContact.getRemark());
		isFriend = FriendCache.hasFriend(""+selectedContact.getUserId());
		// The button reads "send message" for friends and "add colleague" otherwise.
		if(isFriend){
			addFriendView.setText("发消息");
		} else {
			addFriendView.setText("添加同事");
		}
	}

	private void initViews() {
		backButton = (ImageView)findViewById(R.id.left_bnt);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CompanyContactsPersonalActivity.this.finish();
			}
		});
		titleView = (TextView)findViewById(R.id.title_textview);
		headPhoto = (ImageView)findViewById(R.id.company_info_headphoto);
		companyNameView = (TextView)findViewById(R.id.company_info_name);
		personalNameView = (TextView)findViewById(R.id.company_personal_name);
		phoneView = (TextView)findViewById(R.id.company_personal_phone);
		mailView = (TextView)findViewById(R.id.company_personal_mail);
		departmentView = (TextView)findViewById(R.id.company_personal_department);
		positionView = (TextView)findViewById(R.id.company_personal_position);
		phoneLayout = (LinearLayout)findViewById(R.id.company_personal_phone_linearlayout);
		phoneLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+selectedContact.getPhone()));
				// NEW_TASK starts the dialer in its own task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		fixedPhoneLayout = (LinearLayout)findViewById(R.id.company_personal_fixed_linearlayout);
		fixedPhoneLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+selectedContact.getFixed()));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		fixedPhoneView = (TextView)findViewById(R.id.company_personal_fixed);
		remarkView = (TextView)findViewById(R.id.company_personal_remark);
		addFriendView = (TextView)findViewById(R.id.friend_info_add_textview);
		addFriendView.setOnClickListener(addFriendClickListener);

		watermarkLayout = (WaterMarkLinearLayout)findViewById(R.id.company_personal_info_watermark);
		rootLayout = (RelativeLayout)findViewById(R.id.relative_layout_1);
		// The root's height is only known after layout, so the watermark is sized on a global
		// layout pass.
		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}

	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			try {
				int contentHeight = rootLayout.getHeight();
				if(contentHeight>=0){
					watermarkLayout.setVisibility(View.VISIBLE);
					watermarkLayout.setHeight1(contentHeight);
					// Removing the listener after the first pass stops later layouts, including
					// the one caused by resizing the watermark, from rebuilding it again.
					rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private View.OnClickListener addFriendClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				// A friend goes straight to a one-to-one chat with this contact, and this screen
				// closes.
				if (isFriend) {
					Intent intent = new Intent(CompanyContactsPersonalActivity.this, CustomServiceListDetail.class);
					intent.putExtra("userid", selectedContact.getUserId());
					intent.putExtra("toNickName", selectedContact.getNickName());
					intent.putExtra("isGroupChat", false);
					startActivity(intent);
					CompanyContactsPersonalActivity.this.finish();
				} else {
					// Copied to a local so the worker thread keeps the contact even after
					// onDestroy clears the static field.
					final ContactInfo target = selectedContact;
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								String result = HttpHelper
										.getAppApi("Admin/ApplyFriend?userid=" + AccountManager.getCurrentAccount().getUserId()
												+ "&friendid=" + target.getUserId());
								if (!TextUtils.isEmpty(result)) {
									JSONObject json = new JSONObject(result);
									// The server's options text is shown as a toast whether or not
									// flag is true.
									String content = json.getString("options");
									showToastOnActivity(content);
									if (json.getBoolean("flag")) {
										// Any accepted request marks the friend cache for refresh.
										FriendCache.needsRefresh = true;
										int status = json.getInt("status");
										// Status 2 sends push command "0110" with the sender's
										// nickname; status 1 is handled below.
										if (status == 2) {
											PushService.sendCommand("0110", AccountManager.getCurrentAccount().getUserId(),
													"" + target.getUserId(), AccountManager.getCurrentAccount().getNickname(),
													"");
										} else if (status == 1) {// 如果申请好友成功
											// 1获取账号
											UserInfo user = PushService.fetchAccount("" + target.getUserId());
											if (user != null) {
												// 2加入好友列表
												FriendCache.getFriends().add(user);
												// 3更新按钮
												isFriend = true;
												// 4后台通讯
												PushService.sendCommand("0111",
														AccountManager.getCurrentAccount().getUserId(),
														"" + target.getUserId(), "", "");
												// The label changes on the UI thread because this
												// code runs on the worker thread.
												runOnUiThread(new Runnable() {

													@Override
													public void run() {
														addFriendView.setText("发消息");
													}
												});
											}
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								showToastOnActivity("添加同事失败，请稍后重试");
							}

						}
					}).start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onDestroy() {
		selectedContact = null;
		super.onDestroy();
	}
	
	private ImageLoadListener imageCallback = new ImageLoadListener() {

		@Override
		public void onHeadPhotoDownloaded(ImageView image, String tag) {
			
		}

		@Override
		public void onFileDownloaded(String tag) {
			
		}

		@Override
		public void onVoiceDownloaded(String tag) {
			
		}

		@Override
		public void onVideoThumbnailDownloaded(String tag, ImageView image) {
			
		}

		@Override
		public void onImageDownloaded(ImageView image, String path) {
			try {
				// The contact is the same object held in the list's contacts, so storing the path
				// lets later visits take the local-file branch of loadData and skip the download.
				selectedContact.setLocalImgPath(path);
				image.setTag(path);
				photoLoader.loadImage(image, "", path, photoCallback);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private ImageLoader.LoadCallback photoCallback = new ImageLoader.LoadCallback() {
		@Override
		public void onImageLoaded(ImageView imageView, Bitmap bitmap, Object... args) {
			if (imageView != null && bitmap != null) {
				// The first extra argument is read as the loaded path. If it differs from the
				// view's tag, the view now expects another image and the bitmap is dropped.
				String path = (String) args[0];
				if (path != null && path.equals((String) imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	};
}
