/*
 * Shows an incoming multi-person video invitation: it lights the screen over the lock screen,
 * rings and vibrates, and displays the inviter held in the static user field. Results go back
 * through static fields of MultAllVideoChatActivity. Accepting sets inCall. Refusing, pressing
 * back or a 30 second timeout sends a 0512 video command with inviteIds and meetingId on a worker
 * thread and sets finishOnResume. A push listener closes the screen when a 1513 packet names the
 * shown inviter, and onDestroy stops the countdown before unregistering that listener.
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

public class MultAllDealVideoRequestActivity extends BaseActivity {

	private MediaPlayer ringPlayer;
	private Vibrator vibrator;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Must be assigned before launch, because bindUser reads it once during onCreate. The push
	 * listener matches finish packets against its id.
	 */
	public static UserInfo user = null;
	private ImageLoader imageLoader;
	private ImageView headPhoto;
	private TextView nickname;
	
	private ImageView agreeButton;
	private ImageView refuseButton;
	private ImageView voiceTypeView; // 类型标识
	
	/**
	 * Shared with the countdown thread. cancelTimeout sets waitSeconds to 50 and answered to true,
	 * which ends the loop and suppresses the timeout decline.
	 */
	private volatile int waitSeconds = 1;
	private volatile boolean answered = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = getWindow();
		// Shows the invitation over the lock screen, dismisses the keyguard, turns the display on
		// and keeps it on while visible.
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.mult_deal_video_request_layout);
		// Added before ringing so that 1512 and 1513 packets are handled for the whole time the
		// screen is visible.
		PushService.addMessageListener(pushListener);
		imageLoader = new ImageLoader(MultAllDealVideoRequestActivity.this);

		ringPlayer = new MediaPlayer();
		vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
		initViews();
		bindUser();
		startRinging();
		acquireWakeLock();
		startTimeoutCountdown();
	}

	private void acquireWakeLock() {
		// SCREEN_DIM_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP switches the screen on at acquire time.
		wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
						| PowerManager.SCREEN_DIM_WAKE_LOCK,
						MultAllDealVideoRequestActivity.class.getName());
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
			// Ringing and the wake lock are kept when the pause comes from the screen turning off
			// or the keyguard showing. They are only stopped when the user leaves an unlocked, lit
			// screen.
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
			cancelTimeout();
			PushService.removeMessageListener(pushListener);
			stopRinging();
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

			// Stops any current ring first, so calling this twice never leaves two vibrations
			// queued.
			stopRinging();

			long[] pattern = { 1000, 2000, 1000, 2000 };
			// The pattern alternates off and on durations: wait 1000 ms, vibrate 2000, wait 1000,
			// vibrate 2000. Repeat index 0 restarts it from the beginning.
			vibrator.vibrate(pattern, 0);

			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(this,
					RingtoneManager.TYPE_RINGTONE);

			AudioManager audioManager = (AudioManager) this
					.getSystemService(Context.AUDIO_SERVICE);
			// With ring volume at zero, only vibration runs. Otherwise the player is reset and set
			// up to loop the default ringtone on the ring stream.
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
				// Removes the first separator so that a leading one produces no empty item, then
				// splits the rest into separate commands.
				xml = xml.replaceFirst("ぼ∨", "");
				String[] items = xml.split("ぼ∨");

				for (int i = 0; i < items.length; i++) {
					String item = items[i];
					// A 1512 item records the id from trimmedSubstring(item, 4, 20) in
					// MultAllVideoChatActivity.pendingRejectId without closing this screen.
					if (item.startsWith("1512")) {
						MultAllVideoChatActivity.pendingRejectId = PushPacketBuilder
								.trimmedSubstring(item, 4, 20);
					} else if (item.startsWith("1513")) {
						String finishId = PushPacketBuilder.trimmedSubstring(
								item, 4, 20);
						// Only a 1513 item whose id equals the shown inviter's closes the screen.
						// Work is posted with runOnUiThread so finish runs on the main thread.
						if (TextUtils.equals(finishId, user.getUserId())) {
							MultAllDealVideoRequestActivity.this
									.runOnUiThread(new Runnable() {

										@Override
										public void run() {

											MultAllVideoChatActivity.finishOnResume = true;
											MultAllDealVideoRequestActivity.this
													.setResult(Activity.RESULT_OK);
											MultAllDealVideoRequestActivity.this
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
				// The url becomes the view's tag before loading, which is what imageLoadCallback
				// checks before showing a bitmap.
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
			// Shows the bitmap only if its first extra parameter still equals the view's tag, so
			// an outdated load cannot overwrite a newer photo.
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
			// A local photo is loaded directly when its path is non-empty and ImageUtils finds it.
			// Otherwise the default avatar is shown until the download finishes and imageCallback
			// loads it.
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

	/**
	 * Leaves the invitation text as the layout provides it.
	 */
	private void initViews() {
		headPhoto = (ImageView) findViewById(R.id.deal_video_headphoto);
		nickname = (TextView) findViewById(R.id.deal_video_nickname);
		agreeButton = (ImageView) findViewById(R.id.deal_video_agree_linearLayout);
		agreeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Accepting only sets inCall for MultAllVideoChatActivity and closes; no command
				// is sent here.
				MultAllVideoChatActivity.inCall = true;
				MultAllDealVideoRequestActivity.this.finish();

			}
		});
		refuseButton = (ImageView) findViewById(R.id.deal_video_refuse_linearLayout);
		refuseButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The decline command runs on its own thread so the main thread is not blocked;
				// the screen finishes immediately.
				new Thread(new Runnable() {

					@Override
					public void run() {
						PushService.sendVideoCommand("0512",
								AccountManager.getCurrentAccount().getUserId(), "", "",
								"", MultAllVideoChatActivity.inviteIds,
								MultAllVideoChatActivity.meetingId);

					}
				}).start();
				MultAllVideoChatActivity.finishOnResume = true;
				MultAllDealVideoRequestActivity.this.finish();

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
					PushService.sendVideoCommand("0512",
							AccountManager.getCurrentAccount().getUserId(), "", "", "",
							MultAllVideoChatActivity.inviteIds,
							MultAllVideoChatActivity.meetingId);

				}
			}).start();

			// After sending the decline and setting the flag, the key goes on to super, whose
			// default handling finishes the activity.
			MultAllVideoChatActivity.finishOnResume = true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	private void startTimeoutCountdown() {
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// With waitSeconds starting at 1, this sleeps 30 one-second steps, about 30
					// seconds, before deciding. Setting waitSeconds above 30 ends it early.
					while(waitSeconds <= 30) {
						SystemClock.sleep(1000);
						waitSeconds ++;
					}
					
					// Skipped once cancelTimeout has set answered, for example after onDestroy, so
					// a closed screen sends no late decline.
					if(!answered) {
						PushService.sendVideoCommand("0512",
								AccountManager.getCurrentAccount().getUserId(), "", "",
								"", MultAllVideoChatActivity.inviteIds,
								MultAllVideoChatActivity.meetingId);
						MultAllDealVideoRequestActivity.this.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								MultAllVideoChatActivity.finishOnResume = true;
								MultAllDealVideoRequestActivity.this.finish();
								MultAllDealVideoRequestActivity.this.answered = true;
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
		// 50 is simply past the loop limit of 30; answered covers the case where the loop has
		// already finished.
		waitSeconds = 50;
		answered = true;
	}

}
