/*
 * Shows an incoming voice-call screen that can appear over the lock screen and wakes the display.
 * It rings and vibrates until the user answers or declines, or a push message closes it. onCreate
 * sets the window flags, registers a push listener and builds the image loader, player and
 * vibrator. It then fills in the caller from the static peerUser, starts ringing and takes a wake
 * lock. Answering and declining set static flags on SingleAudioChatActivity, and declining also
 * sends a call request to the peer. Ringing, the wake lock and the player are torn down in onPause
 * only when the screen is on and unlocked, and always in onDestroy.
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
import com.ralnozo.zcgbim.customserver.ChatSessionManager;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.push.NewsListener;
import com.ralnozo.zcgbim.push.PushService;
import com.ralnozo.zcgbim.utils.ImageLoadListener;
import com.ralnozo.zcgbim.utils.ImageUtils;

/**
 * 语音通话来电界面
 *
 */
public class SingleDealAudioRequestActivity extends BaseActivity {
    /**
     * Read by showPeerInfo and both decline paths. When it is null, no caller details are shown
     * and declining finishes without sending anything.
     */
    public static UserInfo peerUser;
    private TextView nickname;
    private ImageView headPhoto;
    private ImageView agreeVoiceTypeView;
    private ImageView agreeView;
    private ImageView refuseView;

    private ImageLoader photoLoader;
    /**
     * Created once in onCreate and reused; startRinging resets it before giving it a data source.
     */
    private MediaPlayer ringPlayer;
    private Vibrator vibrator;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        // 在锁屏上显示来电界面，点亮屏幕并保持常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // initViews rewrites this layout's prompt text for a voice call and hides its voice-type
        // button.
        super.setContentView(R.layout.deal_video_request_layout);
        // 注册推送监听器
        PushService.addMessageListener(this.pushListener);

        this.photoLoader = new ImageLoader(this);
        this.ringPlayer = new MediaPlayer();
        this.vibrator = (Vibrator) this
                .getSystemService(Context.VIBRATOR_SERVICE);

