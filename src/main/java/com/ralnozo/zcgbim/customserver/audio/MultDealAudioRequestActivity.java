/*
 * Shows an incoming invitation to a multi-person voice call from caller. It rings, vibrates and
 * keeps the screen awake until the user answers or refuses, or time runs out. onCreate registers a
 * push listener, shows the caller's avatar and name, starts ringing, takes a wake lock and starts
 * a 30-second countdown thread. Answering sets MultAudioChatActivity.inCall. Refusing, pressing
 * Back or timing out sends command "0452" with the call's ids and sets finishRequested. onDestroy
 * removes the listener, stops ringing, releases the lock and marks the request answered, so the
 * countdown sends nothing.
 */
package com.ralnozo.zcgbim.customserver.audio;

import android.app.KeyguardManager;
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

public class MultDealAudioRequestActivity extends BaseActivity {

	/**
	 * Read here but never assigned in this class; bindCaller shows it and the push listener
	 * compares incoming ids against its user id.
	 */
	public static UserInfo caller;
	private ImageView callerPhoto;
	private TextView callerName;
	private ImageView agreeButton;
	private ImageView refuseButton;
	private ImageView voiceTypeIcon;
	private ImageLoader photoLoader;
	private String groupId = "";

	private NewsListener pushListener = new NewsListener() {

		@Override
		public void onNewsReceived(String message) {
			try {
				String[] arr = message.replaceFirst("\u307c\u2228", "").split("\u307c\u2228");
				for (int i = 0; i < arr.length; i++) {
					String msg = arr[i];

					if (msg.startsWith("1450") || msg.startsWith("1451")) {

					} else if (msg.startsWith("1452")) {// 新的参会人员
						MultAudioChatActivity.pendingParticipantId = PushPacketBuilder.trimmedSubstring(msg, 4, 20);
					} else if (msg.startsWith("1453")) {
						String uid = PushPacketBuilder.trimmedSubstring(msg, 4, 20);
						if (TextUtils.equals(uid, caller.getUserId())) { // 发起人取消呼叫
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									MultAudioChatActivity.finishRequested = true;
									setResult(RESULT_OK);
									MultDealAudioRequestActivity.this.finish();
								}
							});

						}

					} else if (msg.startsWith("1470")) {

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private ImageLoadListener photoCallback = new ImageLoadListener() {

		@Override
		public void onHeadPhotoDownloaded(ImageView imageView, String url) {

		}

		@Override
		public void onFileDownloaded(String url) {

		}

		@Override
		public void onImageDownloaded(ImageView imageView, String url) {
			try {
				imageView.setTag(url);
				photoLoader.loadImage(imageView, "", url, photoLoadCallback);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onVoiceDownloaded(String url) {
		}

		@Override
		public void onVideoThumbnailDownloaded(String url, ImageView imageView) {

		}

	};

	private MediaPlayer ringtonePlayer;
	private Vibrator vibrator;
	private PowerManager.WakeLock wakeLock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		// These flags let the screen show over the lock screen, dismiss the keyguard, turn the
		// display on and keep it on.
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.mult_deal_video_request_layout);
		groupId = getIntent().getStringExtra("groupid");
		// Registered here and removed in onDestroy.
		PushService.addMessageListener(pushListener);
		photoLoader = new ImageLoader(this);
		// The one player used for the ringtone; onPause or onDestroy releases it.
		ringtonePlayer = new MediaPlayer();
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		initViews();
		// initViews must run first, because bindCaller writes into callerPhoto and callerName.
		bindCaller();
		startRinging();
		acquireWakeLock();
		startTimeout();
	}

	private void acquireWakeLock() {
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// A dim-screen wake lock that also turns the screen on when taken; it is held with no
		// timeout until releaseWakeLock runs.
		wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.SCREEN_DIM_WAKE_LOCK,
				MultDealAudioRequestActivity.class.getName());
		// 获取wakeLock
		wakeLock.acquire();
	}

	private void releaseWakeLock() {
		// 释放wakeLock
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	@Override
	protected void onPause() {
		try {
			// 判断是否锁屏
			KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			boolean screenLocked = km.inKeyguardRestrictedInputMode();
			// Ringing and the wake lock stop only when the screen is on and not locked; while the
			// screen is locked, leaving the screen keeps the ring going.
			if (MainActivity.isScreenOn && !screenLocked) {
				stopRinging();
				releaseWakeLock();
				if (ringtonePlayer != null)
					ringtonePlayer.release();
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
			// Ends the countdown so no refusal is sent after the screen has closed.
			markAnswered();
			releaseWakeLock();
			if (ringtonePlayer != null)
				ringtonePlayer.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	private void startRinging() {
		try {
			// 电话响铃
			stopRinging();
			// The first value is a pause and the rest alternate on and off: wait 1s, vibrate 2s,
			// wait 1s, vibrate 2s. A repeat index of 0 loops from the start until cancel().
			long[] vibratorPattern = new long[] { 1000, 2000, 1000, 2000 };
			vibrator.vibrate(vibratorPattern, 0);
			// 系统铃声
			Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
			// 取当前铃声音量
			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			int currentRingerMode = audioManager.getStreamVolume(AudioManager.STREAM_RING);
			// The ring stream volume is read here; at 0 only the vibration runs.
			if (currentRingerMode != 0) {
				// reset() returns the player to its idle state so it can take a new data source
				// each time ringing starts.
				ringtonePlayer.reset();
				ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
				ringtonePlayer.setLooping(true);
				ringtonePlayer.setDataSource(this, ringtoneUri);
				ringtonePlayer.prepare();
				ringtonePlayer.start();
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	private void stopRinging() {
		try {
			if (vibrator != null)
				vibrator.cancel();
			// stop() is called only while playing, so calling this before anything starts does
			// nothing to the player.
			if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
				ringtonePlayer.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 加载人员头像
	ImageLoader.LoadCallback photoLoadCallback = new ImageLoader.LoadCallback() {

		@Override
		public void onImageLoaded(ImageView imageView, Bitmap bitmap, Object... params) {
			if (imageView != null) {
				if (bitmap != null) {
					String uid = (String) params[0];
					if (uid != null && uid.equals((String) imageView.getTag())) {
						imageView.setImageBitmap(bitmap);
					}
				}
			}
		}
	};

	/**
	 * A cached local image is loaded directly. Otherwise the default picture is shown while the
	 * remote image downloads to photoCallback.
	 */
	private void bindCaller() {
		if (caller != null) {
			if (!TextUtils.isEmpty(caller.getLocalHeadImg())
					&& ImageUtils.isCached(caller.getHeadImg(),
							caller.getLocalHeadImg())) {
				callerPhoto.setTag(caller.getLocalHeadImg());
				photoLoader.loadImage(callerPhoto, "", caller.getLocalHeadImg(), photoLoadCallback);
			} else {
				callerPhoto.setImageResource(R.drawable.touxiang);
				ImageUtils.downloadImage(callerPhoto, caller.getHeadImg(), photoCallback);
			}
			callerName.setText(caller.getNickname());
		}
	}

	private void initViews() {
		TextView callHint = (TextView) findViewById(R.id.deal_video_text);
		callHint.setText("邀请你进行多人语音聊天");
		callerPhoto = (ImageView) findViewById(R.id.deal_video_headphoto);
		callerName = (TextView) findViewById(R.id.deal_video_nickname);
		agreeButton = (ImageView) findViewById(R.id.deal_video_agree_linearLayout);
		agreeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Answering sends no command here; it only sets the flag and closes.
				MultAudioChatActivity.inCall = true;
				MultDealAudioRequestActivity.this.finish();
			}
		});
		refuseButton = (ImageView) findViewById(R.id.deal_video_refuse_linearLayout);
        refuseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The refusal is sent on a background thread, and the screen closes at once
				// without waiting for it.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						PushService.sendAudioCommand(
								"0452",
								AccountManager.getCurrentAccount().getUserId(), "",
								groupId, "",
								MultAudioChatActivity.localUserId,
								MultAudioChatActivity.remoteUserId);
						
					}
				}).start();
				MultAudioChatActivity.finishRequested = true;
				finish();
			}
		});
		voiceTypeIcon = (ImageView) findViewById(R.id.deal_video_agree_voice_type);
		voiceTypeIcon.setVisibility(View.GONE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back sends the same refusal and sets finishRequested; super then handles the key as
			// usual.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					PushService.sendAudioCommand(
							"0452",
							AccountManager.getCurrentAccount().getUserId(), "",
							groupId, "", MultAudioChatActivity.localUserId,
							MultAudioChatActivity.remoteUserId);
					
				}
			}).start();
			MultAudioChatActivity.finishRequested = true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Both fields are volatile because the countdown thread reads them while the UI thread and
	 * onDestroy write them.
	 */
	private volatile int elapsedSeconds = 1;
	private volatile boolean timedOut = false;

	private void startTimeout() {

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Starting at 1 with one-second sleeps, the loop ends after 30 sleeps, when
					// the count reaches 31. markAnswered sets it to 50, so the loop stops at the
					// next check.
					while (elapsedSeconds <= 30) {
						SystemClock.sleep(1000);
						elapsedSeconds++;
					}
					// The refusal is sent and the screen closed only if nothing has set timedOut
					// yet.
					if (!timedOut) {
						PushService.sendAudioCommand(
								"0452",
								AccountManager.getCurrentAccount().getUserId(), "",
								groupId, "", MultAudioChatActivity.localUserId, MultAudioChatActivity.remoteUserId);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								MultAudioChatActivity.finishRequested = true;
								MultDealAudioRequestActivity.this.finish();
								timedOut = true;
							}
						});
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Pushes the count past 30 so the countdown loop exits, and sets timedOut so the countdown
	 * sends no refusal.
	 */
	private void markAnswered() {
		elapsedSeconds = 50;
		timedOut = true;
	}

}
