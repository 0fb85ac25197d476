/*
 * Runs a group voice call screen: a static participant list, one renderer view per participant
 * laid out in a square grid, ringing, a call timer and audio routing. Push messages are split on a
 * separator and matched by their four-character prefix to show voice activity, stop ringing or
 * drop a participant who declined or hung up. The first resume while inCall is set creates the
 * room client; its join response and event callbacks, together with the peer-client callbacks on
 * this activity, move CallState from PUBLISHING to PUBLISHED and then to WAITING_REMOTE_USER as
 * remote streams are requested. hangUp, finish and onDestroy share the teardown of the receiver,
 * the push listener and both media clients.
 */
package com.ralnozo.zcgbim.customserver.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import b.a.a.b.c_2;
import b.a.a.b.d_2;
import b.a.a.b.e;
import b.a.a.b.f;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.customserver.ChatSessionManager;
import com.ralnozo.zcgbim.customserver.audio.view.VideoRendererView;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.group.GroupManager;
import com.ralnozo.zcgbim.group.holder.GroupInfo;
import com.ralnozo.zcgbim.push.NewsListener;
import com.ralnozo.zcgbim.push.PushPacketBuilder;
import com.ralnozo.zcgbim.push.PushService;
import com.ralnozo.zcgbim.utils.ActivityCollector;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;

/**
 * Registered as the listener of both the room client and the peer client, which call back into the
 * one-letter methods further down; those callbacks carry the signalling of the call.
 */
public class MultAudioChatActivity extends BaseActivity implements d_2, b.a.a.d.d_2.c_2 {
    /**
     * Static, so every instance shares one room client; createRoomClient replaces it on each call,
     * and tearDown and joinRoom read it.
     */
    private static b.a.a.b.b_2 roomClient;
    private AudioManager audioManager;
    private ImageView closeButton;
    private ImageView inviteButton;

    /**
     * Increased once per second by the timer thread; finish records the call duration only when
     * this is non-zero.
     */
    private int callSeconds;
    private ImageLoader videoSource;
    /**
     * Starts at 1 and is counted up to 31 by startRingTimeout, which is about 30 seconds;
     * forceRingTimeout sets it to 50 so the loop exits at its next check.
     */
    private int ringSeconds;
    private String groupId;
    private GroupInfo group;
    private MediaPlayer ringtonePlayer;
    private Vibrator vibrator;
    /**
     * From the "isSendVideo" extra: when true this screen rings and sends the 0450 command, when
     * false it opens MultDealAudioRequestActivity.
     */
    private boolean sendVideo;
    /**
     * 参与者
     */
    public static List<UserInfo> participants = new ArrayList<UserInfo>();
    private NewsListener pushListener;

    /**
     * Set once the ring wait ends or is forced; onParticipantLeft hangs up on an empty room only
     * after this is set, so a room that is still ringing stays open.
     */
    private boolean ringTimedOut;
    private HeadsetReceiver headsetReceiver;
    /**
     * Request codes 1 and 2 for the two startActivityForResult calls; onActivityResult does not
     * branch on either.
     */
    private final int firstRequestCode;
    private final int secondRequestCode;
    /**
     * Video views layout.
     */
    private RelativeLayout videoContainer;
    /**
     * Maps user id to that user's renderer view; filled in addRemoteParticipants and read by
     * layout, voice-wave and stream attachment.
     */
    HashMap<String, VideoRendererView> remoteViews;
    /**
     * Local video view.
     */
    com.ralnozo.zcgbim.customserver.audio.view.VideoRendererView localVideoView;

    private EglBase eglBase;


    private int screenWidth;

    /**
     * Both ids are sent with every audio command, and remoteUserId is compared with the field that
     * 1452 and 1453 messages carry at offset 44.
     */
    public static String localUserId = "";
    public static String remoteUserId = "";

    /**
     * Push messages are ignored unless this is set; onCreate clears it and sets it again only on
     * the sending path.
     */
    public static boolean inCall = false;

    /**
     * When set, the next onResume finishes the screen and clears the flag; onCreate resets it for
     * each new call.
     */
    public static boolean finishRequested = false;

    String pendingUserId = "";
    /**
     * Makes sure the first onResume that sees inCall starts the room client and the ring timeout
     * exactly once per instance.
     */
    private boolean timeoutStarted = false;
    /**
     * A user id left here is removed by the next onResume and then cleared.
     */
    public static String pendingParticipantId = "";
    Runnable noopTask;


    /**
     * Set by hangUp; onDestroy skips a second hangUp and the f() callback tears down instead of
     * republishing.
     */
    private boolean finished = false;
    String statusText;
    /**
     * Flipped by the headphone button and read by applyAudioRoute; starts true.
     */
    private boolean speakerphoneOn;
    /**
     * Guards startTimer so only one counting thread runs; finish clears it and that ends the loop.
     */
    private boolean timerRunning;
    /**
     * Kept as "mm:ss" by updateTimerText and passed to the duration record in finish.
     */
    private String durationText;