        // Must run before showPeerInfo, which writes to headPhoto and nickname; those stay null
        // until findViewById fills them here.
        initViews();
        this.showPeerInfo();
        // Needs the vibrator and ringPlayer created above.
        this.startRinging();
        this.acquireWakeLock();

    }

    @SuppressWarnings("deprecation")
    private void acquireWakeLock() {
        PowerManager pm = (PowerManager) this
                .getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time. The lock is held with no
        // timeout until releaseWakeLock runs.
        this.wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                SingleDealAudioRequestActivity.class.getName());
        this.wakeLock.acquire();
    }

    /**
     * Nulls the field after releasing, so the second call from onDestroy after onPause does
     * nothing.
     */
    private void releaseWakeLock() {
        // 释放
        if (null != this.wakeLock) {
            this.wakeLock.release();
            this.wakeLock = null;
        }
    }

    private PowerManager.WakeLock wakeLock;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        try {
            KeyguardManager mKeyguardManager = ((KeyguardManager) getSystemService(KEYGUARD_SERVICE));

            boolean locked = mKeyguardManager.inKeyguardRestrictedInputMode();

            // Teardown happens here only when MainActivity reports the screen on and the keyguard
            // is not showing. While locked or dark, the call keeps ringing through a pause.
            if (MainActivity.isScreenOn && !locked) {
                this.stopRinging();
                this.releaseWakeLock();
                if (null != this.ringPlayer) {
                    this.ringPlayer.release();
                }

            }
        } catch (Exception e) {
            // Exceptions are printed and swallowed so that super.onPause still runs.
            e.printStackTrace();
        }
        super.onPause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        try {
            // 注销推送监听器
            PushService.removeMessageListener(this.pushListener);
            // Runs unconditionally, covering the cases onPause skipped.
            this.stopRinging();
            this.releaseWakeLock();
            if (null != this.ringPlayer) {
                this.ringPlayer.release();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();

    }

    // 推送监听
    private NewsListener pushListener = new NewsListener() {

        @Override
        public void onNewsReceived(String message) {
            // Drops the first delimiter before splitting, so a leading delimiter does not produce
            // an empty first part. Each part is then checked by its prefix.
            try {
                String[] messageList = message.replaceFirst("\u307c\u2228", "")
                        .split("\u307c\u2228");
                for (int i = 0; i < messageList.length; i++) {
                    String msg = messageList[i];
                    // Parts starting with 1350, 1351 or 1352 are skipped, as is any other part not
                    // starting with 1353; only a 1353 part acts.
                    if (!msg.startsWith("1350") && !msg.startsWith("1351")
                            && !msg.startsWith("1352")) {
                        if (msg.startsWith("1353")) {
                            // 收到1353消息时关闭界面
                            SingleDealAudioRequestActivity.this
                                    .runOnUiThread(new Runnable() {

                                        // runOnUiThread runs this at once on the UI thread or
                                        // posts it there, since finish touches the activity from a
                                        // listener callback.
                                        @Override
                                        public void run() {
                                            SingleDealAudioRequestActivity.this
                                                    .finish();

                                        }
                                    });
                        }
                    }
                }
            } catch (Exception e) {
                // A malformed message is printed and ignored; the screen stays open.
                e.printStackTrace();
            }
        }

    };

    private void startRinging() {
        try {
            // Clears any earlier vibration or playback so repeated calls don't stack.
            this.stopRinging();
            // 启动震动
            long[] vibrationPattern = {1000, 2000, 1000, 2000,};
            // Repeat index 0 loops the whole pattern from its first element. That gives a 6000 ms
            // cycle of 1000 off, 2000 on, 1000 off and 2000 on, until stopRinging cancels it.
            this.vibrator.vibrate(vibrationPattern, 0);
            // 启动铃声
            Uri ringUri = RingtoneManager.getActualDefaultRingtoneUri(this,
                    RingtoneManager.TYPE_RINGTONE);
            AudioManager audioManager = (AudioManager) this
                    .getSystemService(Context.AUDIO_SERVICE);
            // The ringtone plays only when the ring stream volume is non-zero; otherwise only the
            // vibration runs.
            boolean ringerEnabled = (audioManager
                    .getStreamVolume(AudioManager.STREAM_RING) != 0);
            if (ringerEnabled) {
                // reset returns the player to idle so setDataSource is accepted. prepare is
                // synchronous, and any failure in this setup lands in the catch while vibration
                // keeps running.
                this.ringPlayer.reset();
                this.ringPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                this.ringPlayer.setLooping(true);
                this.ringPlayer.setDataSource(this, ringUri);
                this.ringPlayer.prepare();
                this.ringPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopRinging() {
        // Each resource is null-checked and the player is stopped only while playing. Any
        // exception is printed.
        try {
            // 停止铃声和震动
            if (null != this.vibrator) {
                this.vibrator.cancel();
            }

            if (null != this.ringPlayer) {
                if (this.ringPlayer.isPlaying()) {
                    this.ringPlayer.stop();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示通话信息
     */
    private void showPeerInfo() {
        // Uses the local file when a local path exists and ImageUtils reports it cached. Otherwise
        // it shows the default avatar and downloads, and imageLoadListener later loads the
        // downloaded file. The view's tag is set to the path imageLoadCallback compares against.
        if (null != peerUser) {

            if (!TextUtils.isEmpty(peerUser.getLocalHeadImg())
                    && ImageUtils.isCached(peerUser.getHeadImg(),
                    peerUser.getLocalHeadImg())) {
                this.headPhoto.setTag(peerUser.getLocalHeadImg());
                this.photoLoader.loadImage(this.headPhoto, "",
                        peerUser.getLocalHeadImg(),
                        this.imageLoadCallback);
            } else {
                // 显示默认头像并下载头像
                this.headPhoto.setImageResource(R.drawable.touxiang);
                ImageUtils.downloadImage(this.headPhoto,
                        peerUser.getHeadImg(),
                        imageLoadListener);
            }

            this.nickname.setText(peerUser.getNickname());

        }
    }

    /**
     * Only onImageDownloaded acts; every other callback is empty.
     */
    private ImageLoadListener imageLoadListener = new ImageLoadListener() {

        @Override
        public void onVoiceDownloaded(String path) {

        }

        @Override
        public void onImageDownloaded(ImageView imageView, String path) {

            try {
                // The tag is set before loading so that imageLoadCallback's path check accepts
                // this bitmap.
                imageView.setTag(path);
                SingleDealAudioRequestActivity.this.photoLoader.loadImage(
                        imageView, "", path,
                        SingleDealAudioRequestActivity.this.imageLoadCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onHeadPhotoDownloaded(ImageView imageView, String path) {

        }

        @Override
        public void onVideoThumbnailDownloaded(String path, ImageView imageView) {

        }

        @Override
        public void onFileDownloaded(String path) {

        }

    };

    /**
     * params[0] is taken as the requested path. A bitmap is applied only when that path equals the
     * view's current tag, so an older load is dropped. For example, with tag "/b.png", a callback
     * for "/a.png" is ignored.
     */
    private ImageLoader.LoadCallback imageLoadCallback = new ImageLoader.LoadCallback() {
        @Override
        public void onImageLoaded(ImageView imageView, Bitmap bitmap,
                                  Object... params) {
            if (null != imageView && null != bitmap) {
                String path = (String) params[0];
                if (null != path && path.equals((String) imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    };

    /**
     * 初始化UI
     */
    private void initViews() {

        TextView voice_text=(TextView) findViewById(R.id.deal_video_text);
        voice_text.setText("邀请你进行语音交流");

        this.headPhoto = (ImageView) findViewById(R.id.deal_video_headphoto);
        this.nickname = (TextView) findViewById(R.id.deal_video_nickname);

        this.agreeView = (ImageView) findViewById(R.id.deal_video_agree_linearLayout);
        this.agreeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Answering only sets needReconnect and closes this screen; nothing is sent from
                // here.
                SingleAudioChatActivity.needReconnect = true;
                finish();
            }
        });

        this.refuseView = (ImageView) findViewById(R.id.deal_video_refuse_linearLayout);
        this.refuseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 拒绝时发送信息
                SingleAudioChatActivity.closeRequested = true;
                if (null == peerUser) {
                    finish();
                    return;
                }
                // Sends code 11 with "0352" from the current account to the peer. This handler
                // does not call finish afterwards.
                ChatSessionManager.sendCallRequest(11,
                        "0352",
                        AccountManager.getCurrentAccount().getUserId(),
                        peerUser.getUserId(),
                        SingleDealAudioRequestActivity.this, true);

            }
        });

        this.agreeVoiceTypeView = (ImageView) findViewById(R.id.deal_video_agree_voice_type);
        // Hidden because this screen offers no choice of call type.
        this.agreeVoiceTypeView.setVisibility(View.GONE);
    }

    /**
     * Back acts like decline and returns true, so the default back handling never runs. With a
     * peer present, the message is sent and the screen stays open.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 后退键视为拒绝
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (null == peerUser) {
                SingleAudioChatActivity.closeRequested = true;
                finish();
                return true;
            }
            ChatSessionManager.sendCallRequest(
                    11,
                    "0352",
                    AccountManager.getCurrentAccount().getUserId(),
                    peerUser.getUserId(),
                    SingleDealAudioRequestActivity.this, true);
            SingleAudioChatActivity.closeRequested = true;
            return true;
        } else {
            // Every key other than back gets the default handling.
            return super.onKeyDown(keyCode, event);
        }
    }

}
