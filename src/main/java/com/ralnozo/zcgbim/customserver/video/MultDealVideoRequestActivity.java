/*
 * Shows an incoming multi-person video call over the lock screen, rings and vibrates, and waits
 * for the user to accept, refuse or let it time out. onCreate registers a push listener, builds
 * the views, fills in the caller from the static currentAccount, starts ringing, takes a wake lock
 * and launches a background countdown. Accepting, refusing, timing out or a matching push item all
 * close the activity, and the outcome is passed on through static fields of MultVidoeChatActivity
 * (inCall, exitPending, pendingRemoveIds). onDestroy stops the countdown, unregisters the listener
 * and stops the ringtone.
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

public class MultDealVideoRequestActivity extends BaseActivity {
    /**
     * Static caller shown on this screen; it has to be set before the activity starts, because
     * refreshCallerInfo reads it in onCreate and the push listener compares incoming user ids
     * against it.
     */
    public static UserInfo currentAccount;
    private ImageView headPhoto;
    private TextView nicknameText;
    private ImageView agreeButton;
    private ImageView refuseButton;
    private ImageView voiceTypeIcon;
    /**
     * Read from the "groupid" extra and sent back in every refuse command.
     */
    private String groupId = "";
    private ImageLoader photoLoader;
    private MediaPlayer ringtonePlayer;
    private Vibrator vibrator;
    private PowerManager.WakeLock wakeLock;
    /**
     * A push body is a run of items joined by a separator; the leading separator is removed first
     * so that split does not yield an empty first item, then each item is dispatched on its
     * four-character prefix.
     */
    private NewsListener pushListener = new NewsListener() {
        @Override
        public void onNewsReceived(String bodyData) {
            try {
                bodyData = bodyData.replaceFirst("ぼ∨", "");
                String[] items = bodyData.split("ぼ∨");
                for (int i = 0; i < items.length; i++) {
                    String item = items[i];
                    if (item.startsWith("1410")) {

                    } else if (item.startsWith("1411")) {

                    } else if (item.startsWith("1412")) {
                        // Characters 4 to 20 of the item hold a user id, trimmed by
                        // trimmedSubstring, and it is handed to the chat screen through a static
                        // field.
                        MultVidoeChatActivity.pendingRemoveIds = PushPacketBuilder.trimmedSubstring(item, 4, 20);
                    } else if (item.startsWith("1413")) {
                        String userId = PushPacketBuilder.trimmedSubstring(item, 4, 20);
                        // Only an item naming the caller shown here closes this screen; items
                        // naming other users are ignored.
                        if (TextUtils.equals(userId, currentAccount.getUserId())) {
                            // Posted with runOnUiThread so that setResult and finish run on the UI
                            // thread, whatever thread delivered the push.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    MultVidoeChatActivity.exitPending = true;
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            });
                        }
                    } else if (item.startsWith("1420")) {

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Used only when the avatar is not cached: onImageDownloaded is the only callback that acts,
     * tagging the view with the resolved URL and loading it; the other callbacks leave the default
     * avatar in place.
     */
    private ImageLoadListener avatarListener = new ImageLoadListener() {
        @Override
        public void onVoiceDownloaded(String avatarKey) {

        }

        @Override
        public void onImageDownloaded(ImageView img, String url) {
            try {
                // The tag is what avatarCallback compares against, so a bitmap that arrives after
                // the view has been retagged is dropped.
                img.setTag(url);
                photoLoader.loadImage(img, "", url, avatarCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onVideoThumbnailDownloaded(String avatarUrl, ImageView img) {

        }

        @Override
        public void onFileDownloaded(String avatarKey) {

        }

        @Override
        public void onHeadPhotoDownloaded(ImageView img, String avatarUrl) {

        }
    };
    /**
     * Draws the bitmap only when the first extra parameter still equals the view's tag, which is
     * set to the URL just before loadImage; a null view, bitmap or tag means nothing is drawn.
     */
    private ImageLoader.LoadCallback avatarCallback = new ImageLoader.LoadCallback() {
        @Override
        public void onImageLoaded(ImageView img, Bitmap bm, Object... params) {
            if (img == null)
                return;

            if (bm == null)
                return;

            String tag = (String) params[0];
            if (tag == null)
                return;

            if (tag.equals((String) img.getTag())) {
                img.setImageBitmap(bm);
            }
        }
    };
    /**
     * Advanced once a second by the startTimeout thread, whose loop ends once it passes 30;
     * cancelTimeout jumps it to 50 so that the loop ends at its next check.
     */
    private volatile int waitSeconds = 1;
    /**
     * Checked by the countdown thread after its loop; once cancelTimeout has set it, no refuse
     * command is sent.
     */
    private volatile boolean timedOut = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // These flags let the call screen show over the keyguard and dismiss it, and turn the
        // display on and keep it on while the call is ringing.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.mult_deal_video_request_layout);

        groupId = getIntent().getStringExtra("groupid");
        PushService.addMessageListener(pushListener);

        photoLoader = new ImageLoader(MultDealVideoRequestActivity.this);
        ringtonePlayer = new MediaPlayer();
        vibrator = ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE));

        // Order matters: initViews must run before refreshCallerInfo, which writes into headPhoto
        // and nicknameText, and ringtonePlayer and vibrator must exist before startRinging uses
        // them.
        initViews();
        refreshCallerInfo();
        startRinging();
        acquireWakeLock();

        startTimeout();
    }

    private void acquireWakeLock() {
        PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // SCREEN_DIM_WAKE_LOCK combined with ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire;
        // the lock has no timeout and is held until releaseWakeLock.
        int wakeLockFlags = PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
        wakeLock = mPowerManager.newWakeLock(wakeLockFlags, MultDealVideoRequestActivity.class.getName());
        wakeLock.acquire();
    }

    private void releaseWakeLock() {
        // Nulling the field after release makes any later call a no-op.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    @Override
    protected void onPause() {
        try {
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            // A pause while the screen is on and not locked stops ringing, drops the wake lock and
            // releases the player; a pause with the screen off or the keyguard active keeps all
            // three going.
            boolean locked = km.inKeyguardRestrictedInputMode();
            if (MainActivity.isScreenOn && !locked) {
                stopRinging();
                releaseWakeLock();
                if (ringtonePlayer != null) {
                    ringtonePlayer.release();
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
            // Cancelled first so that the countdown thread skips its refuse command once the
            // activity is being destroyed.
            cancelTimeout();
            PushService.removeMessageListener(pushListener);
            stopRinging();
            releaseWakeLock();
            if (ringtonePlayer != null) {
                ringtonePlayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    private void startRinging() {
        try {
            // Stopping first keeps a repeated call from stacking vibrations or restarting the
            // player while it is still playing.
            stopRinging();
            // Durations in milliseconds, alternating off and on: 1 s wait, 2 s buzz, 1 s wait, 2 s
            // buzz; repeat index 0 loops the whole pattern until cancel.
            long[] pattern = {1000, 2000, 1000, 2000};
            vibrator.vibrate(pattern, 0);
            Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The ringtone plays only when the ring stream volume is non-zero; with it muted, only
            // the vibration runs.
            if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                // reset returns the player to idle, which setDataSource requires if the player was
                // used before.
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
            if (vibrator != null) {
                vibrator.cancel();
            }

            if (ringtonePlayer != null) {
                if (ringtonePlayer.isPlaying()) {
                    ringtonePlayer.stop();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshCallerInfo() {
        if (currentAccount != null) {
            // A cached avatar is loaded straight from its URL; otherwise the default drawable is
            // shown and ImageUtils.loadAvatar resolves the key, continuing in avatarListener.
            if (!TextUtils.isEmpty(currentAccount.getLocalHeadImg()) && ImageUtils.isCached(currentAccount.getHeadImg(), currentAccount.getLocalHeadImg())) {
                headPhoto.setTag(currentAccount.getLocalHeadImg());
                photoLoader.loadImage(headPhoto, "", currentAccount.getLocalHeadImg(), avatarCallback);
            } else {
                headPhoto.setImageResource(R.drawable.touxiang);
                ImageUtils.downloadImage(headPhoto, currentAccount.getHeadImg(), avatarListener);
            }
            nicknameText.setText(currentAccount.getNickname());
        }
    }

    private void initViews() {
        headPhoto = (ImageView) findViewById(R.id.deal_video_headphoto);
        nicknameText = (TextView) findViewById(R.id.deal_video_nickname);

        agreeButton = (ImageView) findViewById(R.id.deal_video_agree_linearLayout);
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting only sets the static inCall flag and closes; no command is sent from
                // here.
                cancelTimeout();
                MultVidoeChatActivity.inCall = true;
                finish();
            }
        });

        refuseButton = (ImageView) findViewById(R.id.deal_video_refuse_linearLayout);
        refuseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sent on a new thread so the send does not block the UI thread; finish runs
                // without waiting for it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Same refuse command as the back key and the timeout: the user's own id,
                        // the group, and the invitee ids and call id held by
                        // MultVidoeChatActivity.
                        PushService.sendVideoCommand("0412", AccountManager.getCurrentAccount()
                                .getUserId(), "", groupId, "", MultVidoeChatActivity.inviteeIds, MultVidoeChatActivity.callId);
                    }
                }).start();
                MultVidoeChatActivity.exitPending = true;
                finish();
            }
        });

        voiceTypeIcon = (ImageView) findViewById(R.id.deal_video_agree_voice_type);
        voiceTypeIcon.setVisibility(View.GONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the refuse command and sets exitPending, then falls through to the default
        // handling, which closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PushService.sendVideoCommand("0412", AccountManager.getCurrentAccount()
                            .getUserId(), "", groupId, "", MultVidoeChatActivity.inviteeIds, MultVidoeChatActivity.callId);
                }
            }).start();
            MultVidoeChatActivity.exitPending = true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // Refuses the call automatically when it is not answered within about 30 seconds
    private void startTimeout() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // waitSeconds starts at 1, so the loop sleeps 30 times, about 30 seconds in
                    // all; if cancelTimeout sets it to 50, the loop exits within the next second.
                    while (waitSeconds <= 30) {
                        SystemClock.sleep(1000);
                        waitSeconds++;
                    }

                    boolean send;
                    synchronized (MultDealVideoRequestActivity.this) {
                        send = !timedOut;
                        timedOut = true;
                    }
                    if (send) {
                        PushService.sendVideoCommand("0412", AccountManager.getCurrentAccount()
                                .getUserId(), "", groupId, "", MultVidoeChatActivity.inviteeIds, MultVidoeChatActivity.callId);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MultVidoeChatActivity.exitPending = true;
                                finish();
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
     * Called from onDestroy; it ends the countdown loop and stops the refuse command from being
     * sent.
     */
    private void cancelTimeout() {
        synchronized (MultDealVideoRequestActivity.this) {
            waitSeconds = 50;
            timedOut = true;
        }
    }
}
