/*
 * Runs one side of a one-to-one voice call over WebRTC, showing a call timer, the peer's picture
 * as background, and the earpiece or speaker route. onCreate reads toUserId and isSendVideo from
 * the Intent. The calling side makes a new chatId, opens an offering session, rings and vibrates,
 * and from a background thread sends the "0350" request once its sessions are ready. The answering
 * side first opens SingleDealAudioRequestActivity. Push packets and HTTP lookups bring in the
 * remote description and ICE candidates, which go to sessions in peerSessions. Static flags let
 * onResume either close the screen or pull sessions again, and finish() reports the call length.
 */
package com.ralnozo.zcgbim.customserver.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.customserver.ChatSessionManager;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.friend.FriendCache;
import com.ralnozo.zcgbim.utils.ActivityCollector;
import com.ralnozo.zcgbim.utils.ImageLoadListener;
import com.ralnozo.zcgbim.utils.ImageUtils;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.customserver.audio.view.RelativeLayoutView;
import com.ralnozo.zcgbim.push.NewsListener;
import com.ralnozo.zcgbim.push.PushPacketBuilder;
import com.ralnozo.zcgbim.push.PushService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

/**
 * 语音聊天的界面
 */
public class SingleAudioChatActivity extends BaseActivity {
    /**
     * Shared call id used as the gid in both HTTP queries and handed to every WebRtcSession; the
     * calling side sets it to a random UUID with its dashes removed (32 hex characters), while the
     * answering side keeps whatever value it already holds.
     */
    public static String chatId = "";
    // 头像
    private ImageView avatarView;
    private TextView timeText;
    private RelativeLayoutView backgroundView;
    private ImageLoader photoLoader;
    private ImageView closeButton;
    private ImageView headphoneButton;
    // 是否有线耳机打开
    private boolean wiredHeadsetOn;
    /**
     * Registered in registerHeadsetReceiver and unregistered in onDestroy; it writes
     * wiredHeadsetOn, which applyAudioRoute reads.
     */
    private HeadsetReceiver headsetReceiver = new HeadsetReceiver();
    /**
     * Assigned in registerHeadsetReceiver before the receiver is registered, so HeadsetReceiver
     * can use it on its first broadcast.
     */
    private AudioManager audioManager;

