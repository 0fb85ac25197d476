package com.ralnozo.zcgbim.customserver;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.support.AutoLinkTextView;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.customserver.photo.GalleryActivity;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.customserver.forward.ForwardMessageActivity;
import com.ralnozo.zcgbim.customserver.location.ShowLocation;
import com.ralnozo.zcgbim.customserver.unreadcount.ChatUnreadMemberListActivity;
import com.ralnozo.zcgbim.database.MessageStore;
import com.ralnozo.zcgbim.friend.FriendCache;
import com.ralnozo.zcgbim.friend.FriendPersinalInformation;
import com.ralnozo.zcgbim.group.holder.GroupInfo;
import com.ralnozo.zcgbim.personal.PersonalInformationSetting;
import com.ralnozo.zcgbim.push.PushService;
import com.ralnozo.zcgbim.schedule.activity.ScheduleMainActivity;
import com.ralnozo.zcgbim.utils.ActivityCollector;
import com.ralnozo.zcgbim.utils.EmojiParser;
import com.ralnozo.zcgbim.utils.FileOpener;
import com.ralnozo.zcgbim.utils.FileSizeUtil;
import com.ralnozo.zcgbim.utils.FileUtils;
import com.ralnozo.zcgbim.utils.ImageLoadListener;
import com.ralnozo.zcgbim.utils.ImageUtils;
import com.ralnozo.zcgbim.utils.TimeFormatter;
import com.ralnozo.zcgbim.util.dialog.ConfirmDialog;
import com.ralnozo.zcgbim.voice.VoiceFileLoader;
import com.ralnozo.zcgbim.work.workexperience.WorkExperienceDetailActivity;
import com.ralnozo.app.work.worklog.WorkLogDetailActivity;
import com.ralnozo.zcgbim.work.workplan.WorkPlanDetailActivity;
import com.ralnozo.zcgbim.work.worknew.WorkNewInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class ChatMessageViewHolder {

	private TextView messageRemindView; // 提示消息
	private TextView timeRemindView; // 时间提示

	private Animation rotateAnimation;

	private AnimationDrawable leftVoiceDrawable = null;
	private AnimationDrawable rightVoiceDrawable = null;

	// ---------------------------- 左侧消息 ----------------------------
	private RelativeLayout leftLayout;
	private AutoLinkTextView leftContent; // 消息内容
	private ImageView leftHeadPhoto; // 头像

	private ImageView leftImage; // 图片消息内容
	private TextView leftNickname; // 好友名称

	private ImageView leftDownloadType; // 下载图标
	private ImageView leftDownloadTypeVoice; // 下载图标
	
	private TextView leftForwardTextView;

	private RelativeLayout leftVoiceLayout; // 语音主布局
	private TextView leftContentChanged;
	private ImageView leftVoiceAnim; // 语音按钮
	private TextView leftVoiceTime; // 语音时长

	private RelativeLayout leftFileLayout; // 文件主布局
	private TextView leftFileFormat; // 文件格式
	private TextView leftFileName; // 文件名称
	private TextView leftFileSize; // 文件大小

	private RelativeLayout leftVideoLayout; // 视频消息主布局
	private ImageView leftPlayButton; // 视频消息中的播放按钮

	private RelativeLayout leftLocationLayout; // 位置主布局
	private ImageView leftLocationImage; // 位置图片
	private TextView leftLocationName; // 位置名称
	private TextView leftLocationAddress; // 位置地址

	private RelativeLayout leftWebShareLayout; // 网页分享主布局
	private ImageView leftWebShareImage; // 网页分享图片
	private TextView leftWebShareName; // 网页分享名称

	// ---------------------------- 右侧消息 ----------------------------
	private RelativeLayout rightLayout;
	private AutoLinkTextView rightContent; // 消息内容
	private ImageView rightHeadPhoto; // 用户头像

	private ImageView rightImage; // 发送的图片
	private ImageView rightSendType; // 发送图标
	private TextView rightUnreadCount; // 群消息已读、未读

	private TextView rightForwardTextView; 

	private RelativeLayout rightVoiceLayout; // 语音主布局
	private TextView rightContentChanged;
	private TextView rightUnreadCountVoice; // 群消息已读、未读 语音
	private ImageView rightVoiceAnim; // 语音按钮
	private TextView rightVoiceTime; // 语音时长

	private RelativeLayout rightFileLayout; // 文件主布局
	private TextView rightFileFormat; // 文件格式
	private TextView rightFileName; // 文件名称
	private TextView rightFileSize; // 文件大小

	private RelativeLayout rightVideoLayout; // 视频消息主布局
	private ImageView rightPlayButton; // 右侧视频消息中的播放按钮

	private TextView rightNoFriendContent; // 非好友关系提示

	private RelativeLayout rightLocationLayout; // 位置主布局
	private ImageView rightLocationImage; // 位置图片
	private TextView rightLocationName; // 位置名称
	private TextView rightLocationAddress; // 位置地址

	private RelativeLayout rightWebShareLayout; // 网页分享主布局
	private ImageView rightWebShareImage; // 网页分享图片
	private TextView rightWebShareName; // 网页分享名称

	private Context context;
	private int position;
	private int friendId;
	private boolean isGroupChat;
	private GroupInfo groupInfo;

	private CustomServiceMessage message;
	private CustomServiceDetailAdapter adapter;
	private ImageLoader imageLoader;
	private MediaPlayer mediaPlayer;

	public ChatMessageViewHolder(Context context, View itemView, CustomServiceDetailAdapter adapter) {
		this.adapter = adapter;
		this.mediaPlayer = adapter.mediaPlayer;
		this.context = context;
		this.imageLoader = adapter.imageLoader;
		this.friendId = adapter.detail.friendId;
		this.isGroupChat = adapter.detail.isGroupChat;
		this.groupInfo = adapter.detail.groupInfo;

		bindViews(itemView);
	}

	private void bindViews(View itemView) {
		messageRemindView = (TextView) itemView.findViewById(R.id.custom_service_item_message_remind);
		timeRemindView = (TextView) itemView.findViewById(R.id.custom_service_item_time_remind);

		rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.right_rotate);

		leftVoiceDrawable = (AnimationDrawable) context.getResources().getDrawable(R.drawable.left_voice_gif);
		leftLayout = (RelativeLayout) itemView.findViewById(R.id.custom_service_item_left_layout);

		leftContent = (AutoLinkTextView) itemView.findViewById(R.id.custom_service_item_left_content);
		leftContent.setOnLongClickListener(messageMenuListener);

		leftHeadPhoto = (ImageView) itemView.findViewById(R.id.custom_service_item_left_headphoto);
		leftHeadPhoto.setOnClickListener(viewSenderInfoListener);
		leftHeadPhoto.setOnLongClickListener(mentionSenderListener);

		leftImage = (ImageView) itemView.findViewById(R.id.custom_service_item_left_image);
		leftImage.setOnLongClickListener(messageMenuListener);
		leftImage.setOnClickListener(previewImageListener);

		leftNickname = (TextView) itemView.findViewById(R.id.custom_service_item_left_nickname);
		leftDownloadType = (ImageView) itemView.findViewById(R.id.custom_service_item_left_download_type);
		leftDownloadTypeVoice = (ImageView) itemView.findViewById(R.id.custom_service_item_left_download_type_voice);
		
		leftForwardTextView = (TextView) itemView.findViewById(R.id.custom_service_item_left_forward_textview);
		
		leftVoiceLayout = (RelativeLayout) itemView.findViewById(R.id.custom_service_item_left_voice_relativeLayout);
		leftContentChanged = (TextView) itemView.findViewById(R.id.tv_custom_service_item_left_content_changed);
		leftVoiceAnim = (ImageView) itemView.findViewById(R.id.custom_service_item_left_voice_anim);
		leftVoiceTime = (TextView) itemView.findViewById(R.id.custom_service_item_left_voice_time);
		leftVoiceLayout.setOnClickListener(toggleVoiceListener);
		leftVoiceLayout.setOnLongClickListener(messageMenuListener);

		leftFileLayout = (RelativeLayout) itemView.findViewById(R.id.custom_service_item_left_file_relativeLayout);
		leftFileFormat = (TextView) itemView.findViewById(R.id.custom_service_item_left_file_format);
		leftFileName = (TextView) itemView.findViewById(R.id.custom_service_item_left_file_name);
		leftFileSize = (TextView) itemView.findViewById(R.id.custom_service_item_left_file_size);
		leftFileLayout.setOnClickListener(openFileListener);
		leftFileLayout.setOnLongClickListener(messageMenuListener);

		leftVideoLayout = (RelativeLayout) itemView.findViewById(R.id.custom_service_item_left_video_relativelayout);
		leftPlayButton = (ImageView) itemView.findViewById(R.id.left_play_btn);
		leftPlayButton.setOnClickListener(playVideoListener);
		leftPlayButton.setOnLongClickListener(messageMenuListener);

		leftLocationLayout = (RelativeLayout) itemView.findViewById(R.id.custom_service_item_left_location_relativelayout);
		leftLocationLayout.setOnClickListener(showLocationListener);
		leftLocationLayout.setOnLongClickListener(messageMenuListener);
		leftLocationImage = (ImageView) itemView.findViewById(R.id.custom_service_item_left_location_image);
		leftLocationName = (TextView) itemView.findViewById(R.id.custom_service_item_left_location_name);
		leftLocationAddress = (TextView) itemView.findViewById(R.id.custom_service_item_left_location_address);

		leftWebShareLayout = (RelativeLayout) itemView.findViewById(R.id.custom_service_item_left_web_share_relativeLayout);
		leftWebShareLayout.setOnClickListener(openLinkListener);
		leftWebShareLayout.setOnLongClickListener(messageMenuListener);
		leftWebShareImage = (ImageView) itemView.findViewById(R.id.custom_service_item_left_web_share_image);
		leftWebShareName = (TextView) itemView.findViewById(R.id.custom_service_item_left_web_share_name);

		rightVoiceDrawable = (AnimationDrawable) context.getResources().getDrawable(R.drawable.right_voice_gif);
		rightLayout = (RelativeLayout) itemView.findViewById(R.id.custom_service_item_right_layout);

		rightContent = (AutoLinkTextView) itemView.findViewById(R.id.custom_service_item_right_content);
		rightContent.setOnLongClickListener(messageMenuListener);

		rightHeadPhoto = (ImageView) itemView.findViewById(R.id.custom_service_item_right_headphoto);
		rightHeadPhoto.setOnClickListener(openProfileSettingListener);

		rightImage = (ImageView) itemView.findViewById(R.id.custom_service_item_right_image);
		rightImage.setOnClickListener(previewImageListener);
		rightImage.setOnLongClickListener(messageMenuListener);

		rightSendType = (ImageView) itemView.findViewById(R.id.custom_service_item_right_send_type);
		rightUnreadCount = (TextView) itemView.findViewById(R.id.custom_service_item_right_unread_count);
		
		rightForwardTextView = (TextView) itemView.findViewById(R.id.custom_service_item_right_forward_textview);
		
		rightVoiceLayout = (RelativeLayout) itemView.findViewById(R.id.custom_service_item_right_voice_relativeLayout);
		rightContentChanged = (TextView) itemView.findViewById(R.id.tv_custom_service_item_right_content_changed);
		rightUnreadCountVoice = (TextView) itemView.findViewById(R.id.custom_service_item_right_unread_count_voice);
		rightVoiceAnim = (ImageView) itemView.findViewById(R.id.custom_service_item_right_voice_anim);
		rightVoiceTime = (TextView) itemView.findViewById(R.id.custom_service_item_right_voice_time);
		rightVoiceLayout.setOnClickListener(toggleVoiceListener);
		rightVoiceLayout.setOnLongClickListener(messageMenuListener);

		rightFileLayout = (RelativeLayout) itemView.findViewById(R.id.custom_service_item_right_file_relativeLayout);
		rightFileFormat = (TextView) itemView.findViewById(R.id.custom_service_item_right_file_format);
		rightFileName = (TextView) itemView.findViewById(R.id.custom_service_item_right_file_name);
		rightFileSize = (TextView) itemView.findViewById(R.id.custom_service_item_right_file_size);
		rightFileLayout.setOnClickListener(openFileListener);
		rightFileLayout.setOnLongClickListener(messageMenuListener);

		rightVideoLayout = (RelativeLayout) itemView.findViewById(R.id.custom_service_item_right_video_relativelayout);
		rightPlayButton = (ImageView) itemView.findViewById(R.id.right_play_btn);
		rightPlayButton.setOnClickListener(playVideoListener);
		rightPlayButton.setOnLongClickListener(messageMenuListener);

		rightNoFriendContent = (TextView) itemView.findViewById(R.id.custom_service_item_right_nofriend_content);
		rightNoFriendContent.setOnClickListener(applyFriendListener);

		rightLocationLayout = (RelativeLayout) itemView.findViewById(R.id.custom_service_item_right_location_relativelayout);
		rightLocationLayout.setOnClickListener(showLocationListener);
		rightLocationLayout.setOnLongClickListener(messageMenuListener);
		rightLocationImage = (ImageView) itemView.findViewById(R.id.custom_service_item_right_location_image);
		rightLocationName = (TextView) itemView.findViewById(R.id.custom_service_item_right_location_name);
		rightLocationAddress = (TextView) itemView.findViewById(R.id.custom_service_item_right_location_address);

		rightWebShareLayout = (RelativeLayout) itemView.findViewById(R.id.custom_service_item_right_web_share_relativeLayout);
		rightWebShareLayout.setOnClickListener(openLinkListener);
		rightWebShareLayout.setOnLongClickListener(messageMenuListener);
		rightWebShareImage = (ImageView) itemView.findViewById(R.id.custom_service_item_right_web_share_image);
		rightWebShareName = (TextView) itemView.findViewById(R.id.custom_service_item_right_web_share_name);
	}

	private void hideAllContentViews() {
		leftLayout.setVisibility(View.GONE);

		leftContent.setVisibility(View.GONE);
		leftImage.setVisibility(View.GONE);
		leftVoiceLayout.setVisibility(View.GONE);
		leftFileLayout.setVisibility(View.GONE);
		leftVideoLayout.setVisibility(View.GONE);
		leftLocationLayout.setVisibility(View.GONE);
		leftWebShareLayout.setVisibility(View.GONE);

		rightLayout.setVisibility(View.GONE);

		rightContent.setVisibility(View.GONE);
		rightImage.setVisibility(View.GONE);
		rightVoiceLayout.setVisibility(View.GONE);
		rightFileLayout.setVisibility(View.GONE);
		rightVideoLayout.setVisibility(View.GONE);
		rightLocationLayout.setVisibility(View.GONE);
		rightWebShareLayout.setVisibility(View.GONE);
	}

	private void startVoiceAnimation() {
		try {
			if (message.isValid()) {
				rightVoiceAnim.setBackgroundDrawable(rightVoiceDrawable);
				rightVoiceDrawable.start();
			} else {
				leftVoiceAnim.setBackgroundDrawable(leftVoiceDrawable);
				leftVoiceDrawable.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void stopVoiceAnimation() {
		try {
			if (null != leftVoiceDrawable) {
				leftVoiceDrawable.stop();
				leftVoiceAnim.setBackgroundResource(R.drawable.left_voice3);
			}

			if (null != rightVoiceDrawable) {
				rightVoiceDrawable.stop();
				rightVoiceAnim.setBackgroundResource(R.drawable.right_voice3);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void playVoice() {
		try {
			if (null != mediaPlayer && mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}

			stopVoiceAnimation();

			if (message.isStarred()) {
				message.setStarred(false);
			} else {
				adapter.resetPlayingState();

				if (!TextUtils.isEmpty(message.getThumbnail()) && FileUtils.exists(message.getThumbnail())) {
					mediaPlayer.reset();
					boolean earpiece = ActivityCollector.isEarpieceMode(context);
					mediaPlayer.setAudioStreamType(earpiece ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC);
					((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(!earpiece);
					mediaPlayer.setDataSource(message.getThumbnail());
					mediaPlayer.prepare();
					mediaPlayer.start();
					message.setStarred(true);

					startVoiceAnimation();

					message.setDirection(4);
					adapter.notifyDataSetChanged();

					MessageStore messageStore = new MessageStore(context);
					messageStore.updateStatus(message.getToken(), 4, message.getThumbnail());
				} else {
					VoiceFileLoader voiceFileLoader = new VoiceFileLoader();
					voiceFileLoader.loadVoiceFile(message.getToUserId(), mediaListener(message));

					message.setDirection(1);
					adapter.notifyDataSetChanged();

					MessageStore messageStore = new MessageStore(context);
					messageStore.updateStatus(message.getToken(), 1, "");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String formatMessageTime(String serverDate, String serverDatePre) {
		String format = "";
		try {
			String pattern = "yyyy-MM-dd HH:mm:ss";
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			Date serverDateTime = sdf.parse(serverDate);
			if (TextUtils.isEmpty(serverDatePre)) { // 没有上一条消息
				format = TimeFormatter.format(serverDate);
			} else { // 跟上一条消息做比较
				Date serverDateTimePre = sdf.parse(serverDatePre);
				long interval = serverDateTime.getTime() - serverDateTimePre.getTime();
				if (interval > 1000 * 60) {
					format = TimeFormatter.format(serverDate);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return format;
	}

	private void showHighlightedLinks(final CustomServiceMessage message) {
		try {
			if (message.getType() == 6 && null != message.getReaders() && message.getReaders().size() > 0) {
				String content = message.getContent();
				SpannableStringBuilder span = new SpannableStringBuilder(content);

				for (int i = 0; i < message.getReaders().size(); i++) {
					final UserInfo user = (UserInfo) message.getReaders().get(i);
					int start = content.indexOf(user.getNickname());
					int end = start + user.getNickname().length();
					if (start != -1 && start > 23) { // 只处理第 23 个字符之后出现的名字
						ClickableSpan clickableSpan = new ClickableSpan() {

							@Override
							public void updateDrawState(TextPaint ds) {
								try {
									ds.setColor(context.getResources().getColor(R.color.blue));
									ds.setUnderlineText(false);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onClick(View widget) {
								try {
									final ConfirmDialog dialog = new ConfirmDialog(context, "" + user.getNickname() + "发送同事验证", "", "");
									dialog.setCanceledOnTouchOutside(false);
									dialog.setRightClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View view) {
											new Thread(new Runnable() {

												@Override
												public void run() {
													try {
														String url = "Admin/ApplyFriend?userid=" + AccountManager.getCurrentAccount().getUserId() + "&friendid=" + user.getUserId();
														String json = HttpHelper.getAppApi(url);
														if (!TextUtils.isEmpty(json)) {
															JSONObject jsonObject = new JSONObject(json);
															final String message = jsonObject.getString("options");
															boolean flag = jsonObject.getBoolean("flag");
															if (flag) {
																FriendCache.needsRefresh = true;
																PushService.sendCommand("0110", AccountManager.getCurrentAccount().getUserId(), "" + user.getUserId(), AccountManager.getCurrentAccount().getNickname(), "");
															}
															((Activity) context).runOnUiThread(new Runnable() {

																@Override
																public void run() {
																	try {
																		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
																		dialog.dismiss();
																	} catch (Exception e) {
																		e.printStackTrace();
																	}
																}
															});
														}
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											}).start();
										}
									});
									dialog.show();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						};
						span.setSpan(clickableSpan, start, end, 33);
					}
				}
				messageRemindView.setLinksClickable(true);
				messageRemindView.setMovementMethod(LinkMovementMethod.getInstance());
				messageRemindView.setText(span);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void bind(CustomServiceMessage message, CustomServiceMessage previousMessage, int position) {
		if (null == message) {
			return;
		}

		try {
			this.position = position;
			this.message = message;

			rightNoFriendContent.setVisibility(View.GONE);
			timeRemindView.setVisibility(View.GONE);
			leftNickname.setVisibility(View.GONE);
			
			rightForwardTextView.setVisibility(View.GONE);
			leftForwardTextView.setVisibility(View.GONE);

			// ************************** 绑定聊天时间提示 **************************
			String time = null != previousMessage ? formatMessageTime(message.getServerDate(), previousMessage.getServerDate()) : formatMessageTime(
					message.getServerDate(), "");

			if (TextUtils.isEmpty(time)) {
				timeRemindView.setVisibility(View.GONE);
			} else {
				timeRemindView.setVisibility(View.VISIBLE);
				timeRemindView.setText(time);
			}

			// ************************** 默认隐藏全部内容项目 **************************
			hideAllContentViews();

			// ************************** 停止音频播放动画 **************************
			stopVoiceAnimation();
			if (message.isStarred()) {
				startVoiceAnimation();
			}

			// ************************** 提示类消息 **************************
			messageRemindView.setVisibility(View.GONE);

			if (message.getType() == 6
					|| message.getType() == 9
					|| message.getType() == 10
					|| message.getType() == 11) {
				messageRemindView.setVisibility(View.VISIBLE);
				messageRemindView.setText(message.getContent());

				showHighlightedLinks(message);
			} else {
				/*
				 * -------------------------- 绑定图文信息
				 * --------------------------
				 */
				if (message.isValid()) { // 右侧信息
					leftLayout.setVisibility(View.GONE);
					rightLayout.setVisibility(View.VISIBLE);

					UserInfo user = AccountManager.getCurrentAccount();
					if (!TextUtils.isEmpty(user.getLocalHeadImg()) && ImageUtils.isCached(user.getHeadImg(), user.getLocalHeadImg())) {
						rightHeadPhoto.setTag(user.getLocalHeadImg());
						imageLoader.loadImageWithMode(rightHeadPhoto, "", user.getLocalHeadImg(), imageLoadCallback, true);
					} else {
						rightHeadPhoto.setImageResource(R.drawable.touxiang);
						ImageUtils.downloadHeadPhoto(rightHeadPhoto, user.getHeadImg(), mediaListener(message));
					}

					if (message.isSent()) {
						rightNoFriendContent.setVisibility(View.GONE);
					} else {
						rightNoFriendContent.setVisibility(View.VISIBLE);

						if (isGroupChat) {
							rightNoFriendContent.setText("您已被移出工作组");
						} else {
							SpannableStringBuilder span = new SpannableStringBuilder("你还不是他(她)同事。请先发送同事验证请求，对方验证通过后，才能交流。发送同事验证");
							span.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.blue)), (span.length() - 6), span.length(), 33);
							rightNoFriendContent.setText(span);
						}
					}

					// 绑定消息内容
					rightContent.setTextColor(context.getResources().getColor(R.color.black));
					rightContent.setOnClickListener(null);

					switch (message.getType()) {
					case 1:
					case 100:
					case 101:
					case 102:
					case 103:
						rightContent.setVisibility(View.VISIBLE);
						rightContent.setText(EmojiParser.parse(context, message.getContent(), true));
						
	                    if (!TextUtils.equals("schedule", message.getRemark()) && !TextUtils.isEmpty(message.getRemark())) { // 日志汇报 跳转处理
	                        try {
	                            JSONObject object = new JSONObject(message.getRemark());
	                            String type = object.optString("allType");
	                            
	                            if (TextUtils.equals(type, WorkNewInfo.shareTypeKey)) {
									rightContent.setTextColor(context.getResources().getColor(R.color.blue));
								}
	                        } catch (Exception e) {
	                            e.printStackTrace();
	                        }
		                    
		                    // 打开工作详情
		                    rightContent.setOnClickListener(new View.OnClickListener() {
		                        @Override
		                        public void onClick(View view) {
		                            try {
		                                JSONObject object = new JSONObject(message.getRemark());
		                                String type = object.optString("allType");
		                                String workType = object.optString("workType");
		                                String detailId = object.optString("detailID");

		                                if (TextUtils.equals(type, WorkNewInfo.shareTypeKey)) {
		                                   if (TextUtils.equals(workType, WorkNewInfo.typeOne)) {
												Intent intent = new Intent(
														context,
														WorkLogDetailActivity.class);
												intent.putExtra("detailId", detailId);
												context.startActivity(intent);
										} else if (TextUtils.equals(workType,
												WorkNewInfo.typeTwo)) {
											Intent intent = new Intent(context,
													WorkExperienceDetailActivity.class);
											intent.putExtra("detailId",detailId);
											context.startActivity(intent);
										} else if (TextUtils.equals(workType,
												WorkNewInfo.typeThree)) {
											Intent intent = new Intent(context,
													WorkPlanDetailActivity.class);
											intent.putExtra("detailId",detailId);
											context.startActivity(intent);
										}
									   }
		                            } catch (Exception e) {
		                                e.printStackTrace();
		                            }
		                        }
		                    });
		                    
						}
						break;
					case 2:
						rightImage.setVisibility(View.VISIBLE);
						if (!TextUtils.isEmpty(message.getImageUrl())) {
							rightImage.setTag(message.getImageUrl());
							imageLoader.loadImageWithMode(rightImage, "", message.getImageUrl(), imageLoadCallback, true);
						} else {
							if (!TextUtils.isEmpty(message.getSenderAvatar()) && ImageUtils.isCached(message.getFilePath(), message.getSenderAvatar())) {
								rightImage.setTag(message.getSenderAvatar());
								imageLoader.loadImageWithMode(rightImage, "", message.getSenderAvatar(), imageLoadCallback, true);
							} else {
								rightImage.setImageResource(R.drawable.im_default_image);
								ImageUtils.downloadImage(rightImage, message.getFilePath(), mediaListener(message));
							}
						}
						break;
					case 31:
						rightForwardTextView.setVisibility(View.VISIBLE);
					case 3:
						rightVoiceLayout.setVisibility(View.VISIBLE);
						rightVoiceTime.setText(message.getSortOrder() + "''");

						if (TextUtils.isEmpty(message.getThumbnail())) {
							VoiceFileLoader voiceFileLoader = new VoiceFileLoader();
							voiceFileLoader.loadVoiceFile(message.getToUserId(), mediaListener(message));
						} else {
							if (!message.isStarred() && adapter.detail.isNextInPlayQueue(message)) {
								playVoice();
								adapter.detail.scrollToNextAudio(position);
							}
						}

						if (message.isSelected()) {
							rightContentChanged.setVisibility(View.VISIBLE);
							rightContentChanged.setText(message.getSummary());
						} else {
							rightContentChanged.setVisibility(View.GONE);
						}
						
						break;
					case 4:
						rightFileLayout.setVisibility(View.VISIBLE);
						if (TextUtils.isEmpty(message.getFileExtension())) {
							rightFileFormat.setText("?");
						} else {
							rightFileFormat.setText(message.getFileExtension().substring(0, 1).toUpperCase());
						}
						rightFileName.setText(message.getFileBaseName());
						rightFileSize.setText(message.getVoiceLength());
						break;
					case 5:
						rightVideoLayout.setVisibility(View.VISIBLE);
						if (!TextUtils.isEmpty(message.getQuoteText()) && FileUtils.exists(message.getQuoteText())) {
							rightPlayButton.setTag(message.getQuoteText());
							imageLoader.loadCachedImage(rightPlayButton, message.getQuoteText(), imageLoadCallback);
						} else {
							FileUtils.downloadVideoThumbnail(rightPlayButton, message.getQuoteSender(), mediaListener(message));
						}
						break;
					case 7:
						rightLocationLayout.setVisibility(View.VISIBLE);
						if (!TextUtils.isEmpty(message.getVoiceUrl()) && ImageUtils.isCached(message.getImageUrl(), message.getVoiceUrl())) {
							rightLocationImage.setTag(message.getVoiceUrl());
							imageLoader.loadImageWithMode(rightLocationImage, "", message.getVoiceUrl(), imageLoadCallback, true);
						} else {
							ImageUtils.downloadImage(rightLocationImage, message.getImageUrl(), imageListener(message));
						}
						if (!TextUtils.isEmpty(message.getAddress())) {
							rightLocationName.setVisibility(View.VISIBLE);
							rightLocationName.setText(message.getAddress());
						} else {
							rightLocationName.setVisibility(View.GONE);
							rightLocationName.setText("");
						}
						if (!TextUtils.isEmpty(message.getDetailAddress())) {
							rightLocationAddress.setVisibility(View.VISIBLE);
							rightLocationAddress.setText(message.getDetailAddress());
						} else {
							rightLocationAddress.setVisibility(View.GONE);
							rightLocationAddress.setText("");
						}
						break;
					case 8:
						rightWebShareLayout.setVisibility(View.VISIBLE);
						if (!TextUtils.isEmpty(message.getMark())) {
							rightWebShareName.setText(message.getMark());
						} else {
							rightWebShareName.setText("");
						}
						break;
					case 12:
						rightContent.setVisibility(View.VISIBLE);
						rightContent.setLinkText(message.getContent(), context, message.getFileSize());
						break;
					}

					rightSendType.clearAnimation();
					rightSendType.setVisibility(View.GONE);
					rightUnreadCount.setVisibility(View.GONE);

					switch (message.getStatus()) {
					case 1: // 发送中
						rightSendType.setVisibility(View.VISIBLE);
						rightSendType.setImageResource(R.drawable.custom_service_item_right_sending);
						rightSendType.setAnimation(rotateAnimation);
						break;
					case 2: // 发送失败
						rightSendType.setVisibility(View.VISIBLE);
						rightSendType.setImageResource(R.drawable.custom_service_item_right_sendfail);
						break;
					case 3: // 已经发送
						rightSendType.setVisibility(View.GONE);

						if (isGroupChat) {
							if (message.getUnreadCount() == 0) { // 已经全部查阅
								if (message.isSelected()) {
									rightUnreadCount.setVisibility(View.GONE);
									rightUnreadCountVoice.setVisibility(View.VISIBLE);
								} else {
									rightUnreadCount.setVisibility(View.VISIBLE);
									rightUnreadCountVoice.setVisibility(View.GONE);
								}
								rightUnreadCount.setText(message.getUnreadLabel());
								rightUnreadCount.setTextColor(context.getResources().getColor(R.color.gray));
								
								rightUnreadCountVoice.setText(message.getUnreadLabel());
								rightUnreadCountVoice.setTextColor(context.getResources().getColor(R.color.gray));
							} else if (message.getUnreadCount() > 0) { // 存在未读
								if (message.isSelected()) {
									rightUnreadCount.setVisibility(View.GONE);
									rightUnreadCountVoice.setVisibility(View.VISIBLE);
								} else {
									rightUnreadCount.setVisibility(View.VISIBLE);
									rightUnreadCountVoice.setVisibility(View.GONE);
								}
								rightUnreadCount.setText(message.getUnreadLabel());
								rightUnreadCount.setTextColor(context.getResources().getColor(R.color.blue));
								
								rightUnreadCountVoice.setText(message.getUnreadLabel());
								rightUnreadCountVoice.setTextColor(context.getResources().getColor(R.color.blue));
							}

							rightUnreadCount.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									if (message.getUnreadCount() > 0) {
										Intent intent = new Intent(context, ChatUnreadMemberListActivity.class);
										intent.putExtra("token", message.getToken());
										((BaseActivity) context).startActivityForResult(intent, 10);
									}
								}
							});
							
							rightUnreadCountVoice.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									if (message.getUnreadCount() > 0) {
										Intent intent = new Intent(context, ChatUnreadMemberListActivity.class);
										intent.putExtra("token", message.getToken());
										((BaseActivity) context).startActivityForResult(intent, 10);
									}
								}
							});
						} else {
							if (message.getUnreadCount() == 0) { // 已经全部查阅
								if (message.isSelected()) {
									rightUnreadCount.setVisibility(View.GONE);
									rightUnreadCountVoice.setVisibility(View.VISIBLE);
								} else {
									rightUnreadCount.setVisibility(View.VISIBLE);
									rightUnreadCountVoice.setVisibility(View.GONE);
								}
								rightUnreadCount.setText("");
								rightUnreadCount.setTextColor(context.getResources().getColor(R.color.unread_gray));
								
								rightUnreadCountVoice.setText("");
								rightUnreadCountVoice.setTextColor(context.getResources().getColor(R.color.unread_gray));
							} else if (message.getUnreadCount() > 0) { // 存在未读
								if (message.isSelected()) {
									rightUnreadCount.setVisibility(View.GONE);
									rightUnreadCountVoice.setVisibility(View.VISIBLE);
								} else {
									rightUnreadCount.setVisibility(View.VISIBLE);
									rightUnreadCountVoice.setVisibility(View.GONE);
								}
								rightUnreadCount.setText("");
								rightUnreadCount.setTextColor(context.getResources().getColor(R.color.blue));
								
								rightUnreadCountVoice.setText("");
								rightUnreadCountVoice.setTextColor(context.getResources().getColor(R.color.blue));
							}

							rightUnreadCount.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
								}
							});
						}
						break;
					default:
						rightSendType.setVisibility(View.GONE);
					}
				} else { // 左侧信息
					leftLayout.setVisibility(View.VISIBLE);
					rightLayout.setVisibility(View.GONE);

					// 绑定用户昵称、头像
					if (isGroupChat) { // 如果是群聊
						try {
							UserInfo user = FriendCache.findFriend(message.getFromUserId());
							leftNickname.setVisibility(View.VISIBLE);
							leftNickname.setText(user.getNickname());
							message.setSenderNickname(user.getHeadImg());
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						leftNickname.setVisibility(View.GONE);
						leftNickname.setText("");
					}

					if (!TextUtils.isEmpty(message.getSenderName()) && ImageUtils.isCached(message.getSenderNickname(), message.getSenderName())) {
						leftHeadPhoto.setTag(message.getSenderName());
						imageLoader.loadImageWithMode(leftHeadPhoto, "", message.getSenderName(), imageLoadCallback, true);
					} else {
						leftHeadPhoto.setImageResource(R.drawable.touxiang);
						ImageUtils.downloadHeadPhoto(leftHeadPhoto, message.getSenderNickname(), mediaListener(message));
					}

					// 绑定消息内容
					leftContent.setOnClickListener(null);
					leftContent.setTextColor(context.getResources().getColor(R.color.black));
					switch (message.getType()) {
					case 1:
					case 100:
					case 101:
					case 102:
					case 103:
						leftContent.setVisibility(View.VISIBLE);
						leftContent.setText(EmojiParser.parse(context, message.getContent(), true));
						
						if (TextUtils.equals("schedule", message.getRemark())) { // 打开日程
		                    leftContent.setTextColor(context.getResources().getColor(R.color.blue));
		                    leftContent.setOnClickListener(new View.OnClickListener() {
		                        @Override
		                        public void onClick(View view) {
		                            Intent intent = new Intent(context, ScheduleMainActivity.class);
		                            context.startActivity(intent);
		                        }
		                    });
						} else if (!TextUtils.isEmpty(message.getRemark())) { // 日志汇报 跳转处理
	                        try {
	                            JSONObject object = new JSONObject(message.getRemark());
	                            String type = object.optString("allType");
	                            
	                            if (TextUtils.equals(type, WorkNewInfo.shareTypeKey)) {
									leftContent.setTextColor(context.getResources().getColor(R.color.blue));
								}
	                        } catch (Exception e) {
	                            e.printStackTrace();
	                        }
		                    
		                    
		                    // 打开工作详情
		                    leftContent.setOnClickListener(new View.OnClickListener() {
		                        @Override
		                        public void onClick(View view) {
		                            try {
		                                JSONObject object = new JSONObject(message.getRemark());
		                                String type = object.optString("allType");
		                                String workType = object.optString("workType");
		                                String detailId = object.optString("detailID");

		                                if (TextUtils.equals(type, WorkNewInfo.shareTypeKey)) {
		                                   if (TextUtils.equals(workType, WorkNewInfo.typeOne)) {
												Intent intent = new Intent(
														context,
														WorkLogDetailActivity.class);
												intent.putExtra("detailId", detailId);
												context.startActivity(intent);
										} else if (TextUtils.equals(workType,
												WorkNewInfo.typeTwo)) {
											Intent intent = new Intent(context,
													WorkExperienceDetailActivity.class);
											intent.putExtra("detailId",detailId);
											context.startActivity(intent);
										} else if (TextUtils.equals(workType,
												WorkNewInfo.typeThree)) {
											Intent intent = new Intent(context,
													WorkPlanDetailActivity.class);
											intent.putExtra("detailId",detailId);
											context.startActivity(intent);
										}
									   }
		                            } catch (Exception e) {
		                                e.printStackTrace();
		                            }
		                        }
		                    });
						}
						break;
					case 2:
						leftImage.setVisibility(View.VISIBLE);
						if (!TextUtils.isEmpty(message.getImageUrl()) && ImageUtils.isCached(message.getExtraJson(), message.getImageUrl())) {
							leftImage.setTag(message.getImageUrl());
							imageLoader.loadImageWithMode(leftImage, "", message.getImageUrl(), imageLoadCallback, true);
						} else {
							if (!TextUtils.isEmpty(message.getSenderAvatar()) && ImageUtils.isCached(message.getFilePath(), message.getSenderAvatar())) {
								leftImage.setTag(message.getSenderAvatar());
								imageLoader.loadImageWithMode(leftImage, "", message.getSenderAvatar(), imageLoadCallback, true);
							} else {
								leftImage.setImageResource(R.drawable.im_default_image);
								ImageUtils.downloadImage(leftImage, message.getFilePath(), mediaListener(message));
							}
						}
						break;
					case 31:
						leftForwardTextView.setVisibility(View.VISIBLE);
					case 3:
						leftVoiceLayout.setVisibility(View.VISIBLE);
						leftVoiceTime.setText(message.getSortOrder() + "''");

						if (TextUtils.isEmpty(message.getThumbnail())) {
							VoiceFileLoader voiceFileLoader = new VoiceFileLoader();
							voiceFileLoader.loadVoiceFile(message.getToUserId(), mediaListener(message));

							message.setDirection(1);
						} else {
							if (!message.isStarred() && adapter.detail.isPlayingMessage(message)) {
								playVoice();
							} else {
								if (!message.isStarred() && adapter.detail.isNextInPlayQueue(message)) {
									playVoice();
									adapter.detail.scrollToNextAudio(position);
								}
							}
						}

						if (message.isSelected()) {
							leftContentChanged.setVisibility(View.VISIBLE);
							leftContentChanged.setText(message.getSummary());
						} else {
							leftContentChanged.setVisibility(View.GONE);
						}
						
						break;
					case 4:
						leftFileLayout.setVisibility(View.VISIBLE);
						if (TextUtils.isEmpty(message.getFileExtension())) {
							leftFileFormat.setText("?");
						} else {
							leftFileFormat.setText(message.getFileExtension().substring(0, 1).toUpperCase());
						}
						leftFileName.setText(message.getFileBaseName());
						leftFileSize.setText(message.getVoiceLength());
						if (TextUtils.isEmpty(message.getFilePath())) {
						}
						break;
					case 5:
						leftVideoLayout.setVisibility(View.VISIBLE);
						if (!TextUtils.isEmpty(message.getQuoteText()) && FileUtils.exists(message.getQuoteText())) {
							leftPlayButton.setTag(message.getQuoteText());
							imageLoader.loadCachedImage(leftPlayButton, message.getQuoteText(), imageLoadCallback);
						} else {
							FileUtils.downloadVideoThumbnail(leftPlayButton, message.getQuoteSender(), mediaListener(message));
						}
						break;
					case 7:
						leftLocationLayout.setVisibility(View.VISIBLE);
						if (!TextUtils.isEmpty(message.getVoiceUrl()) && ImageUtils.isCached(message.getImageUrl(), message.getVoiceUrl())) {
							leftLocationImage.setTag(message.getVoiceUrl());
							imageLoader.loadImageWithMode(leftLocationImage, "", message.getVoiceUrl(), imageLoadCallback, true);
						} else {
							ImageUtils.downloadImage(leftLocationImage, message.getImageUrl(), imageListener(message));
						}
						if (!TextUtils.isEmpty(message.getAddress())) {
							leftLocationName.setVisibility(View.VISIBLE);
							leftLocationName.setText(message.getAddress());
						} else {
							leftLocationName.setVisibility(View.GONE);
							leftLocationName.setText("");
						}
						if (!TextUtils.isEmpty(message.getDetailAddress())) {
							leftLocationAddress.setVisibility(View.VISIBLE);
							leftLocationAddress.setText(message.getDetailAddress());
						} else {
							leftLocationAddress.setVisibility(View.GONE);
							leftLocationAddress.setText("");
						}
						break;
					case 8:
						leftWebShareLayout.setVisibility(View.VISIBLE);
						if (!TextUtils.isEmpty(message.getMark())) {
							leftWebShareName.setText(message.getMark());
						} else {
							leftWebShareName.setText("");
						}
						break;
					case 12:
						leftContent.setVisibility(View.VISIBLE);
						leftContent.setLinkText(message.getContent(), context, message.getFileSize());
						break;
					}

					leftDownloadType.clearAnimation();
					leftDownloadTypeVoice.clearAnimation();
					leftDownloadType.setVisibility(View.GONE);

					// 显示下载图标
					if (message.getType() == 3 || message.getType() == 31) {
						switch (message.getDirection()) {
						case 1: // 下载中
							if (message.isSelected()) {
								leftDownloadType.setVisibility(View.GONE);
								leftDownloadTypeVoice.setVisibility(View.VISIBLE);
								leftDownloadTypeVoice.setImageResource(R.drawable.custom_service_item_right_sending);
								leftDownloadTypeVoice.setAnimation(rotateAnimation);
							} else {
								leftDownloadTypeVoice.setVisibility(View.GONE);
								leftDownloadType.setVisibility(View.VISIBLE);
								leftDownloadType.setImageResource(R.drawable.custom_service_item_right_sending);
								leftDownloadType.setAnimation(rotateAnimation);
							}
							break;
						case 2: // 下载失败
							if (message.isSelected()) {
								leftDownloadType.setVisibility(View.GONE);
								leftDownloadTypeVoice.setVisibility(View.VISIBLE);
								leftDownloadTypeVoice.setImageResource(R.drawable.custom_service_item_right_sendfail);
							} else {
								leftDownloadTypeVoice.setVisibility(View.GONE);
								leftDownloadType.setVisibility(View.VISIBLE);
								leftDownloadType.setImageResource(R.drawable.custom_service_item_right_sendfail);
							}
							break;
						case 3: // 下载完成
							if (message.isSelected()) {
								leftDownloadType.setVisibility(View.GONE);
								leftDownloadTypeVoice.setVisibility(View.VISIBLE);
								leftDownloadTypeVoice.setImageResource(R.drawable.custom_service_item_left_download_read);
							} else {
								leftDownloadTypeVoice.setVisibility(View.GONE);
								leftDownloadType.setVisibility(View.VISIBLE);
								leftDownloadType.setImageResource(R.drawable.custom_service_item_left_download_read);
							}
							break;
						case 4: // 已播放
							leftDownloadType.setVisibility(View.GONE);
							leftDownloadTypeVoice.setVisibility(View.GONE);
							break;
						default:
							leftDownloadType.setVisibility(View.GONE);
							leftDownloadTypeVoice.setVisibility(View.GONE);
							break;
						}
					} else if (message.getType() == 4) {
						switch (message.getDirection()) {
						case 1: // 下载中
							if (message.isSelected()) {
								leftDownloadType.setVisibility(View.GONE);
								leftDownloadTypeVoice.setVisibility(View.VISIBLE);
								leftDownloadTypeVoice.setImageResource(R.drawable.custom_service_item_right_sending);
								leftDownloadTypeVoice.setAnimation(rotateAnimation);
							} else {
								leftDownloadTypeVoice.setVisibility(View.GONE);
								leftDownloadType.setVisibility(View.VISIBLE);
								leftDownloadType.setImageResource(R.drawable.custom_service_item_right_sending);
								leftDownloadType.setAnimation(rotateAnimation);
							}
							break;
						case 2: // 下载失败
							if (message.isSelected()) {
								leftDownloadType.setVisibility(View.GONE);
								leftDownloadTypeVoice.setVisibility(View.VISIBLE);
								leftDownloadTypeVoice.setImageResource(R.drawable.custom_service_item_right_sendfail);
							} else {
								leftDownloadTypeVoice.setVisibility(View.GONE);
								leftDownloadType.setVisibility(View.VISIBLE);
								leftDownloadType.setImageResource(R.drawable.custom_service_item_right_sendfail);
							}
							break;
						default:
							leftDownloadType.setVisibility(View.GONE);
							leftDownloadTypeVoice.setVisibility(View.GONE);
							break;
						}
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	// ************************** 按钮：打开网页分享链接 **************************
	private OnClickListener openLinkListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				Uri uri = Uri.parse(message.getContent());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private OnClickListener showLocationListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				Intent intent = new Intent(context, ShowLocation.class);
				intent.putExtra("lat", message.getLatitude());
				intent.putExtra("lon", message.getLongitude());
				intent.putExtra("name", message.getAddress());
				intent.putExtra("address", message.getDetailAddress());
				context.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	// ************************** 按钮：打开下载的文件 **************************
	private OnClickListener openFileListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				if (TextUtils.isEmpty(message.getFilePath()) || (!TextUtils.isEmpty(message.getFilePath()) && !FileUtils.exists(message.getFilePath()))) {
					FileUtils.downloadFile(message.getTitle(), mediaListener(message));

					message.setDirection(1);
					adapter.notifyDataSetChanged();

					MessageStore messageStore = new MessageStore(context);
					messageStore.updateStatus(message.getToken(), 1, message.getFilePath());
				} else {
					if (message.getDirection() != 3) {
						MessageStore messageStore = new MessageStore(context);
						messageStore.updateStatus(message.getToken(), 3, message.getFilePath());
					}

					FileOpener.openFile(new File(message.getFilePath()), context);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	// ************************** 按钮：浏览图片（大图） **************************
	private OnClickListener previewImageListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				if (!TextUtils.isEmpty(message.getSenderAvatar())) {
					GalleryActivity.currentMessage = message;
					Intent intent = new Intent(context, GalleryActivity.class);
					intent.putExtra("position", "1");
					intent.putExtra("isGroupChat", isGroupChat);
					intent.putExtra("friendid", "" + friendId);
					context.startActivity(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	// ************************** 按钮：点击语音，播放语音 **************************
	private OnClickListener toggleVoiceListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				adapter.detail.stopIntercomMode();
				adapter.detail.clearPlayQueue();

				if (message.getDirection() == 3) {
					adapter.detail.collectUnreadFrom(position);
				} else {
					playVoice();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	// ************************** 按钮：点击视频，播放视频 **************************
	private OnClickListener playVideoListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				GalleryActivity.currentMessage = message;
				Intent intent = new Intent(context, GalleryActivity.class);
				intent.putExtra("isGroupChat", isGroupChat);
				intent.putExtra("friendid", "" + friendId);
				context.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	public ImageLoadListener imageListener(final CustomServiceMessage message) {
		return new ImageLoadListener() {

		@Override
		public void onImageDownloaded(ImageView imageView, String tag) {
			try {
				message.setVoiceUrl(tag);
				imageView.setTag(tag);
				imageLoader.loadImageWithMode(imageView, "", tag, imageLoadCallback, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onVideoThumbnailDownloaded(String filePath, ImageView imageView) {
		}

		@Override
		public void onHeadPhotoDownloaded(ImageView imageView, String tag) {
		}

		@Override
		public void onVoiceDownloaded(String tag) {
		}

		@Override
		public void onFileDownloaded(String tag) {
		}
	};
	}

	public ImageLoadListener mediaListener(final CustomServiceMessage message) {
		return new ImageLoadListener() {

		@Override
		public void onVoiceDownloaded(String filePath) {
			try {
				if (TextUtils.isEmpty(filePath)) { // 媒体文件下载失败
					message.setDirection(2);

					MessageStore messageStore = new MessageStore(context);
					messageStore.updateStatus(message.getToken(), 2, filePath);
				} else { // 媒体文件下载完成
					message.setThumbnail(filePath);
					message.setDirection(3);
					adapter.notifyDataSetChanged();

					MessageStore messageStore = new MessageStore(context);
					messageStore.updateStatus(message.getToken(), 3, filePath);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onImageDownloaded(ImageView imageView, String tag) {
			try {
				message.setSenderAvatar(tag);
				imageView.setTag(tag);
				imageLoader.loadImageWithMode(imageView, "", tag, imageLoadCallback, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onHeadPhotoDownloaded(ImageView imageView, String tag) {
			try {
				if (message.isValid() && TextUtils.isEmpty(AccountManager.getCurrentAccount().getLocalHeadImg())
						&& ImageUtils.isCached(AccountManager.getCurrentAccount().getHeadImg(), AccountManager.getCurrentAccount().getLocalHeadImg())) {
					AccountManager.getCurrentAccount().setLocalHeadImg(tag);
					rightHeadPhoto.setTag(tag);
					imageLoader.loadImageWithMode(rightHeadPhoto, "", tag, imageLoadCallback, true);
				} else {
					message.setSenderName(tag);
					imageView.setTag(tag);
					imageLoader.loadImageWithMode(imageView, "", tag, imageLoadCallback, true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onVideoThumbnailDownloaded(String filePath, ImageView imageView) {
			try {
				if (FileUtils.isCached(message.getQuoteSender(), filePath)) { // 视频预览图下载完成
					message.setQuoteText(filePath);
					imageView.setTag(filePath);
					imageLoader.loadCachedImage(imageView, filePath, imageLoadCallback);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFileDownloaded(String filePath) {
			try {
				if (!TextUtils.isEmpty(filePath) && FileUtils.exists(filePath)) {
					message.setSubtitle(filePath);
					message.setDirection(3);
					adapter.notifyDataSetChanged();

					MessageStore messageStore = new MessageStore(context);
					messageStore.updateStatus(message.getToken(), 3, filePath);

					FileOpener.openFile(new File(filePath), context); // 打开下载的文件
				} else {
					message.setDirection(2);
					adapter.notifyDataSetChanged();

					MessageStore messageStore = new MessageStore(context);
					messageStore.updateStatus(message.getToken(), 2, filePath);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	}

	private ImageLoader.LoadCallback imageLoadCallback = new ImageLoader.LoadCallback() {

		@Override
		public void onImageLoaded(ImageView imageView, Bitmap bitmap, Object... params) {
			if (null != imageView) {
				try {
					String url = (String) params[0];
					if (null != url && url.equals((String) imageView.getTag())) {
						imageView.setImageBitmap(bitmap);

						adapter.handleRepeatClick();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	private OnLongClickListener messageMenuListener = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			try {
				MessageLongClickDialog dialog = new MessageLongClickDialog(position, context, new MessageActionListener() {

					@Override
					public void forward() {
						try {
							ForwardMessageActivity.sharedMessage = message;
							Intent intent = new Intent(context, ForwardMessageActivity.class);
							intent.putExtra("toUserID", friendId + "");
							intent.putExtra("isGroupChat", isGroupChat);
							((Activity) context).startActivityForResult(intent, 7);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void copy() {
						try {
							ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
							clipboard.setText(message.getContent());

							Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public synchronized void back() {
						new Thread(new Runnable() {

							@Override
							public void run() {
								try {
									String url = "";
									if (isGroupChat) {
										url = "Chat/CancelGroupMessageByToken?token=" + message.getToken();
									} else {
										url = "Chat/P2PCancelMessageByToken?token=" + message.getToken();
									}
									String json = HttpHelper.getAppApi(url);
									if (!TextUtils.isEmpty(json)) {
										JSONObject jsonObject = new JSONObject(json);
										final boolean flag = jsonObject.getBoolean("flag");
										final String message = jsonObject.getString("msg");
										if (!TextUtils.isEmpty(message)) {
											((BaseActivity) context).showToastOnActivity(message);
										}
										if (flag) {
											if (isGroupChat) {
												PushService.sendMessage("0201", AccountManager.getCurrentAccount().getUserId(), friendId + "",
														ChatMessageViewHolder.this.message.getToken(), "", groupInfo.getGroupId());
											} else {
												PushService.sendCommand("0199", AccountManager.getCurrentAccount().getUserId(), friendId + "", ChatMessageViewHolder.this.message
														.getToken(), "");
											}
											((Activity) context).runOnUiThread(new Runnable() {

												@Override
												public void run() {
													delete();
												}
											});
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).start();
					}

					@Override
					public synchronized void delete() {
						try {
							MessageStore messageStore = new MessageStore(context);
							messageStore.markRead(message.getToken());

							adapter.removeMessage(message);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void collect() {
						new Thread(new Runnable() {

							@Override
							public void run() {
								try {
									String contentTemp = "";
									String length = "";
									String type = "";

									switch (message.getType()) {
									case 1:
										type = "0100";
										contentTemp = message.getContent();
										break;
									case 2:
										type = "0103";
										contentTemp = message.getFilePath();
										break;
									case 3:
										type = "0101";
										contentTemp = message.getToUserId();
										length = message.getSortOrder() + "";
										break;
									case 4:
										type = "0104";
										contentTemp = message.getTitle();
										length = message.getVoiceLength();
										break;
									case 5:
										type = "0102";
										contentTemp = message.getQuoteSender();
										break;
									case 7:
										type = "0106";
										contentTemp = message.getImageUrl();
										length = message.getLatitude() + "," + message.getLongitude() + "," + message.getAddress() + "," + message.getDetailAddress();
										break;
									case 8:
										type = "0107";
										contentTemp = message.getContent();
										length = message.getMark();
										break;
									case 12:
										type = "0150";
										contentTemp = message.getContent();
										length = message.getFileSize();
										break;
									case 31:
										type = "0108";
										contentTemp = message.getToUserId();
										length = message.getSortOrder() + "";
										break;
									case 100:
									case 101:
									case 102:
									case 103:
										type = "";
										contentTemp = message.getContent();
										break;
									default:
										break;
									}

									contentTemp = Uri.encode(contentTemp);
									length = Uri.encode(length);

									String id = AccountManager.getCurrentAccount().getUserId();
									String fromId = message.getFromUserId();
									if (message.isValid()) {
										fromId = id;
									} else if (!isGroupChat) {
										fromId = friendId + "";
									}

									String url = "Chat/InsertToCollection?uid=" + id + "&fromid=" + fromId + "&type=" + type + "&strText=" + contentTemp + "&length=" + length + "&token="
											+ message.getToken() + "&yt=" + Uri.encode(message.getExtraJson());
									String json = HttpHelper.getAppApi(url);
									if (!TextUtils.isEmpty(json)) {
										JSONObject jsonObject = new JSONObject(json);
										final String msg = jsonObject.getString("msg");

										((Activity) context).runOnUiThread(new Runnable() {

											@Override
											public void run() {
												if (!TextUtils.isEmpty(msg)) {
													Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
												}
											}
										});
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).start();
					}

					@Override
					public void cloudDisk() {
						new Thread(new Runnable() {

							@Override
							public void run() {
								try {
									String contentTemp = "";
									String length = "";

									switch (message.getType()) {
									case 2:
										contentTemp = message.getFilePath();
										long size = FileSizeUtil.getFileSize(new File(message.getSenderAvatar()));
										if (size <= 0 || FileSizeUtil.isOverLimit(size)) {
											return;
										}
										length = FileSizeUtil.formatSize(size);
										break;
									case 4:
										contentTemp = message.getTitle();
										length = message.getVoiceLength();
										break;
									default:
										break;
									}

									contentTemp = Uri.encode(contentTemp);
									length = Uri.encode(length);

									String id = AccountManager.getCurrentAccount().getUserId();

									String url = "Chat/InsertToWoPan?uid=" + id + "&fromid=" + id + "&type=0104&strText=" + contentTemp + "&length=" + length + "&token="
											+ message.getToken() + "&yt=" + Uri.encode(message.getExtraJson());
									String json = HttpHelper.getAppApi(url);
									if (!TextUtils.isEmpty(json)) {
										JSONObject jsonObject = new JSONObject(json);
										final String msg = jsonObject.getString("msg");

										((Activity) context).runOnUiThread(new Runnable() {

											@Override
											public void run() {
												if (!TextUtils.isEmpty(msg)) {
													Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
												}
											}
										});
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).start();
					}

					@Override
					public void orderPlay() {
						adapter.detail.collectIntercomFrom(position);
					}

					@Override
					public void saveVideo() {
						try {
							String absPath = FileUtils.saveFile(message.getQuoteText(), System.currentTimeMillis() + "");
							if (!TextUtils.isEmpty(absPath)) {
								Toast.makeText(context, "文件已保存至" + absPath, Toast.LENGTH_LONG).show();
								String[] paths = new String[] { absPath };
								MediaScannerConnection.scanFile(context, paths, null, null);
							} else {
								Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, message);
				dialog.show();

				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
	};

	private View.OnClickListener applyFriendListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final ConfirmDialog dialog = new ConfirmDialog(context, "是否发送同事验证", "", "");
			dialog.setCanceledOnTouchOutside(false);
			dialog.setRightClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								String url = "Admin/ApplyFriend?userid=" + AccountManager.getCurrentAccount().getUserId() + "&friendid=" + friendId;
								String json = HttpHelper.getAppApi(url);
								if (!TextUtils.isEmpty(json)) {
									JSONObject jsonObject = new JSONObject(json);
									final String message = jsonObject.getString("options");
									boolean flag = jsonObject.getBoolean("flag");
									if (flag) {
										FriendCache.needsRefresh = true;
										PushService.sendCommand("0110", AccountManager.getCurrentAccount().getUserId(), friendId + "", AccountManager.getCurrentAccount().getNickname(), "");
									}
									((Activity) context).runOnUiThread(new Runnable() {

										@Override
										public void run() {
											try {
												Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
												dialog.dismiss();
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									});
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
			});
			dialog.show();
		}
	};

	private boolean isLoadingInfo = false;
	private View.OnClickListener viewSenderInfoListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!isLoadingInfo) {
				isLoadingInfo = true;

				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							String url = "Admin/GetInfo?userid=" + (isGroupChat ? message.getFromUserId() : (friendId + ""));
							String json = HttpHelper.getAppApi(url);
							if (!TextUtils.isEmpty(json)) {
								JSONObject jsonObject = new JSONObject(json);
								if (!jsonObject.isNull("options")) {
									jsonObject = jsonObject.getJSONObject("options");

									final UserInfo friend = new UserInfo();
									friend.setGender(jsonObject.getInt("Gender"));
									friend.setHeadImg(jsonObject.getString("HeadImg"));
									friend.setUserId(jsonObject.getString("ID"));
									friend.setAccount(jsonObject.getString("Account"));
									friend.setNickname(jsonObject.getString("NickName"));
									friend.setRemark(jsonObject.getString("Remark"));
									friend.setDisplay(jsonObject.optInt("Display"));
									friend.setSignature(jsonObject.getString("Signature"));

									((BaseActivity) context).runOnUiThread(new Runnable() {

										@Override
										public void run() {
											FriendPersinalInformation.friend = friend;
											Intent intent = new Intent(context, FriendPersinalInformation.class);
											intent.putExtra("isFromListDetail", true);
											((BaseActivity) context).startActivityForResult(intent, 5);
										}
									});
								}
							}

							isLoadingInfo = false;
						} catch (Exception e) {
							isLoadingInfo = false;
							e.printStackTrace();
						}
					}
				}).start();
			}
		}
	};

	private View.OnClickListener openProfileSettingListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				Intent intent = new Intent(context, PersonalInformationSetting.class);
				context.startActivity(intent);
			} catch (Exception e) {
			}
		}
	};

	private View.OnLongClickListener mentionSenderListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			if (isGroupChat) {
				String name = leftNickname.getText().toString().trim();
				adapter.detail.insertText("@" + name + " ");

				return true;
			} else {
				return false;
			}
		}
	};

}
