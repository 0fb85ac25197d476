/*
 * Shows a full-screen incoming video call over the lock screen: it wakes the display, vibrates and
 * rings, and shows the caller from the static peerAccount. The accept and voice buttons only set
 * static flags on SingleVidoeChatActivity and finish. Refuse and Back set shouldFinish and send a
 * call request through ChatSessionManager. A push listener closes the screen when a message
 * segment starting with 1313 arrives. The head photo loads straight from a cached local file;
 * otherwise it goes through ImageUtils.downloadImage, which hands the path back to photoLoader.
 */
package com.ralnozo.zcgbim.customserver.video;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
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
import com.ralnozo.zcgbim.customserver.ChatSessionManager;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.push.NewsListener;
import com.ralnozo.zcgbim.push.PushService;
import com.ralnozo.zcgbim.utils.ImageLoadListener;
import com.ralnozo.zcgbim.utils.ImageUtils;

public class SingleDealVideoRequestActivity extends BaseActivity {
	private ImageLoader photoLoader;
	/**
	 * Must be assigned before this activity starts: bindPeerInfo skips binding when it is null,
	 * and the refuse and Back handlers read its user id without a check.
	 */
	public static UserInfo peerAccount;
	private ImageView headPhoto;
	private TextView nicknameText;
	private ImageView refuseLayout;
	private ImageView agreeLayout;
	private ImageView agreeVoiceButton;
	// 响铃播放器
	private MediaPlayer ringPlayer;
	private Vibrator vibrator;
	private WakeLock wakeLock;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		// These flags let the call screen appear above the keyguard and dismiss it, so the call
		// can be answered without unlocking first.
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.deal_video_request_layout);
		// This listener is removed in onDestroy, so it is paired with that call.
		PushService.addMessageListener(pushListener);
		photoLoader = new ImageLoader(this);
		// Created once here; startAlerting resets and reuses this same player rather than making a
		// new one.
		ringPlayer = new MediaPlayer();
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		bindViews();
		bindPeerInfo();
		startAlerting();
		acquireWakeLock();
	}
	
	private void acquireWakeLock() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP makes acquire() turn the screen on even if it was off when the
		// call arrived.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, SingleDealVideoRequestActivity.class.getName());
		wakeLock.acquire();
	}

	private void releaseWakeLock() {
		// Nulling the field after release means later calls do nothing, so onPause and any further
		// calls can run in either order.
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	
	@Override
	protected void onPause() {
		try {
			KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			// Alerting stops on pause only if MainActivity.isScreenOn is true and the keyguard is
			// not showing. A pause caused by locking or the screen going off keeps the ringing,
			// vibration and wake lock running.
			boolean lockStatus = km.inKeyguardRestrictedInputMode();
			if(MainActivity.isScreenOn){
				if(!lockStatus){// 屏幕未锁定时停止提醒
					stopAlerting();
					releaseWakeLock();
					if(ringPlayer != null) ringPlayer.release();
				}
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
			stopAlerting();
			releaseWakeLock();
			if(ringPlayer != null) ringPlayer.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	private void startAlerting(){
		try {
			// Stopping first means a repeat call does not leave earlier playback or vibration
			// running underneath the new alert.
			stopAlerting();
			
			// 震动
			long[] pattern = { 1000, 2000, 1000, 2000 };
			// The pattern is off/on pairs in ms: wait 1000, vibrate 2000, wait 1000, vibrate 2000,
			// which is a 6000 ms cycle. Repeat index 0 loops it from the start until
			// vibrator.cancel().
			vibrator.vibrate(pattern, 0);
			// 声音：系统默认铃声
			Uri soundUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);

			// 如果不是静音模式
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			int ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
			// With the ring stream at volume 0, only vibration runs. Because vibration starts
			// before this point, any exception below still leaves it active.
			if (ringVolume != 0) {
				// reset returns the reused player to its idle state, which setDataSource needs
				// after an earlier prepare or stop.
				ringPlayer.reset();
				ringPlayer.setAudioStreamType(AudioManager.STREAM_RING);
				ringPlayer.setLooping(true);
				ringPlayer.setDataSource(this, soundUri);
				ringPlayer.prepare();
				ringPlayer.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void stopAlerting(){
		try {
			if(vibrator != null) vibrator.cancel();
			// stop is called only while the player is playing.
			if(ringPlayer != null && ringPlayer.isPlaying()){
				ringPlayer.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void bindPeerInfo(){
		if(peerAccount != null){
			// The local file is used only when its path is non-empty and ImageUtils.isCached
			// accepts it for the URL. The tag is set first so photoLoadCallback accepts the
			// result.
			if(!TextUtils.isEmpty(peerAccount.getLocalHeadImg()) && ImageUtils.isCached(peerAccount.getHeadImg(), peerAccount.getLocalHeadImg())){
				headPhoto.setTag(peerAccount.getLocalHeadImg());
				photoLoader.loadImage(headPhoto, "", peerAccount.getLocalHeadImg(), photoLoadCallback);
			} else{
				// The placeholder stays until ImageUtils.downloadImage calls back; its onImageDownloaded then
				// sends the path to photoLoader.
				headPhoto.setImageResource(R.drawable.touxiang);
				ImageUtils.downloadImage(headPhoto, peerAccount.getHeadImg(), imageLoadCallback);
			}
			nicknameText.setText(peerAccount.getNickname());
		}
	}

	private void bindViews(){
		headPhoto = (ImageView)findViewById(R.id.deal_video_headphoto);
		nicknameText = (TextView)findViewById(R.id.deal_video_nickname);
		agreeLayout = (ImageView)findViewById(R.id.deal_video_agree_linearLayout);
		agreeLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				SingleVidoeChatActivity.needReconnect = true;
				finish();
			}});
		refuseLayout = (ImageView)findViewById(R.id.deal_video_refuse_linearLayout);
		refuseLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				SingleVidoeChatActivity.shouldFinish = true;
				// Refuse does not finish here. It sends code 10 with "0312", the current user's id
				// and the peer's id.
				ChatSessionManager.sendCallRequest(10, "0312", AccountManager.getCurrentAccount().getUserId(), peerAccount.getUserId(), SingleDealVideoRequestActivity.this, true);
			}});
		
		agreeVoiceButton = (ImageView)findViewById(R.id.deal_video_agree_voice_type);
		agreeVoiceButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SingleVidoeChatActivity.needReconnect = true;
				// Unlike the accept button, the voice button also sets hasCallEnded before
				// finishing.
				SingleVidoeChatActivity.hasCallEnded = true;
				finish();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back acts like refuse and returns true, so the default handling does not close the
		// activity.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			SingleVidoeChatActivity.shouldFinish = true;
			ChatSessionManager.sendCallRequest(10, "0312", AccountManager.getCurrentAccount().getUserId(), peerAccount.getUserId(), this, true);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	private NewsListener pushListener = new NewsListener() {

		@Override
		public void onNewsReceived(String data) {
			try {
				String protocolStrStart = "\u307c\u2228";
				// The leading marker is stripped so that split does not yield an empty first
				// segment. Each remaining segment begins with a four-digit code.
				data = data.replaceFirst(protocolStrStart, "");
				
				String[] objs = data.split(protocolStrStart);
				for(int i=0;i<objs.length;i++){
					String objStr = objs[i];
					// Segments starting with 1310, 1311 or 1312 are matched and deliberately
					// ignored.
					if(objStr.startsWith("1310") || objStr.startsWith("1311") || objStr.startsWith("1312")){
					} else if(objStr.startsWith("1313")){// 取消的呼叫请求
						// finish is posted to the UI thread, since this callback runs on whatever
						// thread PushService uses.
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								finish();
							}
						});
					}
				}
			} catch (Exception e) {		
				e.printStackTrace();
			}
		}
	};
	private ImageLoadListener imageLoadCallback = new ImageLoadListener() {

		@Override
		public void onVoiceDownloaded(String path) {
			
		}
		
		@Override
		public void onImageDownloaded(ImageView imgView, String path) {
			try {
				// The tag records which path this view expects, for the check in
				// photoLoadCallback.
				imgView.setTag(path);
				photoLoader.loadImage(imgView, "", path, photoLoadCallback);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onFileDownloaded(String loadPath) {
		}

		@Override
		public void onHeadPhotoDownloaded(ImageView imgView, String loadPath) {
			
		}

		@Override
		public void onVideoThumbnailDownloaded(String loadPath, ImageView imgView) {
			
		}
	};
	private ImageLoader.LoadCallback photoLoadCallback = new ImageLoader.LoadCallback() {
		
		@Override
		public void onImageLoaded( ImageView image, Bitmap result, Object... params) {
			if(image==null||result==null) return;
			String flagPath = (String) params[0];
			String curTag = (String)image.getTag();
			// A bitmap is applied only if params[0] equals the view's current tag. This stops a
			// late or unrelated load from overwriting the image now bound to the view.
			if(flagPath == null || !flagPath.equals(curTag)) return;
			
			image.setImageBitmap(result);			
		}
	};
}
