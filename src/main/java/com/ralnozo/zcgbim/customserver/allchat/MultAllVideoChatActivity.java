/*
 * Runs a multi-party video meeting screen: it joins a room through signalingClient, publishes the
 * local camera through rtcClient, subscribes to each remote publisher, and shows one small tile
 * per participant plus one full-screen renderer. Two inputs feed the same state. Push packets
 * arrive in pushListener, and signaling and media callbacks arrive in the a, b, d and f overrides.
 * Both update the static participants and invitedMembers lists and the per-user view maps, and
 * those changes are always made on the UI thread. Startup order is fixed: onCreate builds the
 * views and the local tile, onResume calls connectRoom, d() calls joinRoom, and the join response
 * carrying callbackCode triggers createPublisher. Teardown always goes through exitCall, which
 * unregisters listeners, releases both clients and finishes.
 */
package com.ralnozo.zcgbim.customserver.allchat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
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
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import b.a.a.b.c_2;
import b.a.a.b.d_2;
import b.a.a.b.f;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.CrashHandler;
import com.ralnozo.zcgbim.customserver.allchat.holder.MemberSelectState;
import com.ralnozo.zcgbim.customserver.allchat.view.CircleMemberView;
import com.ralnozo.zcgbim.customserver.allchat.view.MYSurfaceViewRenderer;
import com.ralnozo.zcgbim.push.NewsListener;
import com.ralnozo.zcgbim.push.PushPacketBuilder;
import com.ralnozo.zcgbim.push.PushService;
import com.ralnozo.zcgbim.utils.ActivityCollector;

import java.io.BufferedInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;

public class MultAllVideoChatActivity extends BaseActivity implements d_2, b.a.a.d.d_2.c_2 {


    /**
     * Chooses where ICE candidates and SDP answers are routed. PUBLISHING and PUBLISHED send them
     * for the current user's own id. Every other state sends them for a remote peer, found through
     * pendingSdpMap or the message's endpoint name.
     */
    private enum CallState {
        IDLE,
        PUBLISHING,
        PUBLISHED,
        WAITING_REMOTE_USER,
        RECEIVING_REMOTE_USER
    }

    /**
     * Static, so it is shared by every instance of this screen. connectRoom replaces it each time
     * a room session starts.
     */
    private static b.a.a.b.b_2 signalingClient;
    private b.a.a.c.a_2 signalingFactory;
    private b.a.a.d.d_2 rtcClient;
    private EglBase eglBase;
    private SurfaceViewRenderer localSurfaceRenderer;
    private CallState callState;
    /**
     * Counts outgoing SDP requests. b(SessionDescription, ...) increments it before each send, and
     * a(f) matches answers against it. ICE and member-list sends use sequenceNumber + 1 without
     * storing the result.
     */
    private int sequenceNumber;
    /**
     * Maps the sequence number of a remote-subscription offer to that remote user's id, so the
     * answer arriving in a(f) can be applied to the right peer. It is recreated empty on every
     * connectRoom.
     */
    private Map<Integer, String> pendingSdpMap;

    /**
     * Static list of everyone in the meeting, current user included. After moveSelfToFront the
     * current user is at index 0. The list is cleared in onDestroy, so a size of 1 means nobody
     * else is present.
     */
    public static List<UserInfo> participants = new ArrayList<UserInfo>();//所有参加人员
    /**
     * Comma-separated user ids to invite. After removeInviteId rewrites it, it may start with a
     * comma, and every reader skips empty pieces.
     */
    public static String inviteIds = "";

    public static String meetingId = "";// 会议ID

    /**
     * User id whose rejection arrived while this screen was not resumed. onResume applies it
     * through onParticipantLeft and then clears it.
     */
    public static String pendingRejectId = "";

    /**
     * While false, pushListener ignores every packet. It is set true for outgoing calls in
     * onCreate, and when true in onResume it starts the room session.
     */
    public static boolean inCall = false;

    /**
     * When onResume sees this set, it ends the call instead of starting it, then clears the flag.
     */
    public static boolean finishOnResume = false;

    /**
     * Users who were invited but have not joined. addInvitee keeps one entry per user id, and
     * removeMember drops entries on expiry, join or leave.
     */
    public static List<UserInfo> invitedMembers = new ArrayList<>();//邀请中的人员

    /**
     * Remote user id mapped to true while a subscription for that user still has to be started.
     * pollRunnable consumes true entries and flips them to false. A JOIN_ROOM response replaces
     * the whole map.
     */
    public static Map<String, Boolean> pendingRemoteUsers = new HashMap<>();
    //网络大屏幕
    SurfaceViewRenderer bigRenderer;
    //视频父窗口
    private LinearLayout videoContainer;
    //切换
    private ImageView cameraSwitchButton;
    //提示
    private TextView unVideoHint;
    //挂断
    private ImageView closeButton;
    //邀请
    private ImageView inviteButton;
    //整体布局
    private RelativeLayout rootLayout;
    //群内布局
    private LinearLayout memberListLayout;
    //群内参加人员
    private HorizontalScrollView memberScrollView;
    //本地画面
    private MYSurfaceViewRenderer localRenderer;
    //视频切换
    private ImageView videoToggle;
    //音频切换
    private ImageView audioToggle;
    //顶部
    private LinearLayout headerLayout;
    //下端
    private LinearLayout bottomLayout;
    /**
     * Tile size is derived from this width: each tile is screenWidth / 3 wide and screenWidth / 2
     * tall, so 1080 pixels gives 360 by 540.
     */
    private int screenWidth;
    private int screenHeight;
    //时间
    private TextView timeText;
    //用户名
    private TextView nameText;
    //音路
    private AudioManager audioManager;

    private final int modeCaller = 1;

    private final int modeCallee = 2;

    /**
     * Value stored in currentBigVideoKey while the current user's own video is in the big
     * renderer. It is compared with the same field that otherwise holds a remote user id.
     */
    private final String bigSingleMyTag = "BIG_VIDEO_SHOW_SINGLE_MY";//大屏幕

    private HeadsetReceiver headsetReceiver = new HeadsetReceiver();

    /**
     * Tracks which camera was last requested, so the switch button alternates between the two
     * values and shows the matching icon.
     */
    private int cameraFacing = 0; // 0:前置摄像头, 1:后置摄像头

    /**
     * Read from the launching intent. Besides choosing the ringing path in onCreate, it decides
     * whether this side may mute others through the member circles. It also decides whether
     * incoming mute commands are applied to this user in refreshMemberViews.
     */
    private boolean isSendVideo = false; // false 接电话 true呼出


    /**
     * These two flags remember whether the bars are currently shown for the double-tap and
     * single-tap handlers on the big renderer. A single tap that shows the bars resets both flags.
     */
    private boolean doubleTapControlsShown = true;  //双击时

    private boolean singleTapControlsShown = true; //单击时

    /**
     * Null until a tile is clicked or the local tile's click is triggered. After that it holds
     * either bigSingleMyTag or the user id whose video fills the screen, and it decides which
     * tile's video state controls unVideoHint.
     */
    private String currentBigVideoKey = null;   //显示的大屏幕

    String selfId = "";

    String peerId = "";