    /**
     * 推送消息处理
     */
    private NewsListener pushListener = new NewsListener() {
        @Override
        public void onNewsReceived(String str) {
            try {
                // The first separator is removed and the rest is split on the same two-character
                // separator, so a payload that starts with it gives no leading empty entry; each
                // remaining packet is routed by its four-character code.
                String[] splits = str.replaceFirst("\u307c\u2228", "").split("\u307c\u2228");
                for (int i = 0; i < splits.length; i++) {
                    boolean flag = splits[i].startsWith("1350");
                    if (flag) {
                        // 1350 不做处理
                    } else if (splits[i].startsWith("1351")) {
                        stopRingtone();
                        // The userid sent to the server comes from this packet after its
                        // four-character code, using offsets 4 and 20.
                        String userId = PushPacketBuilder.trimmedSubstring(splits[i], 4, 20);
                        // Blocking HTTP call on whichever thread delivers push messages; it asks
                        // for the records of this gid sent by that user to the current account.
                        String result = HttpHelper.getAppApi("Home/SelectGroupVideoInfoListByUseridAndFuserid?gid=" + chatId + "&userid=" + userId + "&fuserid=" + AccountManager.getCurrentAccount().getUserId());
                        JSONObject ret = new JSONObject(result);
                        JSONArray lists = ret.getJSONArray("list");
                        for (int m = 0; m < lists.length(); m++) {
                            JSONObject item = lists.getJSONObject(m);
                            String strMsg = item.getString("strText");
                            strMsg = Uri.decode(strMsg);
                            // strText is URL-decoded, then split on a literal '|': the first piece
                            // is a JSON description with type and sdp, and each later piece is a
                            // candidate with id, label and candidate. For "D|C1|C2", D is applied
                            // as the remote description and C1 and C2 are added as candidates.
                            String[] packet = strMsg.split("[|]");
                            for (int z = 0; z < packet.length; z++) {
                                JSONObject packetJson = new JSONObject(packet[z]);
                                // Looked up for every piece, so all pieces of one record reach the
                                // same session and the first piece creates it if needed.
                                WebRtcSession session = findOrCreateSession(AccountManager.getCurrentAccount().getUserId(), item.getString("userid"));
                                if (z == 0) {
                                    String type = (String) packetJson.get("type");
                                    String sdp = (String) packetJson.get("sdp");
                                    SessionDescription.Type type1 = SessionDescription.Type.fromCanonicalForm(type);
                                    SessionDescription sessionDescription = new SessionDescription(type1, sdp);
                                    // Passes false here, while pullRemoteSessions passes true for
                                    // the same step.
                                    session.applyRemoteDescription(sessionDescription, false);
                                } else {
                                    IceCandidate iceCandidate = new IceCandidate((String) packetJson.get("id"), packetJson.getInt("label"), (String) packetJson.get("candidate"));
                                    session.addCandidate(iceCandidate);
                                }
                            }
                        }
                    } else if (splits[i].startsWith("1352")) {
                        // The toast is shown first, and finish is posted to the UI thread because
                        // this listener may run on another thread; the "1353" branch below does
                        // the same.
                        showToastOnActivity("\u5bf9\u65b9\u62d2\u7edd\u8bf7\u6c42");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    } else if (splits[i].startsWith("1353")) {
                        showToastOnActivity("\u5bf9\u65b9\u5df2\u6302\u65ad");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    } else if (!splits[i].startsWith("1302") && !skipNextMessage && splits[i].startsWith("1303")) {

                    }

                    // Cleared after every packet, so a value set elsewhere affects at most the
                    // packet handled next.
                    skipNextMessage = false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Only onImageDownloaded does work. After ImageUtils.downloadImage finishes, it tags the view
     * with the URL and loads it through photoLoader, so the tag check in photoLoadListener passes.
     */
    private ImageLoadListener avatarLoadCallback = new ImageLoadListener() {
        @Override
        public void onVoiceDownloaded(String url) {

        }

        @Override
        public void onImageDownloaded(ImageView imageView, String url) {
            try {
                imageView.setTag(url);
                photoLoader.loadImage(imageView, "", url, photoLoadListener);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onFileDownloaded(String url) {

        }

        @Override
        public void onHeadPhotoDownloaded(ImageView image, String url) {

        }

        @Override
        public void onVideoThumbnailDownloaded(String url, ImageView imageView) {

        }
    };

    /**
     * Expects the URL as params[0] and applies the bitmap only when it equals the view's tag, so a
     * load for an earlier URL is dropped. The bitmap becomes the background of backgroundView;
     * avatarView only carries the tag.
     */
    private ImageLoader.LoadCallback photoLoadListener = new ImageLoader.LoadCallback() {
        @Override
        public void onImageLoaded(ImageView imageView, Bitmap bitmap, Object... params) {
            if (imageView == null || bitmap == null) {
                return;
            }

            String url = (String) params[0];
            if (url == null)
                return;
            String tag = (String) imageView.getTag();
            if (url.equals(tag)) {
                BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
                backgroundView.setBackgroundDrawable(bitmapDrawable);
            }
        }
    };

    // 用于标记是否需要重连
    public static boolean needReconnect = false;

    // 用于标记是否请求关闭Activity
    public static boolean closeRequested = false;
    /**
     * Static like the two flags above and reset in each onCreate, because static values outlive
     * the previous instance of this screen.
     */
    public static boolean isConnected = false;

    /**
     * 对方用户ID
     */
    private String toUserId = "";

    /**
     * 是否是视频请求发送方
     */
    private boolean sendVideo = false;

    /**
     * 响铃计时器
     */
    private boolean timerRunning = false;
    /**
     * Counted once a second by startRingTimeout; once it passes 30 (after the 31st tick) the call
     * is closed.
     */
    private int ringSeconds = 0;
    /**
     * Advanced once a second by startCallTimer and never reset. A non-zero value makes finish()
     * send the duration.
     */
    private int callSeconds = 0;
    /**
     * Lets only one call-timer thread start, and stops that thread's loop when set to false in
     * finish().
     */
    private boolean timerStarted = false;
    /**
     * Written as mm:ss by updateTimerText on the UI thread, and sent by finish() as the recorded
     * duration.
     */
    private String durationText = "00:00";
    /**
     * true routes audio to the earpiece in applyAudioRoute, false to the speaker; headphoneButton
     * flips it.
     */
    private boolean headphoneOn = true;

    /**
     * 通话会话管理
     */
    // 所有的对等连接（既P2P连接）
    private List<WebRtcSession> peerSessions;
    // WebRTC的工厂类，我们可以通过这个工厂类创建PeerConnection。
    private PeerConnectionFactory peerFactory;
    // 本地音频轨道
    private AudioTrack audioTrack;
    // 媒体流
    private MediaStream localStream;

    int maxSessions = 100;
    // webrtc是否已经初始化完成
    boolean webrtcReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Registered before any other setup and removed in onDestroy.
            PushService.addMessageListener(pushListener);
            super.onCreate(savedInstanceState);
            /**
             * 锁屏时显示,解除锁屏,点亮屏幕,屏幕常亮
             */
            Window window = getWindow();
            // Lets the call screen appear over the lock screen and turn the display on; onDestroy
            // clears only FLAG_KEEP_SCREEN_ON.
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setContentView(R.layout.single_audio_layout);
            photoLoader = new ImageLoader(this);

            // 获取视频请求的用户的ID
            toUserId = getIntent().getStringExtra("toUserId");
            sendVideo = getIntent().getBooleanExtra("isSendVideo", false);
            // Static flags are reset so values left by an earlier call do not close or reconnect
            // this one.
            isConnected = false;
            closeRequested = false;
            needReconnect = false;
            // Without a peer id there is nothing to call, so the screen closes before any
            // receiver, view binding or WebRTC setup.
            if (TextUtils.isEmpty(toUserId)) {
                finish();
                showToastOnActivity("\u7528\u6237\u9519\u8bef");
            } else {
                // The answering side opens SingleDealAudioRequestActivity with request code 1;
                // onActivityResult handles its result.
                if (!sendVideo) {
                    Intent intent = new Intent(this, SingleDealAudioRequestActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    startActivityForResult(intent, 1);
                } else {
                    chatId = UUID.randomUUID().toString().replace("-", "");
                }

                // 耳机状态监听
                this.registerHeadsetReceiver();
                // 绑定布局
                bindViews();
                // webrtc初始化
                initWebRtc();
                // Runs on both sides; it does nothing when FriendCache has no entry for toUserId.
                loadAvatar();
                // Calling side only. startSession must come after initWebRtc because the session
                // is built from peerFactory and localStream.
                if (sendVideo) {
                    startSession();
                    startRingTimeout();
                    // The player and vibrator are created only on this path; stopRingtone
                    // null-checks both, since the answering side never sets them.
                    ringtonePlayer = new MediaPlayer();
                    vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    // 响铃
                    startRingtone();
                    // Uses a separate thread because allSessionsReady can sleep up to 6 seconds.
                    // The "0350" request goes out only if every session reports insertSucceeded in
                    // time.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                boolean ready = allSessionsReady();
                                if (ready) {
                                    ChatSessionManager.sendCallRequest(11, "0350",
                                            AccountManager.getCurrentAccount().getUserId(), toUserId, SingleAudioChatActivity.this, false);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        } catch (Throwable throwable) {
            // Any failure during setup, including a WebRTC init error, closes the screen.
            finish();
            throwable.printStackTrace();
        }
    }

    /**
     * Checks insertSucceeded on every session up to four times, sleeping 1, 2 and then 3 seconds
     * between checks (6 seconds at most). If the sessions become ready 2.5 s in, the first two
     * checks fail and the third, at 3 s, returns true. An empty list gives true at once; a null
     * list or an interrupted sleep gives false.
     */
    private Boolean allSessionsReady() {
        try {
            Boolean flag = true;
            for (int i = 0; i < peerSessions.size(); i++) {
                boolean insertSucceeded = peerSessions.get(i).insertSucceeded;
                if (!insertSucceeded) {
                    flag = false;
                    break;
                }
            }
            if (!flag) {
                Thread.sleep(1000);
                flag = true;
                for (int i = 0; i < peerSessions.size(); i++) {
                    boolean insertSucceeded = peerSessions.get(i).insertSucceeded;
                    if (!insertSucceeded) {
                        flag = false;
                        break;
                    }
                }
            }
            if (!flag) {
                Thread.sleep(2000);
                flag = true;
                for (int i = 0; i < peerSessions.size(); i++) {
                    boolean insertSucceeded = peerSessions.get(i).insertSucceeded;
                    if (!insertSucceeded) {
                        flag = false;
                        break;
                    }
                }
            }
            if (!flag) {
                Thread.sleep(3000);
                flag = true;
                for (int i = 0; i < peerSessions.size(); i++) {
                    boolean insertSucceeded = peerSessions.get(i).insertSucceeded;
                    if (!insertSucceeded) {
                        flag = false;
                        break;
                    }
                }
            }
            return flag;
        } catch (Exception ex) {
        }

        return false;
    }

    Runnable emptyTask = new Runnable() {
        @Override
        public void run() {

        }
    };

    /**
     * Each loop ticks once a second while timerRunning is true; after 31 ticks it clicks
     * closeButton on the UI thread. By then the delayed listener from bindViews is attached, so
     * the click sends "0353". onResume can start it again after a reconnect.
     */
    private void startRingTimeout() {
        timerRunning = true;
        ringSeconds = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (timerRunning) {
                        SystemClock.sleep(1000);
                        ringSeconds += 1;
                        if (ringSeconds > 30) {
                            timerRunning = false;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        closeButton.performClick();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 更新通话时长显示
     *
     * @param seconds 秒数
     */
    private void updateTimerText(final int seconds) {
        // Formats on the UI thread with two-digit padding: 125 gives 2 and 5, so "02:05"; 3725
        // gives "62:05", and minutes are not limited to two digits.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    int minutes = seconds / 60;
                    int remainder = seconds % 60;
                    String mins = minutes + "";
                    String secs = remainder + "";
                    if (minutes < 10)
                        mins = "0" + mins;
                    if (remainder < 10)
                        secs = "0" + secs;
                    durationText = mins + ":" + secs;
                    timeText.setText(durationText);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }


    /**
     * 加载头像信息
     */
    private void loadAvatar() {
        // A new, detached ImageView is used only as the tag holder for photoLoadListener. A cached
        // local file is loaded directly; otherwise the remote image is downloaded and comes back
        // through avatarLoadCallback.
        avatarView = new ImageView(this);
        UserInfo friendInfo = FriendCache.findFriend(toUserId);
        if (friendInfo != null) {
            if (!TextUtils.isEmpty(friendInfo.getLocalHeadImg())
                    && ImageUtils.isCached(friendInfo.getHeadImg(), friendInfo.getLocalHeadImg())) {
                avatarView.setTag(friendInfo.getLocalHeadImg());
                photoLoader.loadImage(avatarView, "", friendInfo.getLocalHeadImg(), photoLoadListener);
            } else {
                ImageUtils.downloadImage(avatarView, friendInfo.getHeadImg(), avatarLoadCallback);
            }
        }
    }

    @Override
    protected void onPause() {
        try {
            // Stops ringing when the screen leaves the foreground, then releases the player.
            stopRingtone();
            if (ringtonePlayer != null) {
                ringtonePlayer.release();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onPause();
    }

    /**
     * 铃声
     */
    private MediaPlayer ringtonePlayer;
    private Vibrator vibrator;

    private void startRingtone() {
        try {
            // Stopping first keeps repeated calls from stacking vibration or playback.
            stopRingtone();
            // 震动
            long[] pattern = new long[]{1000, 2000, 1000, 2000};
            // The pattern alternates wait and vibrate in milliseconds (wait 1000, vibrate 2000,
            // wait 1000, vibrate 2000), and repeat index 0 loops it from the start.
            vibrator.vibrate(pattern, 0);

            // 铃声
            Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int ringtoneVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            // At zero ring volume only the vibration runs; the player is left untouched.
            if (ringtoneVolume == 0)
                return;
            // reset() returns a player that was used before to the idle state, so setDataSource is
            // allowed.
            ringtonePlayer.reset();
            ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
            ringtonePlayer.setLooping(true);
            ringtonePlayer.setDataSource(this, ringtoneUri);
            ringtonePlayer.prepare();
            ringtonePlayer.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void stopRingtone() {
        try {
            if (vibrator != null) {
                vibrator.cancel();
            }
            // Both objects exist only on the calling side, so each is null-checked.
            if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
                ringtonePlayer.stop();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        // The route is applied again on every resume, since another app may have changed the audio
        // mode meanwhile.
        applyAudioRoute();
        if (closeRequested) {
            finish();
        }
        // The flag is cleared before acting on it, so a reconnect runs once per request,
        // restarting the ring timeout and fetching sessions again.
        if (needReconnect) {
            needReconnect = false;
            startRingTimeout();
            pullRemoteSessions();
        }
        super.onResume();
    }

    /**
     * On a background thread, waits 1 second, then fetches every record for this gid sent to the
     * current user, with no sender filter. Each record is applied the same way as in pushListener,
     * and afterwards "0351" is pushed to toUserId with chatId.
     */
    private void pullRemoteSessions() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    String result = HttpHelper.getAppApi("Home/SelectGroupVideoInfoList?gid=" + chatId + "&fuserid=" + AccountManager.getCurrentAccount().getUserId().toString());
                    JSONObject ret = new JSONObject(result);
                    JSONArray lists = ret.getJSONArray("list");
                    for (int m = 0; m < lists.length(); m++) {
                        JSONObject item = lists.getJSONObject(m);
                        String strMsg = item.getString("strText");
                        strMsg = Uri.decode(strMsg);
                        String[] packet = strMsg.split("[|]");
                        for (int z = 0; z < packet.length; z++) {
                            JSONObject packetJson = new JSONObject(packet[z]);
                            WebRtcSession session = findOrCreateSession(AccountManager.getCurrentAccount().getUserId(), item.getString("userid"));
                            if (z == 0) {
                                String type = (String) packetJson.get("type");
                                String sdp = (String) packetJson.get("sdp");
                                SessionDescription.Type type1 = SessionDescription.Type.fromCanonicalForm(type);
                                SessionDescription sessionDescription = new SessionDescription(type1, sdp);
                                session.applyRemoteDescription(sessionDescription, true);
                            } else {
                                IceCandidate iceCandidate = new IceCandidate((String) packetJson.get("id"), packetJson.getInt("label"), (String) packetJson.get("candidate"));
                                session.addCandidate(iceCandidate);
                            }
                        }
                    }
                    PushService.sendSpecialMessage("0351", AccountManager.getCurrentAccount().getUserId(), toUserId, chatId);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is acted on; a null Intent then closes the screen. Other result codes
        // skip super as well.
        if (resultCode == RESULT_OK) {
            if (data == null) {
                try {
                    finish();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 发起语音交谈
     */
    public void startSession() {
        // Calling-side session from the current user to toUserId. It is added to peerSessions
        // before startOffer, so allSessionsReady and releaseSessions can see it.
        WebRtcSession session = new WebRtcSession(this, peerFactory, localStream, String.valueOf(AccountManager.getCurrentAccount().getUserId()), String.valueOf(toUserId), chatId);
        if (peerSessions == null) {
            peerSessions = new ArrayList<>();
        }
        peerSessions.add(session);
        session.startOffer();
    }

    /**
     * 关闭所有语音交谈
     */
    public void releaseSessions() {
        // Closes every session, then disposes the factory and sets it to null, so a second call
        // skips the dispose.
        try {
            if (peerSessions != null) {
                for (int i = 0; i < peerSessions.size(); i++) {
                    peerSessions.get(i).close();
                }
            }
            if (peerFactory != null) {
                peerFactory.dispose();
                peerFactory = null;
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * 查找通话的Session，找不到时新建一个
     *
     * @param fuserId 当前用户ID
     * @param userId  对方用户ID
     * @return 找到或新建的Session
     */
    private WebRtcSession findOrCreateSession(String fuserId, String userId) {
        // Matching ignores order: a session holding ids A and B matches both (A, B) and (B, A).
        // session is reset to null after each miss, so it stays non-null only after a match. A new
        // session is marked isCallee and added to the list.
        WebRtcSession session = null;
        if (peerSessions == null) {
            peerSessions = new ArrayList<WebRtcSession>();
        }
        for (int i = 0; i < peerSessions.size(); i++) {
            session = peerSessions.get(i);
            boolean fflag = (peerSessions.get(i).userId.equals(fuserId) || peerSessions.get(i).friendUserId.equals(fuserId));
            if (fflag) {
                boolean sflag = (peerSessions.get(i).userId.equals(userId) || peerSessions.get(i).friendUserId.equals(userId));
                if (sflag) {
                    break;
                }
            }

            session = null;
        }
        if (session == null) {
            session = new WebRtcSession(SingleAudioChatActivity.this, peerFactory, localStream, fuserId, userId, chatId);
            session.isCallee = true;
            if (peerSessions == null) {
                peerSessions = new ArrayList<WebRtcSession>();
            }
            peerSessions.add(session);
        }

        return session;
    }

    @Override
    protected void onDestroy() {
        try {
            // Order: stop the ring loop, clear the screen flag, then unregister the receiver and
            // listener and release WebRTC. An exception at any step skips the steps after it.
            timerRunning = false;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            super.onDestroy();
            ActivityCollector.removeActivity(this);
            unregisterReceiver(headsetReceiver);
            PushService.removeMessageListener(pushListener);
            releaseSessions();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the "0353" request and stops the ring loop, then falls through to the default
        // key handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            timerRunning = false;
            ChatSessionManager.sendCallRequest(11, "0353",
                    AccountManager.getCurrentAccount().getUserId(), toUserId, this, true);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 设置扬声器
     */
    public void applyAudioRoute() {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (headphoneOn) {
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) * 3;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_PLAY_SOUND);
            } else {
                audioManager.setMicrophoneMute(false);
                audioManager.setSpeakerphoneOn(true);
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
            if (wiredHeadsetOn) {
                audioManager.setSpeakerphoneOn(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Ends the ring timeout and applies the audio route. Its counter thread starts at most once,
     * while timerStarted is false. The text updates before the first sleep, so "00:01" shows right
     * away.
     */
    public void startCallTimer() {
        timerRunning = false;
        applyAudioRoute();
        if (!timerStarted) {
            timerStarted = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (timerStarted) {
                            callSeconds += 1;
                            updateTimerText(callSeconds);
                            SystemClock.sleep(1000);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Every close path (reject, hang-up, timeout, empty id) comes through here. It stops both
     * timer loops and reports durationText only if the call timer ticked at least once.
     */
    @Override
    public void finish() {
        try {
            timerRunning = false;
            timerStarted = false;
            // 通话过才发送通话时长
            if (callSeconds != 0) {
                ChatSessionManager.recordCallDuration(11, "0105", AccountManager.getCurrentAccount().getUserId(), toUserId, false, durationText);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.finish();
    }

    /**
     * State 0 means unplugged and turns the speaker on; state 1 means plugged in and turns it off.
     * Any other value is ignored, and headphoneOn is not consulted here.
     */
    private class HeadsetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                final String action = intent.getAction();
                if (TextUtils.equals(action, Intent.ACTION_HEADSET_PLUG)) {
                    int state = intent.getIntExtra("state", -1);
                    switch (state) {
                        case 0:// headset not plugged
                            SingleAudioChatActivity.this.wiredHeadsetOn = false;
                            SingleAudioChatActivity.this.audioManager.setSpeakerphoneOn(true);
                            break;
                        case 1:
                            SingleAudioChatActivity.this.wiredHeadsetOn = true;
                            SingleAudioChatActivity.this.audioManager.setSpeakerphoneOn(false);
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sets the starting headset state from isWiredHeadsetOn before registering, because headset
     * changes are only seen through later broadcasts.
     */
    private void registerHeadsetReceiver() {
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager.isWiredHeadsetOn()) {
            this.wiredHeadsetOn = true;
            audioManager.setSpeakerphoneOn(false);
        } else {
            wiredHeadsetOn = false;
            audioManager.setSpeakerphoneOn(true);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, filter);
    }

    /**
     * Binds the views. The close listener is attached only after 3 seconds, so taps before then do
     * nothing. Close sends "0353" but does not call finish itself.
     */
    private void bindViews() {
        timeText = (TextView) findViewById(R.id.time_text);
        backgroundView = (RelativeLayoutView) findViewById(R.id.mGLSurfaceView);
        closeButton = (ImageView) findViewById(R.id.single_video_close);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        timerRunning = false;
                        ChatSessionManager.sendCallRequest(11, "0353",
                                AccountManager.getCurrentAccount().getUserId(), toUserId, SingleAudioChatActivity.this, true);
                    }
                });
            }
        }, 3000);

        // Each tap flips headphoneOn, swaps the icon to match, and reapplies the route.
        headphoneButton = (ImageView) findViewById(R.id.single_video_invite);
        headphoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    headphoneOn = !headphoneOn;
                    if (headphoneOn) {
                        headphoneButton.setImageResource(R.drawable.single_video_headphone_on);
                    } else {
                        headphoneButton.setImageResource(R.drawable.single_video_headphone_off);
                    }
                    applyAudioRoute();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Read and reset for every packet in pushListener.
     */
    private boolean skipNextMessage = false;
    String pendingText = "";

    /**
     * If the global init returns false, peerFactory and localStream stay null, and later sessions
     * receive null. Otherwise it builds one audio source with empty constraints, a track
     * "audio_track_id", and a stream "local_media_stream_id" that each WebRtcSession gets.
     * releaseSessions disposes the factory.
     */
    private void initWebRtc() throws Throwable {
        webrtcReady = PeerConnectionFactory.initializeAndroidGlobals(getApplicationContext(), true, true, true);
        if (webrtcReady) {
            peerFactory = new PeerConnectionFactory();
            // 调用PeerConnectionFactory创建音频源、音频轨道和本地媒体流
            MediaConstraints constraints = new MediaConstraints();
            AudioSource audioSource = peerFactory.createAudioSource(constraints);
            audioTrack = peerFactory.createAudioTrack("audio_track_id", audioSource);
            localStream = peerFactory.createLocalMediaStream("local_media_stream_id");
            localStream.addTrack(audioTrack);
        }
    }

}
