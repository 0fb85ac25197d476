/*
 * Settings screen with three switches, cache cleanup, chat history deletion, back and logout.
 * onCreate loads the saved switch values, binds the views and paints the switches, then asks the
 * server for the verification flag on a background thread. The sound and notification switches
 * flip and save locally at once. The verification switch changes only after the server confirms,
 * and once that has happened the server check result is ignored. Every HTTP call runs on its own
 * thread, and each change to the verification fields is posted back to the UI thread before
 * refreshSwitches repaints.
 */
package com.ralnozo.zcgbim.personal;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.customserver.ChatSession;
import com.ralnozo.zcgbim.customserver.ChatSessionManager;
import com.ralnozo.zcgbim.customserver.PasswordVerifyDialog;
import com.ralnozo.zcgbim.database.MessageStore;
import com.ralnozo.zcgbim.group.assistant.GroupAssistantStorage;
import com.ralnozo.zcgbim.utils.ActivityCollector;
import com.ralnozo.zcgbim.utils.FileSizeUtil;
import com.ralnozo.zcgbim.utils.FileUtils;
import com.ralnozo.zcgbim.utils.NoticeSettings;
import com.ralnozo.zcgbim.utils.VerificationSettings;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class PersonalMainSetting extends BaseActivity{

    private ImageView backButton;
    private TextView exitView;
    private TextView clearCacheView;
    private TextView deleteChatRecordView;
    private RelativeLayout voiceLayout;
    private ImageView voiceImage;
    private RelativeLayout noticeLayout;
    private ImageView noticeImage;
    private RelativeLayout verificationLayout;
    private ImageView verificationImage;
    private boolean voiceEnabled = true;
    private boolean noticeEnabled = true;
    /**
     * Starts false but is overwritten in onCreate from the locally saved value, and possibly again
     * by the server check.
     */
    private boolean verificationEnabled = false;
    /**
     * Set once a user toggle has been confirmed by the server. From then on a late server check
     * result is dropped, so it cannot overwrite the newer choice.
     */
    private boolean verificationToggled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.personal_main_setting);
		
		// Loaded before refreshSwitches below, which paints each image from these fields.
		voiceEnabled = ActivityCollector.getVoiceSetting(PersonalMainSetting.this);
		noticeEnabled = NoticeSettings.isSoundEnabled(PersonalMainSetting.this);
		verificationEnabled = VerificationSettings.isEnabled(PersonalMainSetting.this);
		
		// Must run before refreshSwitches, which dereferences the image views that initViews looks
		// up.
		initViews();
		
		refreshSwitches();
		checkVerificationState();
	}
	
	/**
     * 刷新语音、通知和验证的开关状态
     */
    private void refreshSwitches(){
    	// All three switches share the same on/off drawables. If an image view is still null, the
    	// exception is caught and the switches after it are left unpainted.
    	try{
    		if(voiceEnabled){
    			voiceImage.setBackgroundResource(R.drawable.personal_main_setting_voice_image_on);
    		}else{
    			voiceImage.setBackgroundResource(R.drawable.personal_main_setting_voice_image_off);
    		}
    		
    		if(noticeEnabled){
    			noticeImage.setBackgroundResource(R.drawable.personal_main_setting_voice_image_on);
    		}else{
    			noticeImage.setBackgroundResource(R.drawable.personal_main_setting_voice_image_off);
    		}
    		
    		if(verificationEnabled){
    			verificationImage.setBackgroundResource(R.drawable.personal_main_setting_voice_image_on);
    		}else{
    			verificationImage.setBackgroundResource(R.drawable.personal_main_setting_voice_image_off);
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * 从服务端获取并刷新验证开关状态
     */
    private void checkVerificationState(){
    	new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The current account is read on the worker thread. Any exception here or in
					// the request is only printed, and the switch keeps its locally loaded value.
					String url = "Admin/GetUserIsPass?userid=" + 
							AccountManager.getCurrentAccount().getUserId();
					
					final String jsonData = HttpHelper.getAppApi(url);
					// An empty or null reply is ignored. The reply is compared as plain text, not
					// parsed as JSON.
					if(!TextUtils.isEmpty(jsonData)){
						
						PersonalMainSetting.this.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// This check and the toggle confirmation both run on the UI
								// thread, so they never interleave. If the user's confirmed change
								// landed first, this server result is stale and is dropped.
								if(verificationToggled){
									return;
								}
								// Only an exact "1" or "0" changes the flag. Any other non-empty
								// reply leaves the flag as it is, but the switches are still
								// repainted and the value is saved.
								if("1".equals(jsonData)){
									verificationEnabled = true;
								}else if("0".equals(jsonData)){
									verificationEnabled = false;
								}
								refreshSwitches();
								
								// 刷新本地验证开关设置
								VerificationSettings.save(verificationEnabled, PersonalMainSetting.this);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
    }
    
    private void initViews(){
		// 消息验证
    	verificationLayout = (RelativeLayout) findViewById(R.id.personal_main_setting_verification);
		verificationLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The target is the opposite of the state at tap time, captured before the
					// thread starts. The request and the later confirmation therefore use the same
					// value even if the field changes meanwhile. For example, if the switch is
					// off, the tap sends stu=1 and, on success, sets the switch on.
					final boolean target = !verificationEnabled;
					// 更新用户验证状态
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								String stu = target ? "1" : "0";
								
								String url = "Admin/SetUserOnlineState?userid=" + 
										AccountManager.getCurrentAccount().getUserId() + "&stu=" + stu;
								
								String jsonData = HttpHelper.getAppApi(url);
								if(!TextUtils.isEmpty(jsonData)){
									// org.json getString and getBoolean throw when msg or flag is
									// missing. That lands in the catch below and leaves the switch
									// unchanged.
									JSONObject json = new JSONObject(jsonData);
									String msg = json.getString("msg");
									if(!TextUtils.isEmpty(msg)){
										showToastOnActivity(msg);
									}
									
									// The server message is shown whatever the outcome. Only flag
									// true updates the local state, the saved setting and the
									// image.
									boolean isSuccessful = json.getBoolean("flag");
									if(isSuccessful){
										PersonalMainSetting.this.runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												verificationToggled = true;
												verificationEnabled = target;
												refreshSwitches();
												
												// 刷新本地验证开关设置
												VerificationSettings.save(verificationEnabled, PersonalMainSetting.this);
											}
										});
									}else{
										// 操作失败, 保持开关状态不变
									}
								}else{
									// 请求失败, 保持开关状态不变
								}
							}catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		verificationImage = (ImageView) findViewById(R.id.personal_main_setting_verification_image);
		
		// 清理缓存
		clearCacheView = (TextView) findViewById(R.id.personal_main_clear_cache);
		clearCacheView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clearCache();
			}
		});
		
		// 删除聊天记录
		deleteChatRecordView = (TextView) findViewById(R.id.personal_main_delete_chat_record);
		deleteChatRecordView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// Deletion is gated by the password dialog. onVerified runs only after the
					// dialog accepts, and onRejected does nothing.
					PasswordVerifyDialog dialog = new PasswordVerifyDialog(PersonalMainSetting.this, 
							new PasswordVerifyDialog.PasswordVerifyCallback() {
						
						@Override
						public void onVerified() {
							try {
								new Thread(new Runnable() {
									
									@Override
									public void run() {
										try {
											String url = "Chat/DoActionChangeUserChatDate?uid=" + 
										AccountManager.getCurrentAccount().getUserId();
											
											// 提交到服务端删除聊天记录
											String jsonData = HttpHelper.getAppApi(url);
											// Local data is removed only when the server reports
											// flag true. On any other reply or on an exception,
											// the local history is kept.
											if(!TextUtils.isEmpty(jsonData)){
												JSONObject json = new JSONObject(jsonData);
												String msg = json.getString("msg");
												if(!TextUtils.isEmpty(msg)){
													showToastOnActivity(msg);
												}
												
												boolean isSuccessful = json.getBoolean("flag");
												if(isSuccessful){
													// 本地删除聊天记录
													MessageStore store = new MessageStore(PersonalMainSetting.this);
													store.deleteSession("");
													// 本地清空会话列表
													List<ChatSession> sessions = ChatSessionManager.getSessions();
													sessions.clear();
													ChatSessionManager.setSessions(sessions);
													// 清空助手消息列表
													GroupAssistantStorage.getItems().clear();
													GroupAssistantStorage.saveItems(PersonalMainSetting.this);
												}
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}).start();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						@Override
						public void onRejected() {
						}
					});
					dialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
    	
		// 新消息通知
		noticeLayout = (RelativeLayout) findViewById(R.id.personal_main_setting_notice);
		noticeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Notification and sound need no server round trip. The field flips, the image
					// repaints, and the new value is saved immediately.
					noticeEnabled = !noticeEnabled;
					refreshSwitches();
					// 刷新消息通知设置
					NoticeSettings.save(noticeEnabled, PersonalMainSetting.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		noticeImage = (ImageView) findViewById(R.id.personal_main_setting_notice_image);
		
		// 新消息声音
		voiceLayout = (RelativeLayout) findViewById(R.id.personal_main_setting_voice);
		voiceLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					voiceEnabled = !voiceEnabled;
					refreshSwitches();
					// 刷新消息声音设置
					ActivityCollector.saveVoiceSetting(voiceEnabled, PersonalMainSetting.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		voiceImage = (ImageView) findViewById(R.id.personal_main_setting_voice_image);
		
		// 返回
		backButton = (ImageView) findViewById(R.id.left_bnt);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PersonalMainSetting.this.finish();
			}
		});
		
		// 退出
		exitView = (TextView) findViewById(R.id.personal_main_setting_exit);
		exitView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					// 从服务器取消推送 token
					unbindPushToken(AccountManager.getCurrentAccount().getUserId());

					// 清空所有资料
					BaseActivity.clearAllData(PersonalMainSetting.this);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
    }
    
    /**
     * Fire-and-forget: both requests run on one new thread in order. Their replies are not used,
     * and failures are only printed.
     */
    private void unbindPushToken(final String userId){
    	new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String url = "Home/DoEditToken?userid=" + userId;
					// 无需处理返回消息
					HttpHelper.getAppApi(url);
					
					HttpHelper.postPhoneModel("", Build.MANUFACTURER);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
    }
    
    /**
     * Sizes the cache folder first, so the toast can report how much was freed. A size of 0 skips
     * the deletion and shows a no-cache message instead.
     */
    private void clearCache(){
    	try{
    		String cacheFolder = FileUtils.cachePath;
    		
    		long size = FileUtils.getFolderSize(new File(cacheFolder));
    		if(size == 0){
    			showToastOnActivity("暂无缓存!");
    		}else{
    			// Runs on the calling UI thread, so a large cache folder blocks the screen until
    			// the deletion returns.
    			FileUtils.deleteFolder(cacheFolder, true);
    			
    			showToastOnActivity("成功清理" + FileSizeUtil.formatSize(size) + "缓存!");
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
}
