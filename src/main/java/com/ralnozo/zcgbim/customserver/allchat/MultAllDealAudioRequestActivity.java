/*
 * Shows an incoming multi-person voice chat invitation: it wakes the screen and shows over the
 * lock screen, rings and vibrates, and displays the inviter from the static user field. The
 * outcome goes back through static fields of MultAllAudioChatActivity. Accepting sets chatActive.
 * Refusing, pressing back or a 30 second timeout sends a 0552 audio command on a worker thread and
 * sets finishRequested. A push listener, registered in onCreate and removed in onDestroy, also
 * closes the screen when a 1553 packet names the shown user.
 */
package com.ralnozo.zcgbim.customserver.allchat;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.zcgbim.MainActivity;
import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.push.NewsListener;
import com.ralnozo.zcgbim.push.PushPacketBuilder;
import com.ralnozo.zcgbim.push.PushService;
import com.ralnozo.zcgbim.utils.ImageLoadListener;
import com.ralnozo.zcgbim.utils.ImageUtils;

public class MultAllDealAudioRequestActivity extends BaseActivity {

	private MediaPlayer ringPlayer;
	private Vibrator vibrator;
	private PowerManager.WakeLock wakeLock;
	/**
	 * The inviter shown by bindUser. It is read during onCreate, so it must be assigned before the
	 * activity starts; the push listener also compares incoming ids against it.
	 */
	public static UserInfo user = null;
	private ImageLoader imageLoader;
	private ImageView headPhoto;
	private TextView nickname;
	
	private ImageView agreeButton;
	private ImageView refuseButton;
	private ImageView voiceTypeView; // 类型标识
	