    /**
     * Handles call-control packets pushed by PushService. One string may carry several packets
     * joined by a delimiter. Each packet is told apart by its four-character prefix, and sender
     * and meeting ids are read from fixed character positions.
     */
    private NewsListener pushListener = new NewsListener() {
        @Override
        public void onNewsReceived(String s) {
            try {
                if (!inCall) {
                    return;
                }
                // Removing the first delimiter before splitting avoids an empty first element. A
                // string of the form delimiter, p1, delimiter, p2 becomes the two packets p1 and
                // p2.
                String[] infos = s.replaceFirst("ぼ∨", "").split("ぼ∨");
                for (int i = 0; i < infos.length; i++) {
                    String info = infos[i];
                    if (info.startsWith("1511")) {
                        stopRinging();
                        refreshUi();
                    } else if (info.startsWith("1512")) {
                        // Characters 24 to 32 are compared with meetingId. A mismatch returns from
                        // the whole method, so any packets after this one in the same string are
                        // dropped too.
                        String mid = PushPacketBuilder.trimmedSubstring(info, 24, 32);
                        if (!TextUtils.equals(mid, meetingId)) {
                            return;
                        }
                        stopRinging();
                        // Characters 4 to 20 carry the sender's user id. It is looked up before
                        // onParticipantLeft runs so the nickname is still available for the
                        // notice.
                        String uid = PushPacketBuilder.trimmedSubstring(info, 4, 20);
                        UserInfo user = findAccount(uid);
                        onParticipantLeft(uid);
                        if (user != null) {
                            showToastOnActivity(user.getNickname() + "拒绝请求");
                        }
                    } else if (info.startsWith("1513")) {
                        String mid = PushPacketBuilder.trimmedSubstring(info, 24, 32);
                        if (!TextUtils.equals(mid, meetingId)) {
                            return;
                        }
                        stopRinging();
                        String uid = PushPacketBuilder.trimmedSubstring(info, 4, 20);
                        UserInfo user = findAccount(uid);
                        onParticipantLeft(uid);
                        if (user != null) {
                            showToastOnActivity(user.getNickname() + "已挂断");
                        }
                    } else if (info.startsWith("1514")) {
                        refreshUi();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            Window window = getWindow();
            // These window flags let the screen appear over the lock screen, turn the display on
            // and keep it on, so an incoming call becomes visible on a sleeping device.
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setContentView(R.layout.mult_video_layout);
            // Below Android 6.0 the activity finishes before any listener or receiver is
            // registered, so it calls finish directly instead of exitCall.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                showToastOnActivity("您的系统版本暂不支持此功能");
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                finish();
                return;
            }
            // participants is static and may already hold entries set before launch. The copied
            // current account is appended and then moved to index 0 by moveSelfToFront.
            participants.add(AccountManager.getCurrentAccount().copy());
            isSendVideo = getIntent().getBooleanExtra("isSendVideo", false);
            // These statics can keep values from a previous call, so they are reset before this
            // call begins.
            inCall = false;
            finishOnResume = false;
            pendingRejectId = "";
            // On an incoming call the accept and decline screen is opened on top with requestCode
            // 1. onActivityResult does nothing for that code; onResume instead reads inCall,
            // finishOnResume and pendingRejectId.
            if (!isSendVideo) {
                Intent intent = new Intent(this, MultAllDealVideoRequestActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivityForResult(intent, 1);
            }
            moveSelfToFront();
            initAudioRoute();
            PushService.addMessageListener(pushListener);
            initViews();
            initLocalVideo();
            // For an outgoing call this side rings locally and sets inCall so that the next
            // onResume starts the room. It sends the "0510" signal off the UI thread and then
            // creates grey placeholders for everyone in inviteIds.
            if (isSendVideo) {
                if (inviteButton.getVisibility() == View.GONE) {
                    inviteButton.setVisibility(View.VISIBLE);
                }
                ringtonePlayer = new MediaPlayer();
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                startRinging();
                inCall = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            PushService.sendVideoSignal("0510", AccountManager.getCurrentAccount().getUserId(), "", "", "", inviteIds, meetingId, isSendVideo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                inviteMembers(inviteIds);
            }
        } catch (Throwable e) {
            exitCall();
            e.printStackTrace();
        }
    }

    /**
     * Ringing stops whenever the screen leaves the foreground, and the player's native resources
     * are released here.
     */
    @Override
    protected void onPause() {
        try {
            stopRinging();
            if (ringtonePlayer != null) {
                ringtonePlayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    private Vibrator vibrator;

    private MediaPlayer ringtonePlayer;

    /**
     * The pattern is off 1000 ms, on 2000 ms, off 1000 ms, on 2000 ms, and a repeat index of 0
     * loops it until cancel. This method relies on vibrator and ringtonePlayer already existing,
     * which only the outgoing branch of onCreate sets up.
     */
    private void startRinging() {
        try {
            // Stopping first keeps a second call from stacking another vibration or ringtone on
            // top of the current one.
            stopRinging();
            long[] pattern = {1000, 2000, 1000, 2000};
            vibrator.vibrate(pattern, 0);
            Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(
                    this, RingtoneManager.TYPE_RINGTONE);
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            int ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            // With the ring volume at 0 the device only vibrates. reset is needed so setDataSource
            // can be called again on a player that was used before.
            if (ringVolume != 0) {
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

    /**
     * Both objects are null-checked because incoming calls never create them.
     */
    private void stopRinging() {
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
     * Only the current user is moved: it is swapped into index 0. For example [A, B, Me] becomes
     * [Me, B, A], so the other entries do not keep their order.
     */
    private void moveSelfToFront() {
        try {
            int index = -1;
            for (int i = 0; i < participants.size(); i++) {
                UserInfo account = participants.get(i);
                String userId = AccountManager.getCurrentAccount().getUserId();
                if (account.getUserId().equals(userId)) {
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

        // The audio route is applied again on every resume, because the mode may have changed
        // while another screen was on top.
        applyAudioMode();

        try {
            if (finishOnResume) {
                exitCall();
                finishOnResume = false;
            } else {
                // roomStarted makes sure the room is connected only once per activity, even though
                // onResume runs repeatedly. The 30-second no-answer timer starts together with it.
                if (inCall && !roomStarted) {
                    startRtcSession();
                    roomStarted = true;
                    startRingTimeout();
                }
                if (!TextUtils.isEmpty(pendingRejectId)) {
                    onParticipantLeft(pendingRejectId);
                    pendingRejectId = "";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The ring-timeout thread counts seconds in ringCounter. forceTimeout sets ringCounter to 50
     * to end the loop early and sets ringTimedOut so the no-answer branch is skipped.
     */
    private int ringCounter = 1;
    private boolean ringTimedOut = false;

    private void startRingTimeout() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The counter starts at 1 and the loop ends once it reaches 31, so this gives
                    // 30 one-second sleeps unless forceTimeout pushes it past the limit.
                    while (ringCounter <= 30) {
                        SystemClock.sleep(1000);
                        ringCounter++;
                    }
                    // If nobody else has joined once the timer ends, "0513" is sent to every known
                    // id and the call ends. Setting ringTimedOut afterwards also lets
                    // onParticipantLeft end the call when the last remote user leaves.
                    if (!ringTimedOut) {
                        if (participants.size() == 1) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    PushService.sendVideoSignal("0513", AccountManager.getCurrentAccount().getUserId(), "", "", "", buildParticipantIds(), meetingId, isSendVideo);

                                }
                            }).start();
                            exitCall();
                        }
                        ringTimedOut = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //关闭响铃超时线程
    private void forceTimeout() {
        ringTimedOut = true;
        ringCounter = 50;
    }

    private boolean roomStarted = false;

    /**
     * Errors while connecting are stored through CrashHandler instead of ending the call.
     */
    private void startRtcSession() {
        try {
            connectRoom();
        } catch (Throwable e) {
            CrashHandler.saveCrashInfo(e);
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == RESULT_OK) {
            // requestCode 2 comes from the invite picker started by inviteButton. Its "ids" extra
            // is a comma-separated list that goes through the same path as the initial
            // invitations.
            if (requestCode == 2) {
                try {
                    inviteMembers(data.getStringExtra("ids"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds a comma-prefixed id list of participants, then invited members, then any inviteIds
     * not yet listed. For example participants Me and A, invited B and inviteIds ",C,A" give
     * ",Me,A,B,C". The result is empty when all three sources are empty.
     */
    private String buildParticipantIds() {
        String ids = "";
        try {
            List<String> temps = new ArrayList<>();
            for (int i = 0; i < participants.size(); i++) {
                ids += "," + participants.get(i).getUserId();
                temps.add(participants.get(i).getUserId());
            }
            for (int i = 0; i < invitedMembers.size(); i++) {
                ids += "," + invitedMembers.get(i).getUserId();
                temps.add(invitedMembers.get(i).getUserId());
            }
            String[] invites = inviteIds.split(",");
            for (int i = 0; i < invites.length; i++) {
                if (TextUtils.isEmpty(invites[i])) {
                    continue;
                }
                if (!temps.contains(invites[i])) {
                    ids += "," + invites[i];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ids;
    }

    private boolean headsetPlugged = false;

    /**
     * Routes audio to the speaker unless a wired headset is plugged in. The receiver registered
     * here is unregistered in exitCall.
     */
    private void initAudioRoute() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.isWiredHeadsetOn()) {
            headsetPlugged = true;
            audioManager.setSpeakerphoneOn(false);
        } else {
            headsetPlugged = false;
            audioManager.setSpeakerphoneOn(true);
        }
        IntentFilter headsetFilter = new IntentFilter();
        headsetFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, headsetFilter);
    }

    /**
     * Keeps headsetPlugged and the speaker route in step with plug events. A state extra of 0
     * means unplugged and 1 means plugged; any other value, including the -1 default, is ignored.
     */
    private class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (TextUtils.equals(action, Intent.ACTION_HEADSET_PLUG)) {
                    int state = intent.getIntExtra("state", -1);
                    switch (state) {
                        case 0:
                            headsetPlugged = false;
                            audioManager.setSpeakerphoneOn(true);
                            break;
                        case 1:
                            headsetPlugged = true;
                            audioManager.setSpeakerphoneOn(false);
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private ImageView handsFreeButton;
    private boolean handsFree = false;
    private LinearLayout meetingInfoLayout;
    private TextView memberHintText;
    private TextView memberCountText;

    private void initViews() {
        unVideoHint = (TextView) findViewById(R.id.mult_video_un_video_textView);
        bottomLayout = (LinearLayout) findViewById(R.id.single_video_bottom_lanearLayout);
        headerLayout = (LinearLayout) findViewById(R.id.mult_video_head);
        handsFreeButton = (ImageView) findViewById(R.id.hands_free);
        // Flips handsFree and its icon, then reapplies the whole audio mode, since applyAudioMode
        // reads handsFree together with headsetPlugged.
        handsFreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handsFree = !handsFree;
                if (handsFree) {
                    handsFreeButton.setImageResource(R.drawable.hands_free);
                } else {
                    handsFreeButton.setImageResource(R.drawable.un_hands_free);
                }
                applyAudioMode();
            }
        });
        memberCountText = (TextView) findViewById(R.id.numMeeting);
        memberHintText = (TextView) findViewById(R.id.numMeeting_2);
        meetingInfoLayout = (LinearLayout) findViewById(R.id.numMeetingShow);
        // Tapping the member count shows or hides the label next to the number.
        meetingInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (memberHintText.getVisibility() == View.GONE) {
                    memberHintText.setVisibility(View.VISIBLE);
                } else {
                    memberHintText.setVisibility(View.GONE);
                }
            }
        });
        audioToggle = (ImageView) findViewById(R.id.enable_audio);
        audioToggle.setOnClickListener(new View.OnClickListener() {
            // Set while a click is being handled, so a second click during handling is ignored. It
            // is cleared after a successful toggle or on an exception.
            private boolean clicking = false;

            @Override
            public void onClick(View v) {
                try {
                    if (!clicking) {
                        clicking = true;
                        if (rtcClient != null) {
                            // The result of rtcClient.e() chooses the branch. When it is true,
                            // rtcClient.b(false) is called and the "off" icon and marker are
                            // shown; otherwise b(true) and the "on" visuals are applied.
                            if (rtcClient.e()) {
                                rtcClient.b(false);
                                audioToggle.setImageResource(R.drawable.un_enable_audio);
                                localRenderer.setAudioType(false);
                            } else {
                                rtcClient.b(true);
                                audioToggle.setImageResource(R.drawable.enable_audio);
                                localRenderer.setAudioType(true);
                            }
                            // Flips the audioOff flag of the current user's MemberSelectState and
                            // sends it, so other members update this user's audio marker.
                            setMemberState(AccountManager.getCurrentAccount().getUserId(), true, false, false);
                        }
                        clicking = false;
                    }
                } catch (Exception e) {
                    clicking = false;
                    e.printStackTrace();
                }
            }
        });
        videoToggle = (ImageView) findViewById(R.id.enable_video);
        videoToggle.setOnClickListener(new View.OnClickListener() {
            private boolean clicking = false;

            @Override
            public void onClick(View v) {
                try {
                    if (!clicking) {
                        clicking = true;
                        if (rtcClient != null) {
                            // Follows the same pattern as the audio toggle, using rtcClient.d()
                            // and rtcClient.a(boolean). If the current user's own video is in the
                            // big renderer, the no-video hint is also shown or hidden.
                            if (rtcClient.d()) {
                                rtcClient.a(false);
                                videoToggle.setImageResource(R.drawable.un_enable_video);
                                if (localRenderer.getType()) {
                                    localRenderer.setType(false);
                                }
                                if (currentBigVideoKey.equals(bigSingleMyTag)) {
                                    if (unVideoHint.getVisibility() == View.GONE) {
                                        unVideoHint.setVisibility(View.VISIBLE);
                                    }
                                }
                            } else {
                                rtcClient.a(true);
                                videoToggle.setImageResource(R.drawable.enable_video);
                                if (!localRenderer.getType()) {
                                    localRenderer.setType(true);
                                }
                                if (currentBigVideoKey.equals(bigSingleMyTag)) {
                                    if (unVideoHint.getVisibility() == View.VISIBLE) {
                                        unVideoHint.setVisibility(View.GONE);
                                    }
                                }
                            }
                            // Flips the videoOff flag and sends it, so other members update this
                            // user's video marker.
                            setMemberState(AccountManager.getCurrentAccount().getUserId(), false, true, false);
                        }
                        clicking = false;
                    }
                } catch (Exception e) {
                    clicking = false;
                    e.printStackTrace();
                }
            }
        });
        memberListLayout = (LinearLayout) findViewById(R.id.mult_video_layout_h_scrollview_linear);
        rootLayout = (RelativeLayout) findViewById(R.id.mult_video_layout_relative_layout);
        memberScrollView = (HorizontalScrollView) findViewById(R.id.mult_video_layout_h_scrollview);
        timeText = (TextView) findViewById(R.id.time_text);
        nameText = (TextView) findViewById(R.id.show_name);
        closeButton = (ImageView) findViewById(R.id.single_video_close);
        // Hang-up sends "0513" to every id from buildParticipantIds on a background thread, then
        // tears down at once without waiting for the send.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            PushService.sendVideoSignal("0513", AccountManager.getCurrentAccount().getUserId(), "", "", "", buildParticipantIds(), meetingId, isSendVideo);
                        }
                    }).start();
                    exitCall();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        inviteButton = (ImageView) findViewById(R.id.single_video_invite);
        // The invite picker's result returns through onActivityResult with requestCode 2.
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MultAllVideoChatActivity.this, MultAllSelectMemberActivity.class);
                intent.putExtra("isAudioChat", false);
                intent.putExtra("isAddFriend", true);
                startActivityForResult(intent, 2);
            }
        });
        cameraSwitchButton = (ImageView) findViewById(R.id.single_video_change_camare);
        cameraSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (rtcClient == null) {
                        return;
                    }
                    // cameraFacing 0 switches to BACK and 1 switches to FRONT. The icon and the
                    // field are updated before rtcClient.a is called.
                    if (cameraFacing == 0) {
                        cameraSwitchButton.setImageResource(R.drawable.un_single_video_change_camare_2);
                        cameraFacing = 1;
                        rtcClient.a(b.a.a.d.b_2.b_3.BACK);
                    } else {
                        cameraSwitchButton.setImageResource(R.drawable.single_video_change_camare_2);
                        cameraFacing = 0;
                        rtcClient.a(b.a.a.d.b_2.b_3.FRONT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Maps the user id of each invited, not yet joined, user to the grey placeholder circle shown
     * for them.
     */
    private HashMap<String, CircleMemberView> inviteViews = new HashMap<>();

    /**
     * Removes an invitee's placeholder and their invitedMembers entry. It is reached from the
     * 30-second expiry, from a join in addParticipants and from onParticipantLeft. Removing the
     * map entry after tagging means a second call for the same id does nothing new.
     */
    private synchronized void removeMember(final String memId) {
        try {
            memberListLayout.removeView(inviteViews.get(memId));
            inviteViews.get(memId).setTag("0");
            inviteViews.remove(memId);
            updateMemberCount();
            for (int i = 0; i < invitedMembers.size(); i++) {
                UserInfo invitee = invitedMembers.get(i);
                if (TextUtils.equals(invitee.getUserId(), memId)) {
                    invitedMembers.remove(i);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the user only if no entry with the same user id exists, so repeated invitations never
     * duplicate an invitee.
     */
    private synchronized void addInvitee(UserInfo user) {
        try {
            boolean has = false;
            for (int i = 0; i < invitedMembers.size(); i++) {
                UserInfo invitee = invitedMembers.get(i);
                if (TextUtils.equals(invitee.getUserId(), user.getUserId())) {
                    has = true;
                    break;
                }
            }
            if (!has) {
                invitedMembers.add(user);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Account lookups run on a new thread, and each account found is handed to the UI thread for
     * the view work. Ids already in participants, and ids fetchAccount cannot resolve, are
     * skipped.
     */
    private synchronized void inviteMembers(final String ids) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (TextUtils.isEmpty(ids)) {
                        return;
                    }
                    String[] idStrs = ids.split(",");
                    for (int i = 0; i < idStrs.length; i++) {
                        final String memId = idStrs[i];
                        if (isParticipant(memId)) {
                            continue;
                        }
                        final UserInfo user = PushService.fetchAccount(memId);
                        if (user == null) {
                            continue;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    addInvitee(user);
                                    // addInvitee runs before this check, so a repeated invitation
                                    // keeps the invitedMembers entry but never creates a second
                                    // placeholder.
                                    if (inviteViews.containsKey(user.getUserId())) {
                                        return;
                                    }
                                    updateMemberCount();
                                    CircleMemberView circleView = new CircleMemberView(MultAllVideoChatActivity.this);
                                    circleView.setCText("已邀请");
                                    String text = user.getNickname();
                                    // The circle shows only the last two characters of the
                                    // nickname, so "Alexander" shows "er". Names of two characters
                                    // or fewer are shown whole.
                                    if (user.getNickname().length() > 2) {
                                        text = user.getNickname().substring(user.getNickname().length() - 2, user.getNickname().length());
                                    }
                                    circleView.setCircleViewText(text);
                                    circleView.setCircleViewColor(Color.parseColor("#42454a"));
                                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT);
                                    lp.leftMargin = 50;
                                    circleView.setLayoutParams(lp);
                                    memberListLayout.addView(circleView);
                                    inviteViews.put(user.getUserId(), circleView);
                                    // The placeholder and its invitedMembers entry expire after 30
                                    // s whether or not the user answered. A join before then
                                    // removes it earlier, through addParticipants.
                                    memberListLayout.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeMember(user.getUserId());
                                        }
                                    }, 30 * 1000);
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

    /**
     * Maps a user id to that user's small video tile. The current user is included, under their
     * own id, from initLocalVideo.
     */
    private HashMap<String, MYSurfaceViewRenderer> participantRenderers = new HashMap<>();

    /**
     * Maps a user id to that user's member circle. Only users added by addParticipants get one, so
     * the current user has none.
     */
    private HashMap<String, CircleMemberView> participantViews = new HashMap<>();

    /**
     * Adds remote users to the meeting for a comma-separated id list. Accounts are fetched on the
     * calling thread. The UI-thread part checks again before adding, because another call may have
     * added the same user in between, and it creates the tile and circle only if they are missing.
     */
    private synchronized void addParticipants(final String ids) {
        try {
            if (TextUtils.isEmpty(ids)) {
                return;
            }
            String[] idStrs = ids.split(",");
            for (int i = 0; i < idStrs.length; i++) {
                final String memId = idStrs[i];
                if (isParticipant(memId)) {
                    continue;
                }
                final UserInfo user = PushService.fetchAccount(memId);
                if (user == null) {
                    continue;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!isParticipant(user.getUserId())) {
                                // A user who joins after being invited loses the grey placeholder
                                // before gaining the blue circle.
                                removeMember(user.getUserId());
                                participants.add(user);
                            }
                            if (!participantRenderers.containsKey(user.getUserId())) {
                                MYSurfaceViewRenderer localRenderer = new MYSurfaceViewRenderer(MultAllVideoChatActivity.this);
                                localRenderer.initRenderer(eglBase.getEglBaseContext());
                                localRenderer.setLayoutSize(screenWidth / 3, (screenWidth / 2));
                                localRenderer.setText(user.getNickname());
                                localRenderer.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        MYSurfaceViewRenderer tile = (MYSurfaceViewRenderer) v;
                                        // A tile whose type is false has its video turned off.
                                        // Clicking it only shows the no-video hint, yet the name
                                        // and currentBigVideoKey still switch to this user.
                                        if (!tile.getType()) {
                                            if (unVideoHint.getVisibility() == View.GONE) {
                                                unVideoHint.setVisibility(View.VISIBLE);
                                            }
                                        } else {
                                            showBigVideo(user.getUserId(), bigRenderer);
                                        }
                                        nameText.setText(user.getNickname());
                                        currentBigVideoKey = user.getUserId() + "";
                                    }
                                });
                                videoContainer.addView(localRenderer);
                                participantRenderers.put(user.getUserId(), localRenderer);
                            }
                            if (!participantViews.containsKey(user.getUserId())) {
                                updateMemberCount();
                                CircleMemberView circleView = new CircleMemberView(MultAllVideoChatActivity.this);
                                circleView.setCText(user.getNickname());
                                String text = user.getNickname();
                                if (user.getNickname().length() > 2) {
                                    text = user.getNickname().substring(user.getNickname().length() - 2, user.getNickname().length());
                                }
                                circleView.setCircleViewText(text);
                                circleView.setCircleViewColor(getResources().getColor(R.color.blue));
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                lp.leftMargin = 50;
                                circleView.setLayoutParams(lp);
                                memberListLayout.addView(circleView);
                                participantViews.put(user.getUserId(), circleView);
                                // Only the side that started the call (isSendVideo) may click a
                                // circle. The click toggles that member's mute request through
                                // setMemberState, which sends it as a mute command.
                                circleView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            if (!isSendVideo) {
                                                return;
                                            }
                                            setMemberState(user.getUserId(), false, false, true);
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
                });
            }
            refreshUi();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set by exitCall. When it is set, onDestroy skips its own hang-up signal, and the f()
     * callback releases resources instead of continuing the session.
     */
    private boolean finishRequested = false;

    /**
     * Must run after initViews, because initRemoteRenderer inserts into rootLayout. eglBase must
     * exist before any renderer is initialised. The Handler is created here, on the main thread,
     * so pollRunnable later runs on the UI thread.
     */
    private void initLocalVideo() throws Throwable {
        handler = new Handler();

        WindowManager wm = getWindowManager();
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        displayWidth = size.x;
        eglBase = EglBase.create();
        videoContainer = (LinearLayout) findViewById(R.id.mGLSurfaceView);
        initRemoteRenderer();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels; // 宽度
        screenHeight = dm.heightPixels; // 高度
        localRenderer = new MYSurfaceViewRenderer(this);
        localRenderer.initRenderer(eglBase.getEglBaseContext());
        localRenderer.setLayoutSize(screenWidth / 3, (screenWidth / 2));
        // Clicking the local tile puts the current user in the big view: it passes bigRenderer and
        // rtcClient.f() to rtcClient.a. Other code also calls performClick on this tile to fall
        // back to the user's own video.
        localRenderer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (rtcClient == null) {
                        return;
                    }
                    if (unVideoHint.getVisibility() == View.VISIBLE) {
                        unVideoHint.setVisibility(View.GONE);
                    }
                    nameText.setText("我");
                    currentBigVideoKey = bigSingleMyTag;
                    rtcClient.a(bigRenderer, rtcClient.f());
                    if (!localRenderer.getType()) {
                        if (unVideoHint.getVisibility() == View.GONE) {
                            unVideoHint.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        videoContainer.addView(localRenderer);
        // Registering the current user's tile under their own id lets refreshMemberViews update
        // its markers like any other tile.
        participantRenderers.put(AccountManager.getCurrentAccount().getUserId(), localRenderer);
        // The inner renderer is kept so createPublisher can pass it to rtcClient.
        localSurfaceRenderer = localRenderer.getSurfaceViewRenderer();
        updateMemberCount();
        refreshUi();
    }

    private synchronized void refreshUi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    private boolean timerRunning;

    private int elapsedSeconds = 0;

    private String elapsedText = "00:00";

    /**
     * Request id used both to join and to leave the room. When a response carries this id, a(f)
     * starts createPublisher.
     */
    private int callbackCode = 10010;

    public void releaseCall() {

        try {
            releaseResources();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Searches participants first and falls back to PushService.fetchAccount. It returns null when
     * neither source finds the id or when an exception occurs.
     */
    private UserInfo findAccount(String id) {
        UserInfo account = null;
        try {
            for (int i = 0; i < participants.size(); i++) {
                if (TextUtils.equals(participants.get(i).getUserId(), id)) {
                    account = participants.get(i);
                    break;
                }
            }
            if (account == null) {
                account = PushService.fetchAccount(id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return account;
    }

    /**
     * Does work only when the id is in participants. It removes the user from the list, both view
     * maps and remoteStreams, and passes the id to rtcClient.b. If that user filled the big view,
     * clicking the local tile switches the view back to the current user.
     */
    private synchronized void removeParticipant(final String participantId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < participants.size(); i++) {
                        if (TextUtils.equals(participants.get(i).getUserId(), participantId)) {
                            participants.remove(i);
                            videoContainer.removeView(participantRenderers.get(participantId));
                            participantRenderers.get(participantId).setTag("0");
                            participantRenderers.remove(participantId);
                            memberListLayout.removeView(participantViews.get(participantId));
                            participantViews.get(participantId).setTag("0");
                            participantViews.remove(participantId);
                            remoteStreams.remove(participantId);
                            updateMemberCount();
                            if (rtcClient != null) {
                                rtcClient.b(participantId);
                            }
                            if (participantId.equals(currentBigVideoKey)) {
                                localRenderer.performClick();
                            }
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * If the activity is destroyed without exitCall having run, "0513" is still sent and teardown
     * still happens. The static lists are cleared so the next call starts empty, and forceTimeout
     * ends a ring-timeout thread that is still running.
     */
    @Override
    protected void onDestroy() {
        if (!finishRequested) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PushService.sendVideoSignal("0513", AccountManager.getCurrentAccount().getUserId(), "", "", "", buildParticipantIds(), meetingId, isSendVideo);
                }
            }).start();
            exitCall();
        }
        participants.clear();
        invitedMembers.clear();
        forceTimeout();
        releaseRenderers();
        super.onDestroy();
    }

    private void releaseRenderers() {
        try {
            if (bigRenderer != null) {
                bigRenderer.release();
            }
            for (MYSurfaceViewRenderer renderer : participantRenderers.values()) {
                renderer.getSurfaceViewRenderer().release();
            }
            if (eglBase != null) {
                eglBase.release();
                eglBase = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All teardown runs on the UI thread. finishRequested is set first, so onDestroy and f() see
     * that teardown has already begun.
     */
    private void exitCall() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    finishRequested = true;
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    ActivityCollector.removeActivity(MultAllVideoChatActivity.this);
                    unregisterReceiver(MultAllVideoChatActivity.this.headsetReceiver);
                    PushService.removeMessageListener(pushListener);
                    releaseCall();
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled as a hang-up: "0513" is sent and the call ends. Returning true keeps the
        // default back handling from also running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PushService.sendVideoSignal("0513", AccountManager.getCurrentAccount().getUserId(), "", "", "", buildParticipantIds(), meetingId, isSendVideo);
                }
            }).start();
            exitCall();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Removes the first occurrence of id and rebuilds the list with a leading comma. For example
     * "A,B,C" without B becomes ",A,C". The string is unchanged when the id is not present.
     */
    private void removeInviteId(String id) {
        try {
            String[] idss = inviteIds.split(",");
            int index = -1;
            for (int i = 0; i < idss.length; i++) {
                if (idss[i].equals(id)) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                String ids = "";
                for (int i = 0; i < idss.length; i++) {
                    if (i != index) {
                        ids += "," + idss[i];
                    }
                }
                inviteIds = ids;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears every trace of a user in a fixed order: placeholder, mute state, tile and circle,
     * then invite id. Because this runnable already runs on the UI thread, the runOnUiThread call
     * inside removeParticipant runs at once, so the size check below sees the removal.
     */
    public void onParticipantLeft(final String userId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    removeMember(userId);
                    removeMemberState(userId);
                    removeParticipant(userId);
                    removeInviteId(userId);
                    // The call ends automatically only when nobody else remains and the 30-second
                    // ring window has passed. Before that point a lone caller keeps waiting for
                    // other invitees.
                    if (participants.size() == 1 && ringTimedOut) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                PushService.sendVideoSignal("0513", AccountManager.getCurrentAccount().getUserId(), "", "", "", buildParticipantIds(), meetingId, isSendVideo);
                            }
                        }).start();
                        exitCall();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private boolean isParticipant(String userId) {
        try {
            for (int i = 0; i < participants.size(); i++) {
                if (TextUtils.equals(participants.get(i).getUserId(), userId)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Starts at most one timer thread. It counts one second per loop and shows the first value,
     * 00:01, immediately. The loop ends when finish clears timerRunning.
     */
    public void startTimer() {
        applyAudioMode();
        if (timerRunning) {
            return;
        }
        timerRunning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (timerRunning) {
                        elapsedSeconds += 1;
                        updateTimerText(elapsedSeconds);
                        SystemClock.sleep(1000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void updateTimerText(final int secs) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Minutes are never wrapped into hours. 75 seconds shows as "01:15", and 3725
                    // seconds shows as "62:05".
                    int minutes = secs / 60;
                    int seconds = secs % 60;
                    String m = minutes + "";
                    String s = seconds + "";
                    if (minutes < 10) {
                        m = "0" + m;
                    }
                    if (seconds < 10) {
                        s = "0" + s;
                    }
                    elapsedText = m + ":" + s;
                    timeText.setText(elapsedText);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void finish() {
        try {
            // Clearing timerRunning ends the timer thread before resources are released.
            timerRunning = false;
            releaseResources();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.finish();
    }

    /**
     * Creates a fresh signaling factory and client for each session. An X.509 certificate read
     * from the app assets is handed to the client under the key "ca". If loading it fails, the
     * error is logged and the connection still continues.
     */
    private void connectRoom() {
        pendingSdpMap = new HashMap<Integer, String>();
        signalingFactory = new b.a.a.c.a_2();
        signalingFactory.a();
        signalingClient = new b.a.a.b.b_2(signalingFactory, System.getProperty("zcgbim.server", "https://meeting.example:8443/") + "room", this);
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            BufferedInputStream caStream = new BufferedInputStream(getAssets().open("client.cer"));
            Certificate caCert;
            try {
                caCert = cf.generateCertificate(caStream);
            } finally {
                caStream.close();
            }
            signalingClient.a("ca", caCert);
        } catch (Throwable e) {
            CrashHandler.saveCrashInfo(e);
            e.printStackTrace();
        }
        signalingClient.a(true);
        if (!signalingClient.b()) {
            signalingClient.a();
        }
    }

    /**
     * Passes callbackCode as the request id, so the response can be recognised in a(f) and can
     * start publishing.
     */
    private void joinRoom() {
        if (signalingClient.b()) {
            signalingClient.a(AccountManager.getCurrentAccount().getUserId(),
                    meetingId, true, callbackCode);
        }
    }

    /**
     * Joins the room once signalingClient.b() reports true.
     */
    @Override
    public void d() {
        if (signalingClient.b()) {
            joinRoom();
        }
    }

    @Override
    public void e() {

    }

    @Override
    public void a(c_2 error) {

    }

    /**
     * Dispatches signaling messages by their name. "sendMessage" carries other members' states as
     * a list like "42_1_0_1", split on commas and underscores into id, audioOff, videoOff and muteRequest. Echoes
     * of the current user's own messages are skipped.
     */
    @Override
    public void a(final b.a.a.b.e message) {
        try {
            final Map msg = message.a();
            if (message.b().equals("sendMessage")) {
                if (!TextUtils.equals(msg.get("user").toString(), AccountManager.getCurrentAccount().getUserId())) {
                    String[] infos = msg.get("message").toString().split(",");
                    if (infos.length > 0) {
                        for (int i = 0; i < infos.length; i++) {
                            String[] states = infos[i].split("_");
                            if (states.length > 0) {
                                updateMemberState(states[0], Integer.parseInt(states[1]), Integer.parseInt(states[2]), Integer.parseInt(states[3]));
                            }
                        }
                    }
                }
            } else if (message.b().equals("participantLeft")) {
                onParticipantLeft(msg.get("name").toString());
            } else if (message.b().equals("participantJoined")) {
                // A new member gets this side's whole state list at once, so their mute markers
                // for everyone start out correct.
                addParticipants(msg.get("id").toString());
                broadcastMemberList();
            } else if (message.b().equals("participantPublished")) {
                String id = msg.get("id").toString();
                // The publisher is marked pending and its subscription starts 4 s later through
                // pollRunnable.
                synchronized (MultAllVideoChatActivity.class) { pendingRemoteUsers.put(id, true); }
                addParticipants(id);
                handler.postDelayed(pollRunnable, 4000);
            } else if (message.b().equals("iceCandidate")) {
                String sdpMid = msg.get("sdpMid").toString();
                int sdpMLineIndex = Integer.valueOf(msg.get("sdpMLineIndex").toString());
                String candidate = msg.get("candidate").toString();
                IceCandidate iceCandidate = new IceCandidate(sdpMid, sdpMLineIndex, candidate);
                // A candidate received while publishing belongs to the current user's own
                // connection. In any other state it is applied to the peer named by endpointName.
                if (callState == CallState.PUBLISHING || callState == CallState.PUBLISHED) {
                    rtcClient.a(iceCandidate, AccountManager.getCurrentAccount().getUserId());
                } else {
                    rtcClient.a(iceCandidate, message.a("endpointName").toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void a(f response) {
        try {
            // Existing room members arrive as map keys, which become the new pendingRemoteUsers.
            // The keys are joined with a leading comma that is then removed, so the keys A and B
            // give "A,B".
            if (response.c() == b.a.a.b.b_2.a_2.JOIN_ROOM) {
                String ids = "";
                synchronized (MultAllVideoChatActivity.class) {
                pendingRemoteUsers = new HashMap<>(response.b());
                Iterator iterator = pendingRemoteUsers.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    String key = (String) entry.getKey();
                    ids += "," + key;
                }
                }
                addParticipants(ids.replaceFirst(",", ""));
            }
            int sequenceNumber = response.a();
            // Publishing begins only after the join request, which used callbackCode, has been
            // answered. createPublisher runs on the UI thread.
            if (response.a() == callbackCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        createPublisher();
                    }
                });
            }
            // An answer matches either the latest request number or a recorded subscription. When
            // publishing, the state moves to PUBLISHED, the answer is applied to the current
            // user's own connection, and existing publishers are subscribed 4 s later.
            if (sequenceNumber == this.sequenceNumber || pendingSdpMap.containsKey(sequenceNumber)) {
                SessionDescription sd = new SessionDescription(SessionDescription.Type.ANSWER,
                        (String) response.a("sdpAnswer").get(0));
                if (callState == CallState.PUBLISHING) {
                    callState = CallState.PUBLISHED;
                    rtcClient.a(sd, AccountManager.getCurrentAccount().getUserId());
                    handler.postDelayed(pollRunnable, 4000);
                } else if (callState == CallState.WAITING_REMOTE_USER) {
                    String id = pendingSdpMap.get(sequenceNumber);
                    rtcClient.a(sd, id);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets this activity as the target for signalingClient.a, builds rtcClient with the local
     * renderer and marks the state as PUBLISHING. From then on local candidates and descriptions
     * are sent for the current user's own id.
     */
    private void createPublisher() {
        signalingClient.a(this);
        b.a.a.d.b_2 rtcConfig = new b.a.a.d.b_2(b.a.a.d.b_2.c_2.OPENGLES,
                b.a.a.d.b_2.a_2.OPUS, 0, b.a.a.d.b_2.d_2.VP8, 0,
                new b.a.a.d.b_2.e(640, 480, 3, 15.0), b.a.a.d.b_2.b_3.FRONT);
        rtcClient = new b.a.a.d.d_2(rtcConfig, this, localSurfaceRenderer, this);
        rtcClient.a();
        callState = CallState.PUBLISHING;
    }


    private Handler handler = null;

    /**
     * Calls rtcClient.a(id, false) for one remote user and switches to WAITING_REMOTE_USER. The
     * next description in b(SessionDescription, ...) is then sent for that peer and recorded in
     * pendingSdpMap.
     */
    private void unsubscribeRemote(String id) {
        try {
            callState = CallState.WAITING_REMOTE_USER;
            rtcClient.a(id, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each entry still marked true is handled once and then flipped to false, so repeated runs
     * never process the same remote user twice.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (MultAllVideoChatActivity.class) {
            Iterator iterator = pendingRemoteUsers.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                if ((boolean) entry.getValue()) {
                    unsubscribeRemote((String) entry.getKey());
                    entry.setValue(false);
                }
            }
            }
        }
    };

    /**
     * Can run several times during teardown. rtcClient is set to null after release, so a later
     * call skips that part. The room is left with callbackCode only while signalingClient.b() is
     * true.
     */
    private void releaseResources() {
        callState = CallState.IDLE;
        try {
            if (rtcClient != null) {
                rtcClient.a(b.a.a.d.b_2.b_3.FRONT);
                rtcClient.b();
                rtcClient = null;
            }
            if (signalingClient.b()) {
                signalingClient.a(callbackCode);
                signalingClient.c();
            }
            signalingFactory.b();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @Override
    public void a(long id, b.a.a.d.c_2 peer, DataChannel dataChannel) {

    }

    @Override
    public void a(DataChannel dataChannel, b.a.a.d.c_2 peer) {

    }

    /**
     * Sends each local candidate with the request id sequenceNumber + 1 without storing it. While
     * publishing it is sent for the current user's own id; otherwise it is sent for the peer's id.
     */
    @Override
    public void a(IceCandidate iceCandidate, b.a.a.d.c_2 peer) {
        int requestId = sequenceNumber + 1;
        if (callState == CallState.PUBLISHING || callState == CallState.PUBLISHED) {
            signalingClient.a(AccountManager.getCurrentAccount().getUserId(),
                    iceCandidate.sdp, iceCandidate.sdpMid,
                    Integer.toString(iceCandidate.sdpMLineIndex), requestId);
        } else {
            signalingClient.a(peer.a(),
                    iceCandidate.sdp, iceCandidate.sdpMid,
                    Integer.toString(iceCandidate.sdpMLineIndex), requestId);
        }
    }

    @Override
    public void a(PeerConnection.IceConnectionState iceConnectionState, b.a.a.d.c_2 peer) {

    }

    /**
     * If teardown has already begun, only resources are released. Otherwise rtcClient.a is called
     * for the current user's own id with true, which is the opposite flag to the remote path in
     * unsubscribeRemote.
     */
    @Override
    public void f() {
        if (finishRequested) {
            releaseResources();
        } else {
            rtcClient.a(AccountManager.getCurrentAccount().getUserId(), true);
        }
    }

    @Override
    public void a(SessionDescription sessionDescription, b.a.a.d.c_2 peer) {

    }

    /**
     * While publishing, the description is sent under a new sequence number and the local tile is
     * clicked, so the current user shows in the big view. For a remote peer, the sequence number
     * is mapped to the peer id first, then ringing stops and the call timer starts.
     */
    @Override
    public void b(SessionDescription sessionDescription, b.a.a.d.c_2 peer) {
        try {
            if (callState == CallState.PUBLISHING || callState == CallState.PUBLISHED) {
                sequenceNumber++;
                signalingClient.a(sessionDescription.description, false, sequenceNumber);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (localRenderer != null) {
                            localRenderer.performClick();
                        }
                    }
                });
            } else {
                sequenceNumber++;
                String id = peer.a();
                pendingSdpMap.put(sequenceNumber, id);
                signalingClient.a(id, "webcam", sessionDescription.description, sequenceNumber);
                stopRinging();
                startTimer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void a(DataChannel.Buffer buffer, b.a.a.d.c_2 peer, DataChannel dataChannel) {

    }

    @Override
    public void b(String s) {

    }

    private int displayWidth;

    /**
     * Keeps the first stream received for each user id. showBigVideo reads it to switch the big
     * view to that user.
     */
    private HashMap<String, MediaStream> remoteStreams = new HashMap<>();

    @Override
    public void a(final MediaStream mediaStream, final b.a.a.d.c_2 peer) {
        try {
            String id = peer.a();
            // The stream is attached to the user's tile only if the tile already exists. Either
            // way it is stored for the big view.
            if (participantRenderers.get(id) != null) {
                rtcClient.a(participantRenderers.get(id).getSurfaceViewRenderer(), mediaStream);
            }
            if (!remoteStreams.containsKey(id)) {
                remoteStreams.put(id, mediaStream);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String bigVideoUserId = "";

    /**
     * Does nothing until a stream for the user has arrived, so clicking the tile of a user with no
     * stream leaves the big view unchanged.
     */
    private void showBigVideo(String id, SurfaceViewRenderer renderer) {
        if (remoteStreams.get(id) != null) {
            if (unVideoHint.getVisibility() == View.VISIBLE) {
                unVideoHint.setVisibility(View.GONE);
            }
            bigVideoUserId = id;
            rtcClient.a(renderer, remoteStreams.get(id));
        }
    }

    @Override
    public void b(final MediaStream mediaStream, final b.a.a.d.c_2 peer) {

    }

    /**
     * Builds the full-screen renderer and inserts it at index 0 of rootLayout, so every other
     * control stays on top of it. Touches are consumed and passed to a gesture detector: a double
     * tap hides or shows the bars, tiles and close button, and a single tap hides or shows only
     * the bars.
     */
    private void initRemoteRenderer() {
        bigRenderer = new SurfaceViewRenderer(this);
        bigRenderer.init(eglBase.getEglBaseContext(), null);
        bigRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        bigRenderer.setLayoutParams(params);
        rootLayout.addView(bigRenderer, 0);
        final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (doubleTapControlsShown) {
                    if (bottomLayout.getVisibility() != View.GONE) {
                        bottomLayout.setVisibility(View.GONE);
                    }
                    if (headerLayout.getVisibility() != View.GONE) {
                        headerLayout.setVisibility(View.GONE);
                    }
                    if (videoContainer.getVisibility() != View.GONE) {
                        videoContainer.setVisibility(View.GONE);
                    }
                    if (closeButton.getVisibility() != View.GONE) {
                        closeButton.setVisibility(View.GONE);
                    }
                    doubleTapControlsShown = false;
                } else {
                    if (bottomLayout.getVisibility() == View.GONE) {
                        bottomLayout.setVisibility(View.VISIBLE);
                    }
                    if (headerLayout.getVisibility() == View.GONE) {
                        headerLayout.setVisibility(View.VISIBLE);
                    }
                    if (videoContainer.getVisibility() == View.GONE) {
                        videoContainer.setVisibility(View.VISIBLE);
                    }
                    if (closeButton.getVisibility() == View.GONE) {
                        closeButton.setVisibility(View.VISIBLE);
                    }
                    doubleTapControlsShown = true;
                }
                return super.onDoubleTap(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A single tap always brings the tiles back, even if a double tap had hidden them.
                if (videoContainer.getVisibility() == View.GONE) {
                    videoContainer.setVisibility(View.VISIBLE);
                }
                if (singleTapControlsShown) {
                    if (bottomLayout.getVisibility() != View.GONE) {
                        bottomLayout.setVisibility(View.GONE);
                    }
                    if (headerLayout.getVisibility() != View.GONE) {
                        headerLayout.setVisibility(View.GONE);
                    }
                    if (closeButton.getVisibility() != View.GONE) {
                        closeButton.setVisibility(View.GONE);
                    }
                    singleTapControlsShown = false;
                } else {
                    if (bottomLayout.getVisibility() == View.GONE) {
                        bottomLayout.setVisibility(View.VISIBLE);
                    }
                    if (headerLayout.getVisibility() == View.GONE) {
                        headerLayout.setVisibility(View.VISIBLE);
                    }
                    if (closeButton.getVisibility() == View.GONE) {
                        closeButton.setVisibility(View.VISIBLE);
                    }
                    singleTapControlsShown = true;
                    // After a single tap shows the bars, the next double tap hides them again
                    // instead of trying to show them.
                    doubleTapControlsShown = true;
                }
                return super.onSingleTapConfirmed(e);
            }
        });
        bigRenderer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    @Override
    public void a(b.a.a.d.c_2 peer, final DataChannel dataChannel) {
    }

    private void applyAudioMode() {
        try {
            // Hands-free turns the speaker off and uses communication mode. It also copies the
            // voice-call volume, tripled, to the music stream, so a voice-call volume of 4 sets
            // the music volume to 12.
            if (handsFree) {
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                int index = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                index *= 3;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, AudioManager.FLAG_PLAY_SOUND);
            } else {
                audioManager.setMicrophoneMute(false);
                audioManager.setSpeakerphoneOn(true);
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
            // A plugged headset always wins: the speaker ends up off, whatever handsFree says.
            if (headsetPlugged) {
                audioManager.setSpeakerphoneOn(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateMemberCount() {
        // The count is participants.size(), which includes the current user, so one remote user
        // shows 2.
        memberCountText.setText(participants.size() + "");
        memberHintText.setText("人正在会议中");
    }

    private void sendMemberList(String message) {
        try {
            // Uses the current sequence number plus one without storing it, so member-list sends
            // never move the counter used to match SDP answers.
            int sequenceNumber = this.sequenceNumber + 1;
            signalingClient.b(meetingId, AccountManager.getCurrentAccount().getUserId(),
                    message, sequenceNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins every stored MemberSelectState key with commas and sends the result as one message.
     * Receivers split it back into states in a(b.a.a.b.e).
     */
    private void broadcastMemberList() {
        try {
            String member = "";
            for (int i = 0; i < memberStates.size(); i++) {
                member += "," + memberStates.get(i).toKey();
            }
            sendMemberList(member.replaceFirst(",", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates or updates the state for a user on the UI thread and then redraws every marker. The
     * mute request is stored only for the current user's own entry, because only that entry's mute
     * request makes refreshMemberViews apply a mute.
     */
    private synchronized void updateMemberState(final String id, final int audioOff, final int videoOff, final int muteRequest) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    MemberSelectState state = findMemberState(id);
                    if (state == null) {
                        state = new MemberSelectState();
                        state.setUserId(id);
                        state.setAudioOff(audioOff);
                        state.setVideoOff(videoOff);
                        if (TextUtils.equals(id, AccountManager.getCurrentAccount().getUserId())) {
                            state.setMuteRequest(muteRequest);
                        }
                        memberStates.add(state);
                    } else {
                        state.setAudioOff(audioOff);
                        state.setVideoOff(videoOff);
                        if (TextUtils.equals(id, AccountManager.getCurrentAccount().getUserId())) {
                            state.setMuteRequest(muteRequest);
                        }
                    }
                    refreshMemberViews();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private MemberSelectState findMemberState(String userId) {
        try {
            for (int i = 0; i < memberStates.size(); i++) {
                MemberSelectState state = memberStates.get(i);
                if (TextUtils.equals(userId, state.getUserId())) {
                    return state;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private synchronized void removeMemberState(String userId) {
        try {
            for (int i = 0; i < memberStates.size(); i++) {
                MemberSelectState state = memberStates.get(i);
                if (TextUtils.equals(state.getUserId(), userId)) {
                    memberStates.remove(i);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flips the requested flags between 0 and 1. A mute request on an audioOff of 0 sets both audioOff
     * and muteRequest to 1; otherwise it sets audioOff back to 0. A new entry gets 1 for each requested
     * flag. The state is then sent and its muteRequest reset to 0, so a mute command is sent only
     * once.
     */
    private void setMemberState(String userId, boolean toggleAudio, boolean toggleVideo, boolean requestMute) {
        MemberSelectState state = findMemberState(userId);
        if (state != null) {
            if (requestMute) {
                if (state.isAudioOn()) {
                    state.setAudioOff(1);
                    state.setMuteRequest(1);
                } else {
                    state.setAudioOff(0);
                }
            }
            if (toggleAudio) {
                if (state.isAudioOn()) {
                    state.setAudioOff(1);
                } else {
                    state.setAudioOff(0);
                }
            }
            if (toggleVideo) {
                if (state.isVideoOn()) {
                    state.setVideoOff(1);
                } else {
                    state.setVideoOff(0);
                }
            }
        } else {
            state = new MemberSelectState();
            state.setUserId(userId);
            if (toggleAudio) {
                state.setAudioOff(1);
            }
            if (toggleVideo) {
                state.setVideoOff(1);
            }
            if (requestMute) {
                state.setAudioOff(1);
                state.setMuteRequest(1);
            }
            memberStates.add(state);
        }
        sendMemberList(state.toKey());
        state.setMuteRequest(0);
        if (requestMute) {
            refreshMemberViews();
        }
    }

    private List<MemberSelectState> memberStates = new ArrayList<>();

    /**
     * A flag of 0 means enabled, so the markers receive isAudioOn for audio and
     * isVideoOn for video. Users with no state are drawn as fully enabled.
     */
    private void refreshMemberViews() {
        try {
            Iterator iterator = participantViews.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                String key = (String) entry.getKey();
                CircleMemberView value = (CircleMemberView) entry.getValue();
                MemberSelectState state = findMemberState(key);
                if (state != null) {
                    value.setVideoType(state.isVideoOn());
                    value.setAudioType(state.isAudioOn());
                } else {
                    value.setAudioType(true);
                    value.setVideoType(true);
                }
            }
            iterator = participantRenderers.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                String key = (String) entry.getKey();
                MYSurfaceViewRenderer value = (MYSurfaceViewRenderer) entry.getValue();
                MemberSelectState state = findMemberState(key);
                if (state != null) {
                    value.setAudioType(state.isAudioOn());
                    value.setType(state.isVideoOn());
                    // The no-video hint follows only the tile whose id matches currentBigVideoKey.
                    if (!state.isVideoOn() && key.equals(currentBigVideoKey)) {
                        if (unVideoHint.getVisibility() == View.GONE) {
                            unVideoHint.setVisibility(View.VISIBLE);
                        }
                    } else if (state.isVideoOn() && key.equals(currentBigVideoKey)) {
                        if (unVideoHint.getVisibility() == View.VISIBLE) {
                            unVideoHint.setVisibility(View.GONE);
                        }
                    }
                    // Only the invited side applies a mute command to itself. A non-zero mute
                    // request mutes audio once, shows a notice and resets the request. Otherwise the
                    // local audio follows the audioOff flag.
                    if (!isSendVideo) {
                        if (TextUtils.equals(state.getUserId(), AccountManager.getCurrentAccount().getUserId())) {
                            if (!state.hasNoMuteRequest()) {
                                showToastOnActivity("您已被禁用语音，也可以自己解除");
                                state.setMuteRequest(0);
                                value.setAudioType(false);
                                rtcClient.b(false);
                                audioToggle.setImageResource(R.drawable.un_enable_audio);
                            } else {
                                if (state.isAudioOn()) {
                                    rtcClient.b(true);
                                    audioToggle.setImageResource(R.drawable.enable_audio);
                                } else {
                                    rtcClient.b(false);
                                    audioToggle.setImageResource(R.drawable.un_enable_audio);
                                }
                            }
                        }
                    }
                } else {
                    value.setAudioType(true);
                    value.setType(true);
                    if (key.equals(currentBigVideoKey)) {
                        if (unVideoHint.getVisibility() == View.VISIBLE) {
                            unVideoHint.setVisibility(View.GONE);
                        }
                    }
                }
            }
            if (!TextUtils.isEmpty(bigVideoUserId)) {
                MemberSelectState state = findMemberState(bigVideoUserId);
                if (state != null) {
                    if (state.isAudioOn()) {

                    }
                    if (state.isVideoOn()) {

                    }
                    state.hasNoMuteRequest();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