    /**
     * 参与者说话状态
     */
    public static Map<String, Boolean> speakingUsers = new HashMap<>();

    /**
     * Only sets field defaults and builds the push listener and speakingTask; no views, services
     * or network are touched until onCreate.
     */
    public MultAudioChatActivity() {
        firstRequestCode = 1;
        secondRequestCode = 2;
        headsetReceiver = new HeadsetReceiver();
        groupId = "";
        sendVideo = false;
        remoteViews = new HashMap<>();
        pendingUserId = "";
        timeoutStarted = false;
        ringSeconds = 1;
        ringTimedOut = false;
        noopTask = new Runnable() {
            @Override
            public void run() {
            }
        };
        finished = false;
        statusText = "";
        pushListener = new NewsListener() {

            @Override
            public void onNewsReceived(final String news) {
                try {
                    if (inCall) {
                        // Removing the first separator before splitting keeps an empty leading
                        // element out of the array; a batch that starts with the separator and
                        // holds two messages gives exactly two entries.
                        String[] messages = news.replaceFirst("\u307c\u2228", "").split("\u307c\u2228");
                        for (int i = 0; i < messages.length; i++) {
                            String message = messages[i];
                            // The first four characters select the branch; each branch reads the
                            // sender id with trimmedSubstring(message, 4, 20).
                            if (message.startsWith("1459")) {
                                final String userId = PushPacketBuilder.trimmedSubstring(message, 4, 20);
                                // The view lookup runs on the UI thread, so it sees views added by
                                // addRemoteParticipants up to that moment; an unknown id does
                                // nothing.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        VideoRendererView view = remoteViews.get(userId);
                                        if (view != null) {
                                            view.showVoiceWave();
                                        }
                                    }
                                });

                            } else if (message.startsWith("1450")) {
                            } else if (message.startsWith("1451")) {
                                // The 1451 branch only silences ringing and lays the grid out
                                // again; it does not change the participant list.
                                stopRingtone();
                                updateLayout();
                            } else if (message.startsWith("1452")) {
                                String calledParticipantId = PushPacketBuilder.trimmedSubstring(message, 44, 32);
                                // A message whose field at offset 44 differs from remoteUserId
                                // returns from the whole listener, so any later messages in the
                                // same batch are not handled.
                                if (!TextUtils.equals(calledParticipantId, remoteUserId)) {
                                    return;
                                }
                                stopRingtone();
                                // 回复拒绝请求
                                final String userId = PushPacketBuilder.trimmedSubstring(message, 4, 20);
                                // The member is looked up before removal so the toast can show the
                                // nickname; when the id is not a group member no toast is shown.
                                UserInfo speakingUser = findMember(userId);
                                onParticipantLeft(userId);
                                if (speakingUser != null) {
                                    showToastOnActivity(speakingUser.getNickname() + "拒绝请求");
                                }
                            } else if (message.startsWith("1453")) {
                                // Same filter as the 1452 branch; only the toast text differs.
                                String calledParticipantId = PushPacketBuilder.trimmedSubstring(message, 44, 32);
                                if (!TextUtils.equals(calledParticipantId, remoteUserId)) {
                                    return;
                                }
                                stopRingtone();
                                final String userId = PushPacketBuilder.trimmedSubstring(message, 4, 20);
                                UserInfo speakingUser = findMember(userId);
                                onParticipantLeft(userId);
                                if (speakingUser != null) {
                                    showToastOnActivity(speakingUser.getNickname() + "已挂断");
                                }
                            } else if (message.startsWith("1470")) {

                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure while parsing skips the rest of the batch and leaves the call
                    // unchanged.
                    e.printStackTrace();
                }
            }
        };

        speakerphoneOn = true;
        callSeconds = 0;
        timerRunning = false;
        durationText = "00:00";

        // Request id used by joinRoom; the response that carries this id triggers initRtc.
        publishRequestCode = 10010;
        handler = null;
        // Posted four seconds after a participantPublished event and after the publish answer. It
        // requests each stream still marked true and then marks it false, so each id is requested
        // once until it is set to true again.
        speakingTask = new Runnable() {
            @Override
            public void run() {
                // Locks on the class instead of the map because the map reference itself can be
                // swapped by the JOIN_ROOM handler.
                synchronized (MultAudioChatActivity.class) {
                for (Map.Entry<String, Boolean> entry : speakingUsers.entrySet()) {
                    //订阅对方视频
                    if (entry.getValue()) {
                        requestRemoteStream(entry.getKey());
                        entry.setValue(false);
                    }
                }
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            Window window = getWindow();
            // Lets the call show over the lock screen and keeps the screen on; hangUp and the
            // early exit below clear the keep-on flag.
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams
                    .FLAG_SHOW_WHEN_LOCKED);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams
                    .FLAG_KEEP_SCREEN_ON);

            setContentView(R.layout.mult_audio_layout);
            // Versions below Android 6.0 close the screen at once, before any state is touched.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                showToastOnActivity("您的系统版本暂不支持此功能");
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                finish();
                return;
            }
            // Adds a copy of the own account to the static list first, so the local user is always
            // counted; moveSelfToFront then puts it at index 0 even if the list already held
            // entries.
            participants.add(AccountManager.getCurrentAccount().copy());
            groupId = getIntent().getStringExtra("multID");
            sendVideo = getIntent().getBooleanExtra("isSendVideo", false);
            inCall = false;
            finishRequested = false;
            pendingParticipantId = "";
            // Without a group id the screen hangs up, which posts finish, and returns before any
            // receiver or listener is registered.
            if (TextUtils.isEmpty(groupId)) {
                hangUp();
                showToastOnActivity("用户错误");
                return;
            }
            // Must exist before initLocalVideo, because every renderer view receives it.
            videoSource = new ImageLoader(this);

            if (!sendVideo) {
                Intent intent = new Intent(MultAudioChatActivity.this, MultDealAudioRequestActivity.class);
                intent.putExtra("groupid", groupId);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivityForResult(intent, firstRequestCode);
            }

            moveSelfToFront();

            group = GroupManager.findGroup(groupId);
            registerHeadsetReceiver();
            this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The first route follows the wired headset; HeadsetReceiver keeps it in step with
            // later plug events.
            if (this.audioManager.isWiredHeadsetOn()) {
                this.audioManager.setSpeakerphoneOn(false);
            } else {
                this.audioManager.setSpeakerphoneOn(true);
            }
            PushService.addMessageListener(pushListener);
            // bindViews has to run before initLocalVideo, which adds the local view to the
            // container it finds.
            bindViews();
            initLocalVideo();
            // On the sending path it rings, sets inCall so onResume starts the room client and the
            // timeout, and sends 0450 on a worker thread to keep network work off the UI thread.
            if (sendVideo) {
                ringtonePlayer = new MediaPlayer();
                vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

                startRingtone();
                inCall = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            PushService.sendAudioCommand("0450", AccountManager.getCurrentAccount().getUserId(), "",
                                    groupId, "", localUserId, remoteUserId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        } catch (Throwable e) {
            // Any setup failure closes the screen through the same path as a normal hang-up.
            hangUp();
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        try {
            // Vibration and sound stop whenever the screen leaves the foreground, and the player
            // is released there.
            stopRingtone();

            if (ringtonePlayer != null) {
                ringtonePlayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    /**
     * 开铃
     */
    private void startRingtone() {
        try {
            stopRingtone();
            // The pattern is 1 s off, 2 s on, 1 s off, 2 s on; the repeat index 0 loops it from
            // the start until cancel.
            long[] pattern = {1000, 2000, 1000, 2000}; // OFF/ON/OFF/ON...
            vibrator.vibrate(pattern, 0);
            Uri defaultRingtone = RingtoneManager.getActualDefaultRingtoneUri(MultAudioChatActivity.this,
                    RingtoneManager.TYPE_RINGTONE);
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The ringtone plays only when the ring volume is not zero, while vibration starts
            // either way.
            if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                // reset returns the player to its idle state so a new data source can be set on a
                // later call.
                ringtonePlayer.reset();
                ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
                ringtonePlayer.setLooping(true);
                ringtonePlayer.setDataSource(MultAudioChatActivity.this, defaultRingtone);
                ringtonePlayer.prepare();
                ringtonePlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 关铃
     */
    private void stopRingtone() {
        try {
            if (vibrator != null) {
                vibrator.cancel();
            }
            if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
                ringtonePlayer.stop();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 讲自己排在第一位
     */
    private void moveSelfToFront() {
        // Swaps the own account into slot 0, because updateLayout pins the local view to the
        // top-left tile and lays out remote views by list index.
        try {
            int index = -1;
            for (int i = 0; i < participants.size(); i++) {
                UserInfo user = participants.get(i);
                if (user.getUserId().equals(AccountManager.getCurrentAccount().getUserId())) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                Collections.swap(participants, 0, index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The route is applied again on each resume, since other apps may have changed the audio
        // mode.
        applyAudioRoute();
        try {
            if (finishRequested) {
                finish();
                finishRequested = false;
                return;
            } else {
                // Only the first resume after the call is marked active starts the room client and
                // the 30-second ring wait.
                if (inCall) {
                    if (!timeoutStarted) {
                        startCall();
                        timeoutStarted = true;
                        startRingTimeout();
                    }
                }
                if (!TextUtils.isEmpty(pendingParticipantId)) {
                    // A departure recorded while the screen was in the background is applied on
                    // the next resume.
                    onParticipantLeft(pendingParticipantId);
                    pendingParticipantId = "";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 响铃时间
     */
    private void startRingTimeout() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each pass sleeps one second; from ringSeconds 1 the loop ends after 30
                    // passes, when the value reaches 31.
                    while (ringSeconds <= 30) {
                        SystemClock.sleep(1000);
                        ringSeconds++;
                    }
                    if (!ringTimedOut) {
                        // Ends the call only when the list holds just the own user; if someone
                        // joined, only the flag is set.
                        if (participants.size() == 1) {
                            hangUp();
                        }
                        ringTimedOut = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * 结束响铃
     */
    private void forceRingTimeout() {
        // Makes the ring wait loop exit and keeps its thread from hanging up later.
        ringTimedOut = true;
        ringSeconds = 50;
    }

    /**
     * 开始链接
     */
    private void startCall() {
        try {
            createRoomClient();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only RESULT_OK results reach the superclass; no request code is handled here.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                default:
                    super.onActivityResult(requestCode, resultCode, intent);
                    break;
            }
        }
    }

    /**
     * Builds a list with a leading comma: ids A and B give ",A,B", and an empty list gives "".
     */
    private String getParticipantIds() {
        String ids = "";
        try {
            for (int i = 0; i < participants.size(); i++) {
                ids += "," + participants.get(i).getUserId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ids;
    }

    private void registerHeadsetReceiver() {
        IntentFilter headsetFilter = new IntentFilter();
        headsetFilter.addAction("android.intent.action.HEADSET_PLUG");
        this.registerReceiver(this.headsetReceiver, headsetFilter);
    }

    private TextView timeText;

    /**
     * 绑定控件
     */
    private void bindViews() {
        this.timeText = (TextView) findViewById(R.id.time_text);
        videoContainer = (RelativeLayout) findViewById(R.id.mGLSurfaceView);
        this.closeButton = (ImageView) findViewById(R.id.single_video_close);
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The 0453 command is sent on a worker thread and hangUp runs at once, without
                    // waiting for the send.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            //挂断电话
                            PushService.sendAudioCommand("0453", AccountManager.getCurrentAccount()
                                    .getUserId(), "", groupId, "", getParticipantIds
                                    (), remoteUserId);
                        }
                    }).start();
                    hangUp();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        this.inviteButton = (ImageView) findViewById(R.id.single_video_invite);
        this.inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens member selection for this group with "isAddFriend" set; the result comes
                // back under request code 2.
                Intent intent = new Intent(MultAudioChatActivity.this, MultAudioSelectMemberActivity.class);
                intent.putExtra("groupid", group.getGroupId());
                intent.putExtra("isAddFriend", true);
                startActivityForResult(intent, secondRequestCode);
            }
        });

        this.headphoneButton = (ImageView) findViewById(R.id.single_video_headphone);
        this.headphoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Toggles the flag, swaps the button image and applies the route at once.
                    speakerphoneOn = !speakerphoneOn;
                    if (speakerphoneOn) {
                        headphoneButton.setImageResource(R.drawable.single_video_headphone_on);
                    } else {
                        headphoneButton.setImageResource(R.drawable.single_video_headphone_off);
                    }
                    applyAudioRoute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 设置说话人
     *
     * @param userIds 说话人用户编号
     */
    private void addRemoteParticipants(final String userIds) {
        // Takes a comma-separated id list. Each id that is not already a participant and that
        // matches one of the group's unlinked members is copied into the list and given a renderer
        // view in the container and the map; other ids are ignored.
        try {
            if (!TextUtils.isEmpty(userIds)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // For example "u1,u2" gives two ids; a trailing comma adds no empty
                            // entry, since split drops trailing empty strings.
                            String[] users = userIds.split(",");
                            for (int i = 0; i < users.length; i++) {
                                if (!hasParticipant(users[i])) {
                                    for (int j = 0; j < group.getUnlinkedMembers().size(); j++) {
                                        if (TextUtils.equals(users[i],
                                                ((UserInfo) group.getUnlinkedMembers().get(j)).getUserId())) {
                                            UserInfo user = ((UserInfo) group.getUnlinkedMembers().get(j)).copy();
                                            participants.add(user);

                                            VideoRendererView remoteSurfaceView = new VideoRendererView(MultAudioChatActivity
                                                    .this, user, videoSource);
                                            // Uses the shared EGL context, so initLocalVideo must
                                            // already have run.
                                            remoteSurfaceView.init(eglBase.getEglBaseContext(), null);
                                            remoteSurfaceView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                                            videoContainer.addView(remoteSurfaceView);
                                            remoteViews.put(user.getUserId(), remoteSurfaceView);
                                            break;
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Both runnables pass through runOnUiThread, which runs at once on the UI thread
                // and queues in order from any other thread, so the layout always sees the views
                // just added.
                updateLayout();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Инициализирует отрисовку локального видео
     */
    private void initLocalVideo() throws Throwable {
        // Created on the thread that runs onCreate, so speakingTask, which is posted to this
        // handler, runs on that thread.
        handler = new Handler();
        WindowManager manager = getWindowManager();

        Display display = manager.getDefaultDisplay();
        Point ps = new Point();
        display.getSize(ps);
        // Only the width is kept; tiles are square and their height is also derived from it.
        screenWidth = ps.x;

        // One EGL base is shared by the local view and every remote view.
        eglBase = EglBase.create();
        localVideoView = new VideoRendererView(MultAudioChatActivity.this, AccountManager.getCurrentAccount(),
                videoSource);
        localVideoView.init(eglBase.getEglBaseContext(), null);
        localVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        videoContainer.addView(localVideoView);
        updateLayout();
    }

    /**
     * Пересчитывает расположение окон участников
     */
    private synchronized void updateLayout() {
        // Tiles are half the screen width for up to four participants and a third above that; with
        // a width of 1080 and three people each tile is 540 square. The local view always sits at
        // (0, 0).
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    int userWidth = 0;//用户视频窗口的宽
                    int userHeight = 0;//用户视频窗口的高
                    if (participants.size() <= 4) {
                        userWidth = screenWidth / 2;
                        userHeight = screenWidth / 2;
                    } else {
                        userWidth = screenWidth / 3;
                        userHeight = screenWidth / 3;
                    }

                    if (userWidth != 0 && userHeight != 0) {
                        localVideoView.updateLayoutParams(userWidth, userHeight, 0, 0);
                    }
                    for (int index = 0; index < participants.size(); index++) {
                        UserInfo remoteParty = participants.get(index);
                        // The local user has no entry in remoteViews, so that lookup gives null
                        // and layoutVideoView skips it.
                        layoutVideoView(indexOfParticipant(remoteParty.getUserId()), participants.size(), remoteViews
                                .get(remoteParty.getUserId()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * @param index             用户序号
     * @param numberOfVideoView 说话人总数
     * @param videoView         说话人窗口
     */
    public void layoutVideoView(int index, int numberOfVideoView, VideoRendererView videoView) {
        try {
            int userWidth = 0;//用户视频窗口的宽
            int userHeight = 0;//用户视频窗口的高
            int originX = 0;
            int originY = 0;
            if (numberOfVideoView <= 4) {
                int rowIndex = index / 2;
                int columnIndex = index % 2;

                originX = screenWidth * columnIndex / 2;
                originY = screenWidth * rowIndex / 2;
                userWidth = screenWidth / 2;
                userHeight = screenWidth / 2;
            } else {
                int rowIndex = index / 3;
                int columnIndex = index % 3;

                originX = screenWidth * columnIndex / 3;
                originY = screenWidth * rowIndex / 3;
                userWidth = screenWidth / 3;
                userHeight = screenWidth / 3;
            }
            if (userWidth != 0 && userHeight != 0 && videoView != null) {
                videoView.updateLayoutParams(userWidth, userHeight, originX, originY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first position whose id matches, or -1 when the id is absent or the scan throws.
     */
    private int indexOfParticipant(String userId) {
        try {
            for (int i = 0; i < participants.size(); i++) {
                if (TextUtils.equals(participants.get(i).getUserId(), userId)) {
                    return i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Scans every member and keeps a copy of the last one that matches; returns null when none
     * match or when the group lookup fails.
     */
    private UserInfo findMember(String userId) {
        UserInfo findedMember = null;
        try {
            GroupInfo group = GroupManager.findGroup(groupId);
            for (int i = 0; i < group.getMembers().size(); i++) {
                findedMember = TextUtils.equals(userId, ((UserInfo) group.getMembers().get(i)).getUserId())
                        ? ((UserInfo) group.getMembers().get(i)).copy() : findedMember;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return findedMember;
    }

    /**
     * Removes only the first matching entry, detaches its view from the container and tells the
     * peer client about it when one exists; the entry in remoteViews stays.
     */
    private void removeParticipant(String userId) {
        try {
            for (int i = 0; i < participants.size(); i++) {
                if (TextUtils.equals(participants.get(i).getUserId(), userId)) {
                    participants.remove(i);
                    videoContainer.removeView(remoteViews.get(userId));
                    if (rtcClient != null) {
                        rtcClient.b(userId);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        // Clearing the static list here makes the next call start from an empty list;
        // forceRingTimeout ends the ring wait thread.
        if (!finished) {
            hangUp();
        }
        participants.clear();
        forceRingTimeout();
        super.onDestroy();
    }

    public void releaseResources() {
        try {
            // Every Throwable from teardown is caught and printed here.
            tearDown();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭界面，强制挂断
     */
    private void hangUp() {
        // Runs on the UI thread. Unregistering a receiver that is not registered throws
        // IllegalArgumentException, which is caught so the listener removal, teardown and finish
        // still run.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    finished = true;
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    ActivityCollector.removeActivity(MultAudioChatActivity.this);
                    try {
                        MultAudioChatActivity.this.unregisterReceiver(headsetReceiver);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    PushService.removeMessageListener(pushListener);
                    releaseResources();
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key sends the same 0453 command as the close button and hangs up, and it is
        // consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //挂断电话
                    PushService.sendAudioCommand("0453", AccountManager.getCurrentAccount()
                            .getUserId(), "", groupId, "", getParticipantIds
                            (), remoteUserId);
                }
            }).start();
            hangUp();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 有一位参与者离开
     *
     * @param userId 用户编号
     */
    public void onParticipantLeft(final String userId) {

        // Runs on the UI thread. When only the own user is left and the ring wait is over, the
        // call ends.
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    removeParticipant(userId);
                    updateLayout();
                    if (participants.size() == 1 && ringTimedOut) {
                        hangUp();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean hasParticipant(String findParticipantId) {
        try {
            for (int i = 0; i < participants.size(); i++) {
                if (TextUtils.equals(participants.get(i).getUserId(), findParticipantId)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 切换听筒/扬声器
     */
    public void applyAudioRoute() {
        try {
            // When speakerphoneOn is true: speakerphone off, communication mode, and music volume
            // set to three times the voice-call volume, so a voice volume of 5 asks for 15. When
            // false: microphone unmuted, speakerphone on and normal mode.
            if (speakerphoneOn) {
                AudioManager audio = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
                audio.setSpeakerphoneOn(false);
                audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
                int currentVolume = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume * 3, AudioManager
                        .FLAG_PLAY_SOUND);
            } else {
                audioManager.setMicrophoneMute(false);
                audioManager.setSpeakerphoneOn(true);
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 通话时间
     */
    public void startTimer() {
        // Applies the route on every call, but starts at most one counting thread; the first
        // update shows "00:01".
        applyAudioRoute();
        if (!timerRunning) {
            timerRunning = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (timerRunning) {
                            MultAudioChatActivity.this.callSeconds++;
                            MultAudioChatActivity.this.updateTimerText(MultAudioChatActivity.this.callSeconds);
                            SystemClock.sleep(1000L);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }).start();
        }
    }


    /**
     * 通话计时器
     *
     * @param seconds 通话秒数
     */
    private void updateTimerText(final int seconds) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // For 125 seconds: minutes 2 and seconds 5, each padded to two digits, which
                    // gives "02:05"; from 100 minutes on the minute part has three digits.
                    int minutes = seconds / 60;
                    int sec = seconds % 60;

                    String string_minute = "" + minutes;
                    String string_second = "" + sec;

                    if (minutes < 10) {
                        string_minute = "0" + minutes;
                    }
                    if (sec < 10) {
                        string_second = "0" + sec;
                    }
                    durationText = string_minute + ":" + string_second;
                    timeText.setText(durationText);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public void finish() {
        try {
            // Stops the timer loop before the duration is recorded so the text no longer changes.
            timerRunning = false;
            if (callSeconds != 0) {
                ChatSessionManager.recordCallDuration(11, "0105", AccountManager
                                .getCurrentAccount().getUserId()
                        , groupId, true, durationText);
            }
            tearDown();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.finish();
    }

    /**
     * Created in createRoomClient and released by tearDown.
     */
    private b.a.a.c.a_2 connectionFactory;
    /**
     * Increased before each local offer is sent; answers are matched back against it.
     */
    private int sequence;
    /**
     * Drives which endpoint name offers, answers and ICE candidates use: the own id while
     * publishing, the remote one otherwise.
     */
    private CallState callState;
    private b.a.a.d.d_2 rtcClient;
    // List of pending requests that wait offer message with a same sequence number..
    private Map<Integer, String> pendingRequests;


    private ImageView headphoneButton;
    private int publishRequestCode;

    /**
     * 初始化音视频链接
     */
    private void createRoomClient() {
        // A fresh pending map and factory are made on each call before the room client is built.
        pendingRequests = new HashMap<>();
        connectionFactory = new b.a.a.c.a_2();
        connectionFactory.a();

        // The server address comes from the "zcgbim.server" system property, with "room" appended,
        // and falls back to a built-in default.
        roomClient = new b.a.a.b.b_2(connectionFactory, System.getProperty("zcgbim.server", "https://media-server.example:8443/") + "room", this);
        // The certificate asset is read as X.509 and passed under "ca"; if loading fails the error
        // is printed and setup goes on without it.
        try (BufferedInputStream certStream = new BufferedInputStream(getAssets().open("client.cer"))) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate cer = cf.generateCertificate(certStream);
            roomClient.a("ca", cer);
        } catch (CertificateException | IOException e) {
            e.printStackTrace();
        }
        roomClient.a(true);
        // a() is called only when b() is false after a(true).
        if (!roomClient.b()) {
            roomClient.a();
        }
    }

    private void joinRoom() {
        if (roomClient.b()) {
            // Sends the own id, remoteUserId and publishRequestCode, so the matching response
            // starts initRtc.
            roomClient.a(AccountManager.getCurrentAccount().getUserId(), remoteUserId, true, this.publishRequestCode);
        }
    }

    @Override
    public void d() {
        // The room client calls this back; it joins only while b() still reports true.
        if (roomClient.b()) {
            this.joinRoom();
        }
    }

    @Override
    public void e() {

    }

    @Override
    public void a(c_2 error) {

    }

    /**
     * Dispatches on the event name. "sendMessage" events are ignored, participantLeft reads
     * "name", participantJoined reads "id", and participantPublished also marks the user as
     * speaking and schedules speakingTask four seconds later.
     */
    @Override
    public void a(e e) {
        try {
            Map<String, Object> params = e.a();
            if (!e.b().equals("sendMessage")) {
                if (e.b().equals("participantLeft")) {
                    onParticipantLeft(params.get("name").toString());
                } else if (e.b().equals("participantJoined")) {
                    addRemoteParticipants(params.get("id").toString());
                } else if (e.b().equals("participantPublished")) {
                    String aimId = params.get("id").toString();
                    synchronized (MultAudioChatActivity.class) { speakingUsers.put(aimId, true); }
                    addRemoteParticipants(aimId);
                    handler.postDelayed(speakingTask, 4000);
                } else if (e.b().equals("iceCandidate")) {
                    String sdpMid = params.get("sdpMid").toString();
                    // The line index arrives as text; a value that is not a number throws and the
                    // event is dropped by the catch below.
                    int sdpMLineIndex = Integer.valueOf(params.get("sdpMLineIndex").toString()).intValue();
                    String sdp = params.get("candidate").toString();
                    IceCandidate candidate = new IceCandidate(sdpMid, sdpMLineIndex, sdp);
                    String candidateEndpointName;
                    // Candidates go to the endpoint named in the event unless this side is
                    // publishing, in which case they go to the own id.
                    if (callState != CallState.PUBLISHING && callState != CallState.PUBLISHED) {
                        candidateEndpointName = e.a("endpointName").toString();
                        rtcClient.a(candidate, candidateEndpointName);
                    } else {
                        candidateEndpointName = AccountManager.getCurrentAccount().getUserId();
                        rtcClient.a(candidate, candidateEndpointName);
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void a(f response) {
        try {
            // A JOIN_ROOM response replaces the speaking map and adds all its keys as
            // participants: keys A and B build ",A,B", which becomes "A,B".
            if (response.c() == b.a.a.b.b_2.a_2.JOIN_ROOM) {
                String usersId = "";
                synchronized (MultAudioChatActivity.class) {
                speakingUsers = new HashMap<>(response.b());
                for (Map.Entry<String, Boolean> entry : speakingUsers.entrySet()) {
                    usersId += "," + entry.getKey();
                }
                }
                addRemoteParticipants(usersId.replaceFirst(",", ""));
            }
            int responseId = response.a();
            // The publish request response starts the peer client on the UI thread.
            if (response.a() == publishRequestCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initRtc();
                    }
                });
            }
            // An answer is taken when its id equals the latest sequence or a recorded subscribe
            // sequence. In PUBLISHING it moves to PUBLISHED, goes to the own endpoint and
            // schedules speakingTask; in WAITING_REMOTE_USER it goes to the recorded endpoint; in
            // other states it is ignored.
            if (responseId == sequence || pendingRequests.containsKey(responseId)) {
                String sdpAnswer = (String) response.a("sdpAnswer").get(0);
                SessionDescription sdpAnswerObj = new SessionDescription(SessionDescription.Type.ANSWER, sdpAnswer);
                String endpointName;
                if (callState == CallState.PUBLISHING) {
                    callState = CallState.PUBLISHED;
                    endpointName = AccountManager.getCurrentAccount().getUserId();
                    rtcClient.a(sdpAnswerObj, endpointName);
                    handler.postDelayed(speakingTask, 4000);
                } else if (callState == CallState.WAITING_REMOTE_USER) {
                    endpointName = pendingRequests.get(responseId);
                    rtcClient.a(sdpAnswerObj, endpointName);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化音视频通话
     */
    private void initRtc() {
        // Configures VP8 video, OPUS audio, 640x480 at 15 fps and the front camera, builds the
        // peer client around the local view, and marks the call as PUBLISHING.
        roomClient.a(this);
        b.a.a.d.b_2.d_2 videoCodec = b.a.a.d.b_2.d_2.VP8;
        b.a.a.d.b_2.a_2 audioCodec = b.a.a.d.b_2.a_2.OPUS;
        b.a.a.d.b_2 config = new b.a.a.d.b_2(b.a.a.d.b_2.c_2.OPENGLES, audioCodec, 0, videoCodec, 0,
                new b.a.a.d.b_2.e(640, 480, 3, 15.0), b.a.a.d.b_2.b_3.FRONT);
        rtcClient = new b.a.a.d.d_2(config, this, localVideoView, this);
        rtcClient.a();

        callState = CallState.PUBLISHING;
    }

    /**
     * 订阅人音视频
     *
     * @param endpointName 订阅的用户编号
     */
    private void requestRemoteStream(String endpointName) {
        // The state is set before the request, so the offer callback that follows takes the
        // subscribe branch in b(sdp).
        this.callState = CallState.WAITING_REMOTE_USER;
        this.rtcClient.a(endpointName, false);
    }


    //自动播放定时器
    private Handler handler;
    private Runnable speakingTask;

    private void tearDown() {
        // Marks the call idle first; the peer client is nulled after release, so a second call
        // skips it.
        this.callState = CallState.IDLE;

        try {
            if (this.rtcClient != null) {
                this.rtcClient.c();
                this.rtcClient.b();
                this.rtcClient = null;
            }
            if (roomClient.b()) {
                this.roomClient.a(this.publishRequestCode);
                this.roomClient.c();
            }
            this.connectionFactory.b();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void a(long rc, b.a.a.d.c_2 peerConnection, DataChannel dataChannel) {

    }

    @Override
    public void a(DataChannel channel, b.a.a.d.c_2 peerConnection) {

    }

    @Override
    public void a(IceCandidate iceCandidate, b.a.a.d.c_2 peerConnection) {
        int candidateSequence = this.sequence + 1;
        // Uses sequence + 1 without storing it. While subscribing the candidate is tagged with the
        // peer's name; while publishing it is tagged with the own id.
        if (this.callState != CallState.PUBLISHING && this.callState != CallState.PUBLISHED) {
            this.roomClient.a(peerConnection.a(), iceCandidate.sdp, iceCandidate.sdpMid, Integer.toString(iceCandidate
                    .sdpMLineIndex), candidateSequence);
        } else {
            this.roomClient.a(AccountManager.getCurrentAccount().getUserId(), iceCandidate.sdp, iceCandidate.sdpMid,
                    Integer.toString(iceCandidate.sdpMLineIndex), candidateSequence);
        }
    }

    @Override
    public void a(PeerConnection.IceConnectionState iceConnectionState, b.a.a.d.c_2 peerConnection) {

    }

    @Override
    public void f() {
        // After hangUp this tears everything down; otherwise it calls the peer client again for
        // the own id.
        if (finished) {
            this.tearDown();
        } else {
            this.rtcClient.a(false);
            this.rtcClient.a(AccountManager.getCurrentAccount().getUserId(), true);
        }
    }

    @Override
    public void a(SessionDescription sdp, b.a.a.d.c_2 peerConnection) {

    }

    @Override
    public void b(SessionDescription sdp, b.a.a.d.c_2 peerConnection) {
        // For a subscribe offer, sequence 3 becomes 4 and {4: peer} is recorded; the answer with
        // id 4 is then routed to that peer. This branch also stops ringing and starts the timer. A
        // publish offer only increases the sequence and sends.
        if (callState != CallState.PUBLISHING && callState != CallState.PUBLISHED) {
            ++sequence;//自增序列号
            String endpointName = peerConnection.a();
            pendingRequests.put(sequence, endpointName);
            roomClient.a(endpointName, "webcam", sdp.description, sequence);
            stopRingtone();
            startTimer();
        } else {
            ++sequence;
            roomClient.a(sdp.description, false, sequence);
        }
    }

    @Override
    public void a(DataChannel.Buffer buffer, b.a.a.d.c_2 peerConnection, DataChannel dataChannel) {

    }

    @Override
    public void b(String disconnectReason) {

    }

    @Override
    public void a(MediaStream stream, b.a.a.d.c_2 peerConnection) {
        try {
            // A stream is attached only when the peer already has a view; otherwise it is dropped.
            String endpointName = peerConnection.a();
            if (remoteViews.get(endpointName) != null) {
                rtcClient.a(remoteViews.get(endpointName), stream);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void b(MediaStream mediaStream, b.a.a.d.c_2 peerConnection) {
    }

    @Override
    public void a(b.a.a.d.c_2 peerConnection, DataChannel dataChannel) {

    }

    private class HeadsetReceiver extends BroadcastReceiver {
        public HeadsetReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (TextUtils.equals(intent.getAction(), "android.intent.action.HEADSET_PLUG")) {
                    // State 0 turns the speakerphone on and 1 turns it off; any other value,
                    // including the missing-extra default of -1, changes nothing.
                    switch (intent.getIntExtra("state", -1)) {
                        case 0:
                            audioManager.setSpeakerphoneOn(true);
                            break;
                        case 1:
                            audioManager.setSpeakerphoneOn(false);
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 呼叫状态
     */
    private enum CallState {
        /**
         * tearDown sets IDLE, initRtc sets PUBLISHING, the publish answer sets PUBLISHED, and
         * requestRemoteStream sets WAITING_REMOTE_USER.
         */
        IDLE,
        PUBLISHING,
        PUBLISHED,
        WAITING_REMOTE_USER,
        RECEIVING_REMOTE_USER;

        private CallState() {
        }
    }
}