	/**
	 * Countdown state shared with the worker thread from startTimeoutCountdown. cancelTimeout
	 * pushes waitSeconds past 30 and sets answered, so the loop exits and no decline is sent.
	 */
	private int waitSeconds = 1;
	private boolean answered = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = getWindow();
		// Lets the invitation appear over the lock screen and light the display even when the
		// device is asleep.
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.mult_deal_video_request_layout);
		// Registered before ringing starts so that cancellation packets are seen from the first
		// moment.
		PushService.addMessageListener(pushListener);
		imageLoader = new ImageLoader(MultAllDealAudioRequestActivity.this);

		ringPlayer = new MediaPlayer();
		vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
		initViews();
		bindUser();
		startRinging();
		acquireWakeLock();
		startTimeoutCountdown();
	}

	private void acquireWakeLock() {
		// ACQUIRE_CAUSES_WAKEUP makes acquiring the lock turn the screen on, rather than only keep
		// it on.
		wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
						| PowerManager.SCREEN_DIM_WAKE_LOCK,
						MultAllDealAudioRequestActivity.class.getName());
		wakeLock.acquire();
	}

	private void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	@Override
	protected void onPause() {
		try {
			KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			boolean locked = km.inKeyguardRestrictedInputMode();
			// Ringing stops only when the pause happens with the screen on and the keyguard not
			// showing, such as when the user moves to another screen. A pause caused by the screen
			// switching off or locking keeps the ringer, vibration and wake lock going.
			if (MainActivity.isScreenOn && !locked) {
				stopRinging();
				releaseWakeLock();
				if (ringPlayer != null)
					ringPlayer.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		try {
			PushService.removeMessageListener(pushListener);
			stopRinging();
			cancelTimeout();
			releaseWakeLock();
			if (ringPlayer != null)
				ringPlayer.release();

		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	private void startRinging() {
		try {

			// Clearing any earlier ring first keeps repeated calls from stacking vibrations or
			// reconfiguring a playing player.
			stopRinging();

			long[] pattern = { 1000, 2000, 1000, 2000 };
			// Repeat index 0 loops the whole pattern (1000 ms off, 2000 ms on, 1000 off, 2000 on)
			// until stopRinging cancels it.
			vibrator.vibrate(pattern, 0);

			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(this,
					RingtoneManager.TYPE_RINGTONE);

			AudioManager audioManager = (AudioManager) this
					.getSystemService(Context.AUDIO_SERVICE);
			// The ringtone plays only when ring volume is non-zero, but vibration has already
			// started regardless. reset returns the player to an idle state so it can take a new
			// data source.
			if (audioManager
					.getStreamVolume(AudioManager.STREAM_RING) != 0) {
				ringPlayer.reset();
				ringPlayer.setAudioStreamType(AudioManager.STREAM_RING);
				ringPlayer.setLooping(true);
				ringPlayer.setDataSource(this, uri);
				ringPlayer.prepare();
				ringPlayer.start();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void stopRinging() {
		try {
			if (vibrator != null) {
				vibrator.cancel();
			}

			if (ringPlayer != null && ringPlayer.isPlaying()) {
				ringPlayer.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private NewsListener pushListener = new NewsListener() {

		@Override
		public void onNewsReceived(String xml) {
			try {
				// Removes the first separator so that a packet starting with it yields no empty
				// leading item. The rest splits into individual commands.
				xml = xml.replaceFirst("ぼ∨", "");
				String[] items = xml.split("ぼ∨");

				for (int i = 0; i < items.length; i++) {
					String item = items[i];
					// Stores the id from trimmedSubstring(item, 4, 20) for
					// MultAllAudioChatActivity; this screen stays open.
					if (item.startsWith("1552")) {
						MultAllAudioChatActivity.pendingLeaveId = PushPacketBuilder
								.trimmedSubstring(item, 4, 20);
					} else if (item.startsWith("1553")) {
						String finishId = PushPacketBuilder.trimmedSubstring(
								item, 4, 20);
						// Only a finish packet naming the shown inviter closes the screen.
						// runOnUiThread makes setResult and finish run on the main thread,
						// whatever thread delivers the push.
						if (TextUtils.equals(finishId, user.getUserId())) {
							MultAllDealAudioRequestActivity.this
									.runOnUiThread(new Runnable() {

										@Override
										public void run() {

											MultAllAudioChatActivity.finishRequested = true;
											MultAllDealAudioRequestActivity.this
													.setResult(Activity.RESULT_OK);
											MultAllDealAudioRequestActivity.this
													.finish();

										}
									});
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	private ImageLoadListener imageCallback = new ImageLoadListener() {

		@Override
		public void onFileDownloaded(String url) {
		}

		@Override
		public void onImageDownloaded(ImageView imageView, String url) {
			try {
				// Tags the view with the downloaded url so that imageLoadCallback accepts only the
				// bitmap for this load.
				imageView.setTag(url);
				imageLoader.loadImage(imageView, "", url, imageLoadCallback);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onVoiceDownloaded(String url) {

		}

		@Override
		public void onHeadPhotoDownloaded(ImageView imageView, String url) {

		}

		@Override
		public void onVideoThumbnailDownloaded(String group, ImageView imageView) {

		}
	};

	private ImageLoader.LoadCallback imageLoadCallback = new ImageLoader.LoadCallback() {
		@Override
		public void onImageLoaded(ImageView view, Bitmap map, Object... params) {
			// Drops any result whose first extra parameter no longer matches the view's tag, so a
			// late bitmap for an older path never replaces the current one.
			if (view != null && map != null) {
				String uri = (String) params[0];
				if (uri != null && uri.equals(view.getTag())) {
					view.setImageBitmap(map);
				}
			}
		}

	};

	// 绑定用户到界面
	private void bindUser() {
		if (user != null) {
			// Uses the local file when a path is set and ImageUtils reports it present. Otherwise
			// it shows the default avatar and downloads, and imageCallback then loads the result.
			if (!TextUtils.isEmpty(user.getLocalHeadImg())
					&& ImageUtils.isCached(user.getHeadImg(), user.getLocalHeadImg())) {
				headPhoto.setTag(user.getLocalHeadImg());
				imageLoader.loadImage(headPhoto, "", user.getLocalHeadImg(), imageLoadCallback);
			} else {
				headPhoto.setImageResource(R.drawable.touxiang);//默认头像
				ImageUtils.downloadImage(headPhoto, user.getHeadImg(), imageCallback);
			}
			nickname.setText(user.getNickname());
		}
	}

	private void initViews() {
		TextView voiceTypeText=(TextView)findViewById(R.id.deal_video_text);
		voiceTypeText.setText("邀请你进行多人语音聊天");
		headPhoto = (ImageView) findViewById(R.id.deal_video_headphoto);
		nickname = (TextView) findViewById(R.id.deal_video_nickname);
		agreeButton = (ImageView) findViewById(R.id.deal_video_agree_linearLayout);
		agreeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Accepting sends no command here; it only sets the flag for
				// MultAllAudioChatActivity and closes the screen.
				MultAllAudioChatActivity.chatActive = true;
				MultAllDealAudioRequestActivity.this.finish();

			}
		});
		refuseButton = (ImageView) findViewById(R.id.deal_video_refuse_linearLayout);
		refuseButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The decline is sent off the main thread, and the screen closes without waiting
				// for it.
				new Thread(new Runnable() {

					@Override
					public void run() {
						PushService.sendAudioCommand(
								"0552",
								AccountManager.getCurrentAccount().getUserId(),
								"",
								"",
								"",
								MultAllAudioChatActivity.callId,
								MultAllAudioChatActivity.peerId);

					}
				}).start();
				MultAllAudioChatActivity.finishRequested = true;
				MultAllDealAudioRequestActivity.this.finish();

			}
		});
		voiceTypeView=(ImageView)findViewById(R.id.deal_video_agree_voice_type);
		voiceTypeView.setVisibility(View.GONE);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					PushService.sendAudioCommand("0552",
							AccountManager.getCurrentAccount().getUserId(), "", "", "",
							MultAllAudioChatActivity.callId,
							MultAllAudioChatActivity.peerId);

				}
			}).start();

			// The decline is sent and the flag is set, then super handles the key, which by
			// default finishes the activity.
			MultAllAudioChatActivity.finishRequested = true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	private void startTimeoutCountdown() {
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Starting from 1, the loop sleeps 30 times, about 30 seconds, unless
					// cancelTimeout sets waitSeconds to 50 and ends it at the next check.
					while(waitSeconds <= 30) {
						SystemClock.sleep(1000);
						waitSeconds ++;
					}
					
					// answered is true once cancelTimeout has run, so a screen that was already
					// destroyed sends no timeout decline.
					if(!answered) {
						PushService.sendAudioCommand("0552",
								AccountManager.getCurrentAccount().getUserId(), "", "", "",
								MultAllAudioChatActivity.callId,
								MultAllAudioChatActivity.peerId);
						MultAllDealAudioRequestActivity.this.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								MultAllAudioChatActivity.finishRequested = true;
								MultAllDealAudioRequestActivity.this.finish();
								answered = true;
							}
						});
						
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
				
			}
		}).start();
	}
	
	private void cancelTimeout() {
		// Any value above 30 ends the countdown loop. answered also blocks the decline if the loop
		// has already exited.
		waitSeconds = 50;
		answered = true;
	}

}
