/*
 * Runs a multi-party video meeting screen. Participants and pending invitees live in static lists;
 * each participant gets a thumbnail renderer and an avatar circle, and one stream at a time fills
 * the full-screen view. onCreate sets up audio routing, views and renderers, and for the initiator
 * it starts ringing and sends signal 0410; the first onResume with inCall true creates
 * signalClient and a 30-second no-answer timer. The single-letter overrides receive events and
 * responses that drive callState: the join response starts local media, the publish answer moves
 * to PUBLISHED, and published remote endpoints are subscribed 4000 ms later. Per-member audio and
 * video flags sit in participantStates, travel as comma-joined keys in sendMessage events and are
 * applied by refreshParticipantViews, while every exit path sends 0413 and tears down through
 * exitCall.
 */
package com.ralnozo.zcgbim.customserver.video;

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
import b.a.a.b.e;
import b.a.a.b.f;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.customserver.ChatSessionManager;
import com.ralnozo.zcgbim.customserver.allchat.holder.MemberSelectState;
import com.ralnozo.zcgbim.customserver.allchat.view.CircleMemberView;
import com.ralnozo.zcgbim.customserver.allchat.view.MYSurfaceViewRenderer;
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
import org.webrtc.SurfaceViewRenderer;

/**
 * Both signalClient (built in setupCallClient) and mediaSession (built in startCall) are given
 * this activity as a constructor argument, so the overridden single-letter methods further down
 * are called back by those objects rather than by Android.
 */
public class MultVidoeChatActivity extends BaseActivity implements d_2, b.a.a.d.d_2.c_2 {
    /**
     * Static, so it keeps its value across activity instances; the join, publish, subscribe,
     * candidate and message senders all use it and assume setupCallClient has already run.
     */
    private static b.a.a.b.b_2 signalClient;
    /**
     * Static list of meeting members with the own account first; onCreate appends a copy of the
     * own account and onDestroy clears the list, so a size of 1 means only this user is left.
     */
    public static List<UserInfo> participants = new ArrayList<UserInfo>();
    /**
     * Invited people who have not joined yet; addInvitee keeps one entry per user id, and
     * removeInvitee drops it when the person joins, refuses or the 30-second placeholder expires.
     */
    public static List<UserInfo> invitedMembers = new ArrayList<UserInfo>();
    /**
     * Comma-separated invitee ids; they are sent with signal 0410, merged into
     * collectParticipantIds, and rewritten with a leading comma by removeInviteeId.
     */
    public static String inviteeIds = "";
    public static String callId = "";
    /**
     * onResume reads this once, passes the whole string to removeParticipant as a single id, then
     * resets it.
     */
    public static String pendingRemoveIds = "";
    /**
     * Push packets are ignored while this is false, and onResume starts signaling only when it is
     * true; onCreate resets it and sets it again only for the initiator.
     */
    public static boolean inCall = false;
    /**
     * When set, the next onResume tears the call down through exitCall instead of starting
     * anything.
     */
    public static boolean exitPending = false;
    /**
     * Maps an endpoint id to whether it still needs subscribing; the JOIN_ROOM response replaces
     * the whole map.
     */
    public static Map<String, Boolean> publishedFlags = new HashMap<>();
    private TextView meetingCountText, meetingCountHint, showNameView,
            timeText, unVideoHint;
    private LinearLayout meetingCountLayout, remoteRenderLayout,
            thumbnailLayout, headerLayout, bottomBarLayout;
    private RelativeLayout videoContainer;
    private HorizontalScrollView thumbnailScroll;
    private ImageView audioToggleButton, videoToggleButton, closeButton,
            inviteButton, switchCameraButton, handsFreeButton;

    /**
     * Toggled by handsFreeButton; applyAudioMode reads it, and true turns the speakerphone off and
     * selects communication mode.
     */
    private boolean handsFree = false;
    private EglBase eglBase;
    private b.a.a.c.a_2 taskRunner;
    private b.a.a.d.d_2 mediaSession;
    /**
     * Maps the request id of each subscribe description to its endpoint name, so the matching
     * answer response can be applied to the right peer.
     */
    private Map<Integer, String> answerEndpoints;
    private CallState callState;
    private GroupInfo group;
    /**
     * Placeholder circles for invited members, keyed by user id; while a key is present,
     * showInvitees will not draw a second placeholder for it.
     */
    private HashMap<String, CircleMemberView> invitingViews = new HashMap<>();

    /**
     * Thumbnail renderers keyed by user id, including localRenderer under the own id, so
     * refreshParticipantViews updates the own tile together with the remote ones.
     */
    private HashMap<String, MYSurfaceViewRenderer> remoteRenderers = new HashMap<>();
    private HashMap<String, CircleMemberView> remoteAvatarViews = new HashMap<>();
    /**
     * Holds the first stream received for each endpoint; showRemoteStream can move a participant
     * into the big view only once an entry exists here.
     */
    private HashMap<String, MediaStream> remoteStreams = new HashMap<>();
    private SurfaceViewRenderer localSurfaceRenderer = null;

    private MYSurfaceViewRenderer localRenderer;

    private int screenWidth, displayWidth, screenHeight;
    /**
     * Request id of the join request; the response carrying this id triggers startCall, and
     * releaseCall passes it back to signalClient.
     */
    private int mediaRequestId = 10010;

    private android.media.AudioManager audioManager;
    private Vibrator vibrator;
    private MediaPlayer ringtonePlayer;

    private final int requestCodeAnswer = 1;
    private final int requestCodeInvite = 2;

    private boolean finishing = false;
    private String meetingId = "";
    /**
     * Handles push packets. The leading separator is dropped, the text is split on the same
     * separator, and each packet is dispatched by its four-character prefix. The value named
     * account is read at offset 4 (20 characters) and the call id at offset 44 (32 characters).
     */
    private NewsListener pushListener = new NewsListener() {
        @Override
        public void onNewsReceived(String msg) {
            try {
                if (!inCall) {
                    return;
                }
                msg = msg.replaceFirst("\u307c\u2228", "");
                String[] packets = msg.split("\u307c\u2228");
                for (int i = 0; i < packets.length; i += 1) {
                    String packet = packets[i];
                    if (packet.startsWith("1411")) {
                        stopRinging();

                        refreshLayout();
                    } else if (packet.startsWith("1412")) {
                        String id = PushPacketBuilder.trimmedSubstring(packet, 44, 32);
                        // A packet for another call id returns from the whole handler, so any
                        // later packets in the same message are skipped as well.
                        if (!TextUtils.equals(id, callId)) {
                            return;
                        }
                        stopRinging();
                        String account = PushPacketBuilder.trimmedSubstring(packet, 4, 20);
                        UserInfo participant = findParticipant(account);
                        // findParticipant runs before the removal so the name is still available
                        // for the toast; removeParticipant may also end the call if only this user
                        // is left.
                        removeParticipant(account);

                        if (participant != null) {
                            // The toast is the participant's name followed by a fixed suffix;
                            // nothing is shown when the id is neither a participant nor a group
                            // member.
                            showToastOnActivity(participant.getNickname() + "\u62d2\u7edd\u8bf7\u6c42");
                        }
                    } else if (packet.startsWith("1413")) {
                        String id = PushPacketBuilder.trimmedSubstring(packet, 44, 32);
                        if (!TextUtils.equals(id, callId)) {
                            return;
                        }
                        stopRinging();
                        String account = PushPacketBuilder.trimmedSubstring(packet, 4, 20);
                        UserInfo participant = findParticipant(account);
                        removeParticipant(account);

                        if (participant != null) {
                            showToastOnActivity(participant.getNickname() + "\u5df2\u6302\u65ad");
                        }
                    } else if (packet.startsWith("1414")) {
                        refreshLayout();
                    }
                }

            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    };


    private int callSeconds = 0;
    private boolean timerRunning = false;
    private String callDurationText = "00:00";

    private int requestSequence;
    private final String bigVideoSingleMyTag = "BIG_VIDEO_SHOW_SINGLE_MY";

    private String bigVideoTag = null;
    String tempId = "";
    String tempName = "";

    private boolean isInitiator = false;
    private int waitSeconds = 1;

    private boolean timeoutHandled = false;

    private boolean wiredHeadsetPlugged = false;

    private String currentBigId = "";

    /**
     * Stops any earlier ringing first. The vibration pattern 1000/2000/1000/2000 ms repeats from
     * index 0, giving a wait of 1 s, a buzz of 2 s, a wait of 1 s and a buzz of 2 s in a loop,
     * while the default ringtone loops. Needs vibrator and ringtonePlayer, which onCreate creates
     * only for the initiator.
     */
    private void startRinging() {
        try {
            stopRinging();
            long[] pattern = {1000, 2000, 1000, 2000};
            vibrator.vibrate(pattern, 0);
            Uri default_uri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            int ringerMode = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            // The ring stream volume, not the ringer mode, gates the tone: at volume 0 only the
            // vibration runs.
            if (ringerMode != 0) {
                ringtonePlayer.reset();
                ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
                ringtonePlayer.setLooping(true);
                ringtonePlayer.setDataSource(this, default_uri);
                ringtonePlayer.prepare();
                ringtonePlayer.start();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * The null checks are needed because a callee never creates vibrator or ringtonePlayer, yet
     * push packets and the description callback still call this.
     */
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
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Swaps the own account into index 0; if it is absent nothing moves, and if it is already
     * first the swap changes nothing.
     */
    private void moveSelfToFront() {
        try {
            int index = -1;
            for (int i = 0; i < participants.size(); i += 1) {
                if (participants.get(i).getUserId().equals(AccountManager.getCurrentAccount().getUserId())) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                Collections.swap(participants, 0, index);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            Window window = getWindow();
            // Lets the call screen appear over the lock screen and wake the display; the keep-on
            // flag stays until exitCall clears it.
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setContentView(R.layout.mult_video_layout);
            // Below Build.VERSION_CODES.M the screen finishes right away, before any listener or
            // receiver is registered.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                showToastOnActivity("\u60a8\u7684\u7cfb\u7edf\u7248\u672c\u6682\u4e0d\u652f\u6301\u6b64\u529f\u80fd");
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                finish();
            } else {
                // Appends a copy of the own account, which moveSelfToFront then puts first;
                // onDestroy clears the list again.
                participants.add(AccountManager.getCurrentAccount().copy());
                meetingId = getIntent().getStringExtra("multID");
                isInitiator = getIntent().getBooleanExtra("isSendVideo", false);
                inCall = false;
                exitPending = false;
                pendingRemoveIds = "";
                // Only a callee gets the request screen, under request code 1, which
                // onActivityResult ignores. For a callee inCall stays false here, so onResume will
                // not start signaling unless inCall is set before it runs.
                if (!isInitiator) {
                    Intent intent = new Intent(this, MultDealVideoRequestActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    intent.putExtra("groupid", meetingId);
                    startActivityForResult(intent, 1);
                }

                moveSelfToFront();
                group = GroupManager.findGroup(meetingId);
                // The order matters: setupAudioRoute registers headsetReceiver, and bindViews must
                // run before initRenderers because initLocalSurface adds to videoContainer and its
                // gesture handlers use the bound bars.
                setupAudioRoute();
                PushService.addMessageListener(pushListener);
                bindViews();
                initRenderers();
                // The initiator rings locally, marks the call active, sends signal 0410 with the
                // invitee ids off the UI thread, and then draws placeholders for those invitees.
                if (isInitiator) {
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
                                PushService.sendVideoSignal("0410", AccountManager.getCurrentAccount().getUserId(), "",
                                        meetingId, "", inviteeIds, callId, isInitiator);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    }).start();
                    showInvitees(inviteeIds);
                }
            }
        } catch (Throwable e1) {
            // Any failure during setup tears everything down through exitCall.
            exitCall();
            e1.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        try {
            stopRinging();
            // The player is released on every pause and is not recreated on resume.
            if (ringtonePlayer != null) {
                ringtonePlayer.release();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        super.onPause();
    }

    private boolean resumedOnce = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applies the speaker and mode settings from handsFree and wiredHeadsetPlugged each
        // time the screen returns.
        applyAudioMode();
        try {
            if (exitPending) {
                exitCall();
                exitPending = false;
            } else {
                if (inCall) {
                    // resumedOnce makes signaling setup and the no-answer timer run only on the
                    // first resume that finds inCall true.
                    if (!resumedOnce) {
                        initSignaling();
                        resumedOnce = true;
                        startNoAnswerTimer();
                    }
                }
                // An id queued in pendingRemoveIds is applied here, and the queue is cleared.
                if (!TextUtils.isEmpty(pendingRemoveIds)) {
                    removeParticipant(pendingRemoveIds);
                    pendingRemoveIds = "";
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Counts waitSeconds from 1 up past 30 with one-second sleeps, so the check runs about 30 s
     * after the first resume. If only this user is still in participants at that point, it sends
     * 0413 and exits. Either way timeoutHandled becomes true, which lets removeParticipant end the
     * call when the last other member leaves.
     */
    private void startNoAnswerTimer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (waitSeconds <= 30) {
                        SystemClock.sleep(1000);
                        waitSeconds += 1;
                    }
                    if (!timeoutHandled) {
                        if (participants.size() == 1) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    PushService.sendVideoSignal("0413",
                                            AccountManager.getCurrentAccount().getUserId(), "", meetingId, "",
                                            collectParticipantIds(), callId, isInitiator);
                                }
                            }).start();
                            exitCall();
                        }
                        timeoutHandled = true;
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Marks the wait as handled and pushes waitSeconds past 30, so the timer loop ends at its next
     * check without acting.
     */
    private void expireNoAnswerWait() {
        timeoutHandled = true;
        waitSeconds = 50;
    }

    private void initSignaling() {
        try {
            setupCallClient();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Only request code 2, the member picker opened by inviteButton, is handled: its
                // "ids" extra is drawn as new invitee placeholders.
                case 2:
                    try {
                        String ids = data.getStringExtra("ids");
                        showInvitees(ids);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds a comma-led id list: participants, then invited members, then any inviteeIds entries
     * not already listed. For example, participants A,B, invited C and inviteeIds ",D,A" give
     * ",A,B,C,D". Duplicates between participants and invitedMembers are kept, and on an exception
     * the partial string is returned.
     */
    private String collectParticipantIds() {
        String ids = "";
        try {
            List<String> refIds = new ArrayList<>();
            for (int i = 0; i < participants.size(); i += 1) {
                ids += "," + participants.get(i).getUserId();
                refIds.add(participants.get(i).getUserId());
            }
            for (int i = 0; i < invitedMembers.size(); i += 1) {
                ids += "," + invitedMembers.get(i).getUserId();
                refIds.add(invitedMembers.get(i).getUserId());
            }
            String[] arr = inviteeIds.split(",");
            for (int i = 0; i < arr.length; i += 1) {
                if (!TextUtils.isEmpty(arr[i])) {
                    if (!refIds.contains(arr[i])) {
                        ids += "," + arr[i];
                    }
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return ids;
    }

    /**
     * Turns the speaker off when a wired headset is present and on otherwise, then registers
     * headsetReceiver so plug changes are followed; exitCall unregisters it.
     */
    private void setupAudioRoute() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.isWiredHeadsetOn()) {
            wiredHeadsetPlugged = true;
            audioManager.setSpeakerphoneOn(false);
        } else {
            wiredHeadsetPlugged = false;
            audioManager.setSpeakerphoneOn(true);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, filter);
    }

    /**
     * Follows headset plug events: state 0 turns the speaker on, state 1 turns it off, and a
     * missing or other state (default -1) is ignored.
     */
    private class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (TextUtils.equals(intent.getAction(), Intent.ACTION_HEADSET_PLUG)) {
                    int state = intent.getIntExtra("state", -1);
                    switch (state) {
                        case 0:
                            wiredHeadsetPlugged = false;
                            audioManager.setSpeakerphoneOn(true);
                            break;
                        case 1:
                            wiredHeadsetPlugged = true;
                            audioManager.setSpeakerphoneOn(false);
                            break;
                    }

                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    private HeadsetReceiver headsetReceiver = new HeadsetReceiver();
    private void bindViews() {
        unVideoHint = (TextView) findViewById(R.id.mult_video_un_video_textView);
        bottomBarLayout = (LinearLayout) findViewById(R.id.single_video_bottom_lanearLayout);
        headerLayout = (LinearLayout) findViewById(R.id.mult_video_head);

        handsFreeButton = (ImageView) findViewById(R.id.hands_free);
        handsFreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips handsFree and its icon, then applies the new audio mode at once.
                handsFree = !handsFree;
                if (handsFree) {
                    handsFreeButton.setImageResource(R.drawable.hands_free);
                } else {
                    handsFreeButton.setImageResource(R.drawable.un_hands_free);
                }
                applyAudioMode();
            }
        });

        meetingCountText = (TextView) findViewById(R.id.numMeeting);
        meetingCountHint = (TextView) findViewById(R.id.numMeeting_2);
        meetingCountLayout = (LinearLayout) findViewById(R.id.numMeetingShow);
        meetingCountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the count shows or hides the hint text that updateMeetingCount fills.
                if (meetingCountHint.getVisibility() == View.GONE) {
                    meetingCountHint.setVisibility(View.VISIBLE);
                } else {
                    meetingCountHint.setVisibility(View.GONE);
                }
            }
        });
        audioToggleButton = (ImageView) findViewById(R.id.enable_audio);
        audioToggleButton.setOnClickListener(new View.OnClickListener() {
            // Blocks a second toggle while one is being handled; it is cleared once the tap is
            // handled or in the catch.
            private boolean clickInProgress = false;

            @Override
            public void onClick(View v) {
                try {
                    if (!clickInProgress) {
                        clickInProgress = true;
                        if (mediaSession != null) {
                            // When mediaSession.e() returns true, audio is switched off with
                            // b(false), and the icon and the localRenderer audio badge follow.
                            // updateParticipantState then flips this user's audio flag and
                            // broadcasts it.
                            if (mediaSession.e()) {
                                mediaSession.b(false);
                                audioToggleButton.setImageResource(R.drawable.un_enable_audio);
                                localRenderer.setAudioType(false);
                            } else {
                                mediaSession.b(true);
                                audioToggleButton.setImageResource(R.drawable.enable_audio);
                                localRenderer.setAudioType(true);
                            }
                            updateParticipantState(AccountManager.getCurrentAccount().getUserId(), true, false, false);
                        }
                        clickInProgress = false;
                    }
                } catch (Exception e1) {
                    clickInProgress = false;
                    e1.printStackTrace();
                }
            }
        });
        videoToggleButton = (ImageView) findViewById(R.id.enable_video);
        videoToggleButton.setOnClickListener(new View.OnClickListener() {
            private boolean clickInProgress = false;

            @Override
            public void onClick(View v) {
                try {
                    if (!clickInProgress) {
                        clickInProgress = true;
                        if (mediaSession != null) {
                            // Uses the same pattern for video with d() and a(boolean); the
                            // no-video hint changes only when the own stream fills the big view.
                            if (mediaSession.d()) {
                                mediaSession.a(false);
                                videoToggleButton.setImageResource(R.drawable.un_enable_video);
                                if (localRenderer.getType()) {
                                    localRenderer.setType(false);
                                }
                                if (bigVideoTag.equals(bigVideoSingleMyTag)) {
                                    if (unVideoHint.getVisibility() == View.GONE) {
                                        unVideoHint.setVisibility(View.VISIBLE);
                                    }
                                }
                            } else {
                                mediaSession.a(true);
                                videoToggleButton.setImageResource(R.drawable.enable_video);
                                if (!localRenderer.getType()) {
                                    localRenderer.setType(true);
                                }
                                if (bigVideoTag.equals(bigVideoSingleMyTag)) {
                                    if (unVideoHint.getVisibility() == View.VISIBLE) {
                                        unVideoHint.setVisibility(View.GONE);
                                    }
                                }

                            }
                            updateParticipantState(AccountManager.getCurrentAccount().getUserId(), false, true, false);
                        }
                        clickInProgress = false;
                    }
                } catch (Exception e1) {
                    clickInProgress = false;
                    e1.printStackTrace();
                }
            }
        });
        thumbnailLayout = (LinearLayout) findViewById(R.id.mult_video_layout_h_scrollview_linear);
        videoContainer = (RelativeLayout) findViewById(R.id.mult_video_layout_relative_layout);
        thumbnailScroll = (HorizontalScrollView) findViewById(R.id.mult_video_layout_h_scrollview);

        timeText = (TextView) findViewById(R.id.time_text);
        showNameView = (TextView) findViewById(R.id.show_name);
        closeButton = (ImageView) findViewById(R.id.single_video_close);
        // Signal 0413 goes out on a background thread with everyone's ids while exitCall tears
        // down on the UI thread, so the two steps run in no fixed order.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            PushService.sendVideoSignal("0413",
                                    AccountManager.getCurrentAccount().getUserId(), "", meetingId, "",
                                    collectParticipantIds(), callId, isInitiator);
                        }
                    }).start();
                    exitCall();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
        inviteButton = (ImageView) findViewById(R.id.single_video_invite);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the member picker for this group; its result returns through
                // onActivityResult with request code 2.
                Intent intent = new Intent(MultVidoeChatActivity.this, MultSelectMemberActivity.class);
                intent.putExtra("groupid", group.getGroupId());
                intent.putExtra("isAddFriend", true);
                startActivityForResult(intent, 2);
            }
        });
        switchCameraButton = (ImageView) findViewById(R.id.single_video_change_camare);
        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    if (mediaSession != null) {
                        // cameraIndex 0 means the front camera is active: a tap switches to BACK
                        // and sets 1, and the next tap returns to FRONT and 0.
                        if (cameraIndex == 0) {
                            switchCameraButton.setImageResource(R.drawable.un_single_video_change_camare_2);
                            cameraIndex = 1;
                            mediaSession.a(b.a.a.d.b_2.b_3.BACK);
                        } else {
                            switchCameraButton.setImageResource(R.drawable.single_video_change_camare_2);
                            cameraIndex = 0;
                            mediaSession.a(b.a.a.d.b_2.b_3.FRONT);
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Removes the placeholder view and the invitedMembers entry for an id, tagging the view "0"
     * before it leaves the map. The id must have a placeholder; otherwise the lookup gives null,
     * the catch ends the method, and invitedMembers keeps the entry.
     */
    private synchronized void removeInvitee(String accountId) {
        try {
            thumbnailLayout.removeView((View) invitingViews.get(accountId));
            invitingViews.get(accountId).setTag("0");
            invitingViews.remove(accountId);
            updateMeetingCount();
            for (int i = 0; i < invitedMembers.size(); i += 1) {
                if (TextUtils.equals(invitedMembers.get(i).getUserId(), accountId)) {
                    invitedMembers.remove(i);
                    return;
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Adds to invitedMembers only when no entry has the same user id, so repeated invites of one
     * person keep a single entry.
     */
    private synchronized void addInvitee(UserInfo user) {
        try {
            boolean exists = false;
            for (int i = 0; i < invitedMembers.size(); i += 1) {
                if (TextUtils.equals(invitedMembers.get(i).getUserId(), user.getUserId())) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                invitedMembers.add(user);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Calls PushService.fetchAccount for each id on a background thread. Each account found that
     * is not already a participant gets a gray placeholder circle on the UI thread, and that
     * placeholder removes itself through removeInvitee after 30000 ms. The synchronized modifier
     * only covers starting the thread.
     */
    private synchronized void showInvitees(final String ids) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!TextUtils.isEmpty(ids)) {
                        String[] arr = ids.split(",");
                        for (int i = 0; i < arr.length; i += 1) {
                            if (!isParticipant(arr[i])) {
                                final UserInfo user = PushService.fetchAccount(arr[i]);
                                if (user != null) {
                                    MultVidoeChatActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                addInvitee(user);
                                                if (!invitingViews.containsKey(user.getUserId())) {
                                                    updateMeetingCount();
                                                    final CircleMemberView circleView = new CircleMemberView(
                                                            MultVidoeChatActivity.this);
                                                    circleView.setCText("\u5df2\u9080\u8bf7");
                                                    String cText = user.getNickname();
                                                    // The circle text is the last two characters of the
                                                    // name when it is longer than two; for example,
                                                    // "ABCD" shows "CD".
                                                    circleView.setCircleViewText(
                                                            user.getNickname().length() > 2
                                                                    ? user.getNickname().substring(
                                                                    user.getNickname().length() - 2,
                                                                    user.getNickname().length())
                                                                    : cText);
                                                    circleView.setCircleViewColor(Color.parseColor("#42454a"));
                                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                                            LinearLayout.LayoutParams.WRAP_CONTENT);
                                                    params.leftMargin = 50;
                                                    circleView.setLayoutParams(params);
                                                    thumbnailLayout.addView(circleView);
                                                    invitingViews.put(user.getUserId(), circleView);
                                                    thumbnailLayout.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            removeInvitee(user.getUserId());
                                                        }
                                                    }, 30000);
                                                }
                                            } catch (Exception e1) {
                                                e1.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * For each comma-separated id not yet in participants, finds the member in the group's
     * unlinked member list; ids not found there are skipped. A match clears any invite
     * placeholder, appends a copy to participants, and creates a thumbnail renderer and avatar
     * circle if they are missing. All view work runs on the UI thread.
     */
    private synchronized void addParticipantViews(final String ids) {
        try {
            if (TextUtils.isEmpty(ids)) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String[] arr = ids.split(",");
                        for (int k = 0; k < arr.length; k += 1) {
                            if (!isParticipant(arr[k])) {
                                for (int n = 0; n < group.getUnlinkedMembers().size(); n += 1) {
                                    if (TextUtils.equals(arr[k], group.getUnlinkedMembers().get(n).getUserId())) {
                                        final UserInfo user = group.getUnlinkedMembers().get(n).copy();
                                        if (!isParticipant(user.getUserId())) {
                                            removeInvitee(user.getUserId());
                                            participants.add(user);
                                        }
                                        if (!remoteRenderers.containsKey(user.getUserId())) {
                                            MYSurfaceViewRenderer remoteRender = new MYSurfaceViewRenderer(
                                                    MultVidoeChatActivity.this);
                                            remoteRender.initRenderer(eglBase.getEglBaseContext());
                                            // Thumbnails are a third by a half of the screen
                                            // width, for example 360 by 540 on a 1080-pixel-wide
                                            // display, the same size as localRenderer.
                                            remoteRender.setLayoutSize((screenWidth / 3), (screenWidth / 2));
                                            String nickname = user.getNickname();
                                            remoteRender.setText(nickname);
                                            remoteRender.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    MYSurfaceViewRenderer tile = (MYSurfaceViewRenderer) v;
                                                    // A renderer whose type is false shows the no-video
                                                    // hint instead of moving its stream; either way the
                                                    // big view's name and bigVideoTag switch to this
                                                    // member.
                                                    if (!tile.getType()) {
                                                        if (unVideoHint.getVisibility() == View.GONE) {
                                                            unVideoHint.setVisibility(View.VISIBLE);
                                                        }
                                                    } else {
                                                        showRemoteStream(user.getUserId(), remote_render);
                                                    }
                                                    showNameView.setText(user.getNickname());
                                                    bigVideoTag = user.getUserId() + "";
                                                }
                                            });
                                            remoteRenderLayout.addView(remoteRender);
                                            remoteRenderers.put(user.getUserId(), remoteRender);
                                        }
                                        if (!remoteAvatarViews.containsKey(user.getUserId())) {
                                            updateMeetingCount();
                                            final CircleMemberView circleView = new CircleMemberView(
                                                    MultVidoeChatActivity.this);
                                            circleView.setCText(user.getNickname());
                                            String cText = user.getNickname();
                                            if (user.getNickname().length() > 2) {
                                                cText = user.getNickname().substring(user.getNickname().length() - 2,
                                                        user.getNickname().length());
                                            }
                                            circleView.setCircleViewText(cText);
                                            circleView.setCircleViewColor(getResources().getColor(R.color.blue));
                                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                                            params.leftMargin = 50;
                                            circleView.setLayoutParams(params);
                                            thumbnailLayout.addView(circleView);
                                            remoteAvatarViews.put(user.getUserId(), circleView);
                                            circleView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View arg0) {
                                                    try {
                                                        // Only the initiator's tap has an effect: it toggles
                                                        // this member's combined audio state and sets the
                                                        // one-shot flag that the member reacts to in
                                                        // refreshParticipantViews.
                                                        if (isInitiator) {
                                                            updateParticipantState(user.getUserId(), false, false, true);
                                                        }
                                                    } catch (Exception e1) {
                                                        e1.printStackTrace();
                                                    }
                                                }
                                            });
                                        }
                                        // Stops scanning the group members once the id has
                                        // matched.
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            });
            refreshLayout();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        try {
            if (!TextUtils.isEmpty(ids)) {
                String[] arr = ids.split(",");
                for (int k = 0; k < arr.length; k += 1) {
                    if (!isParticipant(arr[k])) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                }
                refreshLayout();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Creates the shared EglBase first, because the big renderer from initLocalSurface and every
     * thumbnail initialise from its context. localRenderer is stored in remoteRenderers under the
     * own id, and its inner surface becomes localSurfaceRenderer, which startCall later passes to
     * mediaSession. publishCheckRunner is created here, so publish checks can be scheduled only
     * after this has run.
     */
    private void initRenderers() throws Throwable {
        publishCheckRunner = new Handler();
        WindowManager wm = this.getWindowManager();
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        displayWidth = size.x;
        eglBase = EglBase.create();
        remoteRenderLayout = (LinearLayout) findViewById(R.id.mGLSurfaceView);

        initLocalSurface();
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        localRenderer = new MYSurfaceViewRenderer(this);
        localRenderer.initRenderer(eglBase.getEglBaseContext());
        localRenderer.setLayoutSize((screenWidth / 3), (screenWidth / 2));
        // Puts the own stream, mediaSession.f(), into the big view and sets bigVideoTag to
        // bigVideoSingleMyTag. b(sdp, peer) fires this click once the local description is sent,
        // and removeRemoteParticipant fires it when the member in the big view leaves.
        localRenderer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (mediaSession != null) {
                        if (unVideoHint.getVisibility() == View.VISIBLE) {
                            unVideoHint.setVisibility(View.GONE);
                        }
                        showNameView.setText("\u6211");
                        bigVideoTag = bigVideoSingleMyTag;
                        mediaSession.a(remote_render, mediaSession.f());
                        if (!localRenderer.getType()) {
                            if (unVideoHint.getVisibility() == View.GONE) {
                                unVideoHint.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
        remoteRenderLayout.addView(localRenderer);
        remoteRenderers.put(AccountManager.getCurrentAccount().getUserId(), localRenderer);

        localSurfaceRenderer = localRenderer.getSurfaceViewRenderer();

        updateMeetingCount();
        refreshLayout();
    }

    private synchronized void refreshLayout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Lets exitCall release without a Throwable escaping; finish then calls releaseCall again,
     * which skips the mediaSession that has already been set to null.
     */
    public void releaseCallSafely() {
        try {
            releaseCall();
        } catch (Throwable e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Searches participants first, then falls back to a copy of the matching unlinked group
     * member, so someone who was only invited still yields a name; returns null when neither list
     * has the id.
     */
    private UserInfo findParticipant(String accountId) {
        UserInfo participant = null;
        try {
            for (int i = 0; i < participants.size(); i += 1) {
                if (TextUtils.equals(participants.get(i).getUserId(), accountId)) {
                    participant = participants.get(i);
                    break;
                }
            }
            if (participant == null) {
                GroupInfo group = GroupManager.findGroup(meetingId);
                for (int i = 0; i < group.getUnlinkedMembers().size(); i += 1) {
                    if (TextUtils.equals(accountId, group.getUnlinkedMembers().get(i).getUserId())) {
                        participant = group.getUnlinkedMembers().get(i).copy();
                        break;
                    }
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return participant;
    }

    /**
     * Acts only if the id is in participants. It removes the entry, the thumbnail and the avatar
     * (tagging both "0"), the cached stream, and calls mediaSession.b with the id. If that member
     * filled the big view, clicking localRenderer puts the own stream back.
     */
    private synchronized void removeRemoteParticipant(final String accountId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < participants.size(); i += 1) {
                        if (TextUtils.equals(participants.get(i).getUserId(), accountId)) {
                            participants.remove(i);
                            remoteRenderLayout.removeView(remoteRenderers.get(accountId));
                            remoteRenderers.get(accountId).setTag("0");
                            remoteRenderers.remove(accountId);
                            thumbnailLayout.removeView(remoteAvatarViews.get(accountId));
                            remoteAvatarViews.get(accountId).setTag("0");
                            remoteAvatarViews.remove(accountId);
                            remoteStreams.remove(accountId);
                            updateMeetingCount();
                            if (mediaSession != null) {
                                mediaSession.b(accountId);
                            }
                            if (accountId.equals(bigVideoTag)) {
                                localRenderer.performClick();
                            }
                            break;
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * finishing is set only inside exitCall, so a destroy that did not come through exitCall still
     * sends 0413 and tears down. Clearing the static list and expiring the wait stop the next call
     * from seeing these members and stop the timer thread from acting.
     */
    @Override
    protected void onDestroy() {
        if (!finishing) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PushService.sendVideoSignal("0413", AccountManager.getCurrentAccount().getUserId(),
                            "", meetingId, "", collectParticipantIds(), callId, isInitiator);
                }
            }).start();
            exitCall();
        }
        participants.clear();
        expireNoAnswerWait();
        releaseRenderers();
        super.onDestroy();
    }

    private void releaseRenderers() {
        try {
            if (remote_render != null) {
                remote_render.release();
            }
            for (MYSurfaceViewRenderer renderer : remoteRenderers.values()) {
                renderer.getSurfaceViewRenderer().release();
            }
            if (eglBase != null) {
                eglBase.release();
                eglBase = null;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Posts the teardown to the UI thread. finishing is set first so that onDestroy and f() know
     * teardown has begun; then keep-screen-on is cleared, the receiver and push listener are
     * removed, the call is released and the activity finishes.
     */
    private void exitCall() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    finishing = true;
                    MultVidoeChatActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    ActivityCollector.removeActivity(MultVidoeChatActivity.this);
                    unregisterReceiver(headsetReceiver);

                    PushService.removeMessageListener(pushListener);
                    releaseCallSafely();
                    finish();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and handled like the close button: 0413 is sent and the call is torn
        // down.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PushService.sendVideoSignal("0413", AccountManager.getCurrentAccount().getUserId(), "",
                            meetingId, "", collectParticipantIds(), callId, isInitiator);
                }
            }).start();
            exitCall();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Rebuilds inviteeIds without the first entry equal to the id, joining the rest with leading
     * commas; for example, "A,B,C" minus "B" becomes ",A,C". Empty entries are kept, and an id
     * that is not present leaves the string unchanged.
     */
    private void removeInviteeId(String accountId) {
        try {
            String[] arr = inviteeIds.split(",");
            int index = -1;
            for (int i = 0; i < arr.length; i += 1) {
                if (arr[i].equals(accountId)) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                String ids = "";
                for (int i = 0; i < arr.length; i += 1) {
                    if (i != index) {
                        ids += "," + arr[i];
                    }
                }
                inviteeIds = ids;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Handles a member leaving or refusing: clears the placeholder, state, views and invitee id in
     * that order, then ends the call when only this user remains, but only once the no-answer wait
     * has set timeoutHandled.
     */
    public void removeParticipant(final String accountId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    removeInvitee(accountId);
                    removeParticipantState(accountId);
                    removeRemoteParticipant(accountId);
                    removeInviteeId(accountId);
                    // Activity.runOnUiThread runs its action at once when already on the UI
                    // thread, so removeRemoteParticipant has finished before this size check.
                    if (participants.size() == 1 && timeoutHandled) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                PushService.sendVideoSignal("0413",
                                        AccountManager.getCurrentAccount().getUserId(), "", meetingId, "",
                                        collectParticipantIds(), callId, isInitiator);
                            }
                        }).start();
                        exitCall();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    private boolean isParticipant(String accounId) {
        try {
            for (int i = 0; i < participants.size(); i += 1) {
                if (TextUtils.equals(participants.get(i).getUserId(), accounId)) {
                    return true;
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return false;
    }

    /**
     * Starts the duration counter only once. The thread adds a second, shows it, then sleeps, so
     * the first value shown is 00:01; it stops when finish clears timerRunning.
     */
    public void startCallTimer() {
        applyAudioMode();
        if (!timerRunning) {
            timerRunning = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (timerRunning) {
                            callSeconds += 1;
                            updateTimerText(callSeconds);
                            SystemClock.sleep(1000);
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Formats whole seconds as zero-padded minutes and seconds: 125 gives "02:05", and since
     * minutes are not capped, 6000 gives "100:00". The text is also kept in callDurationText for
     * finish to record.
     */
    private void updateTimerText(final int seconds) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    int minutes = seconds / 60;
                    int secs = seconds % 60;
                    String mins = "" + minutes;
                    String secTemp = "" + secs;
                    if (minutes < 10) {
                        mins = "0" + minutes;
                    }
                    if (secs < 10) {
                        secTemp = "0" + secs;
                    }
                    callDurationText = mins + ":" + secTemp;
                    timeText.setText(callDurationText);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Stops the timer thread, records the duration through ChatSessionManager when at least one
     * second was counted, and releases the media before the activity finishes.
     */
    @Override
    public void finish() {
        try {
            timerRunning = false;
            if (callSeconds != 0) {
                ChatSessionManager.recordCallDuration(10, "0105", AccountManager.getCurrentAccount().getUserId(),
                        meetingId, true, callDurationText);
            }
            releaseCall();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        super.finish();
    }

    /**
     * Creates a fresh answerEndpoints map and taskRunner (started with a()), then builds
     * signalClient with this activity as its callback target. An X.509 certificate read from the
     * "client.cer" asset is attached under the key "ca"; a certificate or IO failure is only
     * logged and setup continues. signalClient.a() runs only when b() returns false.
     */
    private void setupCallClient() {
        answerEndpoints = new HashMap<>();
        taskRunner = new b.a.a.c.a_2();
        taskRunner.a();
        signalClient = new b.a.a.b.b_2(taskRunner, System.getProperty("zcgbim.server", "https://room.meeting.example:8443/") + "room", this);
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            BufferedInputStream caInput = new BufferedInputStream(getAssets().open("client.cer"));
            Certificate ca;
            try {
                ca = certificateFactory.generateCertificate(caInput);
            } finally {
                caInput.close();
            }
            signalClient.a("ca", ca);
        } catch (CertificateException | IOException e) {
            e.printStackTrace();
        }
        signalClient.a(true);
        if (!signalClient.b()) {
            signalClient.a();
        }
    }

    /**
     * Sends the join with the own id, callId and mediaRequestId, only while signalClient.b() is
     * true.
     */
    private void sendJoinRoom() {
        if (signalClient.b()) {
            signalClient.a(AccountManager.getCurrentAccount().getUserId(), callId, true, mediaRequestId);
        }
    }

    /**
     * Sends the join once signalClient.b() returns true.
     */
    @Override
    public void d() {
        if (signalClient.b()) {
            sendJoinRoom();
        }
    }

    @Override
    public void e() {

    }

    @Override
    public void a(c_2 message) {

    }

    /**
     * Dispatches events by the name from event.b(), with the data taken from event.a().
     */
    @Override
    public void a(e event) {
        try {
            Map<String, Object> map = event.a();
            if (event.b().equals("sendMessage")) {
                // Messages from this user are ignored. Each comma item needs four
                // underscore-separated fields: a user id, then integers stored as audioOff, videoOff and
                // muteRequest. An item with fewer fields throws, and the catch drops the rest of
                // the message.
                if (!TextUtils.equals(map.get("user").toString(), AccountManager.getCurrentAccount().getUserId())) {
                    String message = map.get("message").toString();
                    String[] arr = message.split(",");
                    if (arr.length > 0) {
                        for (int k = 0; k < arr.length; k += 1) {
                            String[] segment = arr[k].split("_");
                            if (segment.length > 0) {
                                updateCallerState(segment[0], Integer.parseInt(segment[1]),
                                        Integer.parseInt(segment[2]), Integer.parseInt(segment[3]));
                            }
                        }
                    }
                }
            } else if (event.b().equals("participantLeft")) {
                // A participantLeft event carries the id under the key "name".
                removeParticipant(map.get("name").toString());
            } else if (event.b().equals("participantJoined")) {
                // A joiner gets views, and the whole participantStates list is broadcast so the
                // new member learns everyone's current flags.
                addParticipantViews(map.get("id").toString());
                collectAndSendParticipants();
            } else if (event.b().equals("participantPublished")) {
                // A published endpoint is flagged and given views; publishCheckTask subscribes to
                // it 4000 ms later.
                String targetId = map.get("id").toString();
                synchronized (MultVidoeChatActivity.class) {
                    publishedFlags.put(targetId, true);
                }
                addParticipantViews(targetId);
                publishCheckRunner.postDelayed(publishCheckTask, 4000);
            } else if (event.b().equals("iceCandidate")) {
                String sdpMid = map.get("sdpMid").toString();
                int sdpMLineIndex = Integer.valueOf(map.get("sdpMLineIndex").toString());
                String sdp = map.get("candidate").toString();
                IceCandidate iceCandidate = new IceCandidate(sdpMid, sdpMLineIndex, sdp);
                // While this side is publishing or published, remote candidates go to the own
                // peer; otherwise they go to the peer named by "endpointName". subscribeRemote
                // leaves callState at WAITING_REMOTE_USER, so after any subscription candidates
                // are routed by endpoint name.
                if (callState == CallState.PUBLISHING || callState == CallState.PUBLISHED) {
                    mediaSession.a(iceCandidate, AccountManager.getCurrentAccount().getUserId());
                } else {
                    mediaSession.a(iceCandidate, event.a("endpointName").toString());
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

    }

    @Override
    public void a(f response) {
        try {
            // Replaces publishedFlags with the response map and adds views for all its keys; for
            // example, keys x and y build ",x,y", which is trimmed to "x,y".
            if (response.c() == b.a.a.b.b_2.a_2.JOIN_ROOM) {
                String ids = "";
                synchronized (MultVidoeChatActivity.class) {
                    publishedFlags = new HashMap<>(response.b());
                    for (Map.Entry<String, Boolean> entry : publishedFlags.entrySet()) {
                        ids += "," + entry.getKey();
                    }
                }
                ids = ids.replaceFirst(",", "");
                addParticipantViews(ids);
            }
            int id = response.a();
            // A response to the join request id starts local media on the UI thread.
            if (response.a() == mediaRequestId) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startCall();
                    }
                });
            }
            // An id equal to the latest sequence or recorded for a subscribe carries an SDP
            // answer. While publishing it goes to the own peer, moves callState to PUBLISHED and
            // schedules a subscribe pass in 4000 ms; while waiting for a remote user it goes to
            // the mapped peer.
            if (id == requestSequence || answerEndpoints.containsKey(id)) {
                SessionDescription sd = new SessionDescription(SessionDescription.Type.ANSWER,
                        (String) response.a("sdpAnswer").get(0));

                if (callState == CallState.PUBLISHING) {
                    callState = CallState.PUBLISHED;
                    mediaSession.a(sd, AccountManager.getCurrentAccount().getUserId());
                    publishCheckRunner.postDelayed(publishCheckTask, 4000);
                } else if (callState == CallState.WAITING_REMOTE_USER) {
                    String peerName = answerEndpoints.get(id);
                    mediaSession.a(sd, peerName);
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    private Handler publishCheckRunner = null;

    /**
     * IDLE after releaseCall, PUBLISHING from startCall, PUBLISHED on the publish answer, and
     * WAITING_REMOTE_USER after a subscribe; candidate and description routing both branch on this
     * value.
     */
    private enum CallState {
        IDLE, PUBLISHING, PUBLISHED, WAITING_REMOTE_USER, RECEIVING_REMOTE_USER
    }

    /**
     * Registers this activity through signalClient.a(this) and builds the media configuration:
     * OPENGLES, OPUS, VP8, 640 by 480 with the further arguments 3 and 15.0, and the front camera.
     * mediaSession draws into localSurfaceRenderer, so initRenderers must have run first.
     */
    private void startCall() {
        signalClient.a(this);
        b.a.a.d.b_2 mySdp = new b.a.a.d.b_2(b.a.a.d.b_2.c_2.OPENGLES, b.a.a.d.b_2.a_2.OPUS, 0,
                b.a.a.d.b_2.d_2.VP8, 0, new b.a.a.d.b_2.e(640, 480, 3, 15.0), b.a.a.d.b_2.b_3.FRONT);
        mediaSession = new b.a.a.d.d_2(mySdp, this, localSurfaceRenderer, this);
        mediaSession.a();
        callState = CallState.PUBLISHING;
    }

    /**
     * Calls mediaSession.a(endpoint, false) and moves to WAITING_REMOTE_USER, so the following
     * description callback takes its non-publishing branch.
     */
    private void subscribeRemote(String endpoint) {
        try {
            callState = CallState.WAITING_REMOTE_USER;
            mediaSession.a(endpoint, false);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Returns to IDLE, resets the camera to FRONT before mediaSession.b() and drops the session,
     * then calls signalClient.a(mediaRequestId) and c() while b() holds, and finally
     * taskRunner.b(). Any Throwable, including null fields when signaling never started, is only
     * logged, so the repeated calls from exitCall and finish are tolerated.
     */
    private void releaseCall() {
        callState = CallState.IDLE;
        try {
            if (mediaSession != null) {
                mediaSession.a(b.a.a.d.b_2.b_3.FRONT);
                mediaSession.b();
                mediaSession = null;
            }
            if (signalClient.b()) {
                signalClient.a(mediaRequestId);
                signalClient.c();
            }

            taskRunner.b();
        } catch (Throwable e1) {

            e1.printStackTrace();
        }
    }

    @Override
    public void a(long id, b.a.a.d.c_2 channel, DataChannel dc) {

    }

    @Override
    public void a(DataChannel locDataChannel, b.a.a.d.c_2 peer) {

    }

    /**
     * Sends each local candidate under the own id while publishing and under the peer's name
     * otherwise, using requestSequence + 1 as its request id without advancing the counter.
     */
    @Override
    public void a(IceCandidate iceCandidate, b.a.a.d.c_2 peer) {
        int requestId = requestSequence + 1;
        if (callState == CallState.PUBLISHING || callState == CallState.PUBLISHED) {
            signalClient.a(AccountManager.getCurrentAccount().getUserId(),
                    iceCandidate.sdp, iceCandidate.sdpMid, Integer.toString(iceCandidate.sdpMLineIndex), requestId);
        } else {
            signalClient.a(peer.a(), iceCandidate.sdp, iceCandidate.sdpMid,
                    Integer.toString(iceCandidate.sdpMLineIndex), requestId);
        }
    }

    @Override
    public void a(final PeerConnection.IceConnectionState state, b.a.a.d.c_2 peer) {
    }

    /**
     * During teardown this releases the call again; otherwise it calls mediaSession.a with the own
     * id and true.
     */
    @Override
    public void f() {
        if (finishing) {
            releaseCall();
        } else {
            mediaSession.a(AccountManager.getCurrentAccount().getUserId(), true);
        }
    }

    @Override
    public void a(SessionDescription sdp, b.a.a.d.c_2 peer) {
    }

    private int cameraIndex = 0;

    /**
     * Sends a local description under the next requestSequence. While publishing it goes out as
     * the own request, and the own thumbnail is clicked into the big view. Otherwise the sequence
     * is mapped to the peer in answerEndpoints and sent for that endpoint with "webcam", ringing
     * stops and the call timer starts.
     */
    @Override
    public void b(final SessionDescription sdp, final b.a.a.d.c_2 peer) {
        try {
            if (callState == CallState.PUBLISHING || callState == CallState.PUBLISHED) {
                requestSequence += 1;
                signalClient.a(sdp.description, false, requestSequence);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (localRenderer != null) {
                            localRenderer.performClick();
                        }
                    }
                });
            } else {
                requestSequence += 1;
                String endpointName = peer.a();
                answerEndpoints.put(requestSequence, endpointName);
                signalClient.a(endpointName, "webcam", sdp.description, requestSequence);
                stopRinging();
                startCallTimer();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void a(DataChannel.Buffer buffer, b.a.a.d.c_2 peer, DataChannel dc) {
    }

    @Override
    public void b(String arg0) {

    }

    /**
     * Attaches an incoming stream to that endpoint's thumbnail when one exists, and caches only
     * the first stream per endpoint for the big view.
     */
    @Override
    public void a(MediaStream stream, b.a.a.d.c_2 peer) {
        try {
            String id = peer.a();
            if (remoteRenderers.get(id) != null) {
                mediaSession.a(remoteRenderers.get(id).getSurfaceViewRenderer(), stream);
            }
            if (!remoteStreams.containsKey(id)) {
                remoteStreams.put(id, stream);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Moves a cached stream into the given renderer and records its id in currentBigId; with no
     * cached stream nothing changes, not even the hint.
     */
    private void showRemoteStream(String id, SurfaceViewRenderer render) {

        if (remoteStreams.get(id) != null) {
            if (unVideoHint.getVisibility() == View.VISIBLE) {
                unVideoHint.setVisibility(View.GONE);
            }
            currentBigId = id;
            mediaSession.a(render, remoteStreams.get(id));
        }
    }

    @Override
    public void b(MediaStream stream, b.a.a.d.c_2 peer) {

    }

    @Override
    public void a(b.a.a.d.c_2 endPoint, DataChannel dc) {
    }

    /**
     * With handsFree on: speaker off, communication mode, and music volume set to three times the
     * voice-call volume (a voice volume of 4 gives 12). With it off: microphone unmuted, speaker
     * on, normal mode. A plugged headset always ends with the speaker off, overriding both
     * branches.
     */
    private void applyAudioMode() {
        try {
            if (handsFree) {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) * 3,
                        AudioManager.FLAG_PLAY_SOUND);

            } else {
                audioManager.setMicrophoneMute(false);
                audioManager.setSpeakerphoneOn(true);
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }

            if (wiredHeadsetPlugged) {
                audioManager.setSpeakerphoneOn(false);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Counts only joined participants, the own account included, and not pending invitees.
     */
    private void updateMeetingCount() {
        meetingCountText.setText(participants.size() + "");
        meetingCountHint.setText("\u4eba\u6b63\u5728\u4f1a\u8bae\u4e2d");
    }

    /**
     * The full-screen renderer from initLocalSurface, which receives whichever stream
     * localRenderer or a member thumbnail selects.
     */
    SurfaceViewRenderer remote_render;
    /**
     * Double tap and single tap keep separate shown flags; showing the controls by single tap also
     * resets the double-tap flag, so the next double tap hides them.
     */
    private boolean controlsShownByDoubleTap = true;
    private boolean controlsShownBySingleTap = true;
    // Subscribes to every endpoint flagged as newly published and clears its flag.
    private Runnable publishCheckTask = new Runnable() {
        @Override
        public void run() {
            synchronized (MultVidoeChatActivity.class) {
                for (Map.Entry<String, Boolean> entry : publishedFlags.entrySet()) {
                    if (entry.getValue() == true) {
                        subscribeRemote(entry.getKey());
                        entry.setValue(false);
                    }
                }
            }
        }
    };

    /**
     * Inserts the full-screen renderer at child index 0 of videoContainer so the views already in
     * the layout draw over it, scaled to fill. Touches go to a gesture detector: a double tap
     * hides or shows the bars, thumbnail strip and close button, and a confirmed single tap always
     * restores the strip and toggles the rest.
     */
    private void initLocalSurface() {

        remote_render = new SurfaceViewRenderer(this);
        remote_render.init(eglBase.getEglBaseContext(), null);
        remote_render.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        remote_render.setLayoutParams(params);
        videoContainer.addView(remote_render, 0);

        final GestureDetector gestureDetector = new GestureDetector(MultVidoeChatActivity.this,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        if (controlsShownByDoubleTap) {
                            if (bottomBarLayout.getVisibility() != View.GONE) {
                                bottomBarLayout.setVisibility(View.GONE);
                            }
                            if (headerLayout.getVisibility() != View.GONE) {
                                headerLayout.setVisibility(View.GONE);
                            }
                            if (remoteRenderLayout.getVisibility() != View.GONE) {
                                remoteRenderLayout.setVisibility(View.GONE);
                            }
                            if (closeButton.getVisibility() != View.GONE) {
                                closeButton.setVisibility(View.GONE);
                            }
                            controlsShownByDoubleTap = false;
                        } else {
                            if (bottomBarLayout.getVisibility() == View.GONE) {
                                bottomBarLayout.setVisibility(View.VISIBLE);
                            }
                            if (headerLayout.getVisibility() == View.GONE) {
                                headerLayout.setVisibility(View.VISIBLE);
                            }
                            if (remoteRenderLayout.getVisibility() == View.GONE) {
                                remoteRenderLayout.setVisibility(View.VISIBLE);
                            }
                            if (closeButton.getVisibility() == View.GONE) {
                                closeButton.setVisibility(View.VISIBLE);
                            }
                            controlsShownByDoubleTap = true;
                        }
                        return super.onDoubleTap(e);
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        if (remoteRenderLayout.getVisibility() == View.GONE) {
                            remoteRenderLayout.setVisibility(View.VISIBLE);
                        }
                        if (controlsShownBySingleTap) {
                            if (bottomBarLayout.getVisibility() != View.GONE) {
                                bottomBarLayout.setVisibility(View.GONE);
                            }
                            if (headerLayout.getVisibility() != View.GONE) {
                                headerLayout.setVisibility(View.GONE);
                            }
                            if (closeButton.getVisibility() != View.GONE) {
                                closeButton.setVisibility(View.GONE);
                            }
                            controlsShownBySingleTap = false;
                        } else {
                            if (bottomBarLayout.getVisibility() == View.GONE) {
                                bottomBarLayout.setVisibility(View.VISIBLE);
                            }
                            if (headerLayout.getVisibility() == View.GONE) {
                                headerLayout.setVisibility(View.VISIBLE);
                            }
                            if (closeButton.getVisibility() == View.GONE) {
                                closeButton.setVisibility(View.VISIBLE);
                            }
                            controlsShownBySingleTap = true;
                            controlsShownByDoubleTap = true;
                        }
                        return super.onSingleTapConfirmed(e);
                    }
                });
        remote_render.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Returning true consumes the touch so the detector receives the whole gesture,
                // which double-tap detection needs.
                return true;
            }
        });
    }

    /**
     * Broadcasts text through signalClient.b with callId and the own id, tagged requestSequence +
     * 1 without advancing the counter.
     */
    private void sendSignalMessage(final String content) {
        try {
            int requestId = requestSequence + 1;
            signalClient.b(callId, AccountManager.getCurrentAccount().getUserId(), content,
                    requestId);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Per-member flags keyed by user id: audioOff zero drives the audio badge on,
     * videoOff zero the video badge on, and a non-zero muteRequest is a one-shot request handled
     * in refreshParticipantViews.
     */
    private List<MemberSelectState> participantStates = new ArrayList<MemberSelectState>();

    /**
     * Joins every state's toKey() with commas and drops the leading comma; an empty list sends an
     * empty string.
     */
    private void collectAndSendParticipants() {
        try {
            String ids = "";
            for (int i = 0; i < participantStates.size(); i += 1) {
                ids += "," + participantStates.get(i).toKey();
            }
            sendSignalMessage(ids.replaceFirst(",", ""));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Applies a received state on the UI thread, creating the entry if needed. The mute request is
     * stored only on the own user's entry, which is how the initiator's request reaches its
     * target; views are refreshed afterwards.
     */
    private synchronized void updateCallerState(final String userId, final int audioOff, final int videoOff,
                                                final int muteRequest) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    MemberSelectState state = findParticipantState(userId);
                    if (state == null) {
                        state = new MemberSelectState();
                        state.setUserId(userId);
                        state.setAudioOff(audioOff);
                        state.setVideoOff(videoOff);
                        if (TextUtils.equals(userId, AccountManager.getCurrentAccount().getUserId())) {
                            state.setMuteRequest(muteRequest);
                        }
                        participantStates.add(state);
                    } else {
                        state.setAudioOff(audioOff);
                        state.setVideoOff(videoOff);
                        if (TextUtils.equals(userId, AccountManager.getCurrentAccount().getUserId())) {
                            state.setMuteRequest(muteRequest);
                        }
                    }
                    refreshParticipantViews();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    private MemberSelectState findParticipantState(String userId) {
        try {
            for (int i = 0; i < participantStates.size(); i += 1) {
                MemberSelectState state = participantStates.get(i);
                if (TextUtils.equals(userId, state.getUserId())) {
                    return state;
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return null;
    }

    /**
     * Removes only the first entry with that user id.
     */
    private synchronized void removeParticipantState(String userId) {
        try {
            for (int i = 0; i < participantStates.size(); i += 1) {
                if (TextUtils.equals(participantStates.get(i).getUserId(), userId)) {
                    participantStates.remove(i);
                    return;
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Flips the requested flags on this user's state (a new state gets those flags set to 1),
     * broadcasts its key, then resets the mute request locally so the request is sent only once. For
     * example, when the initiator taps a member whose audioOff is 0, audioOff and muteRequest become 1,
     * the key is sent, and the local muteRequest returns to 0; a second tap only sets audioOff
     * back to 0.
     */
    private void updateParticipantState(String userId, boolean toggleAudio, boolean toggleVideo, boolean requestMute) {
        MemberSelectState state = findParticipantState(userId);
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
            participantStates.add(state);
        }
        sendSignalMessage(state.toKey());
        state.setMuteRequest(0);
        if (requestMute) {
            refreshParticipantViews();
        }
    }

    /**
     * Applies participantStates to every avatar and thumbnail, and members without a state show
     * audio and video on. A thumbnail's state changes the no-video hint only when that member
     * fills the big view.
     */
    private void refreshParticipantViews() {
        try {
            for (Map.Entry<String, CircleMemberView> entry : remoteAvatarViews.entrySet()) {
                String key = entry.getKey();
                CircleMemberView glSurfaceViewRenderer = entry.getValue();
                MemberSelectState state = findParticipantState(key);
                if (state != null) {
                    glSurfaceViewRenderer.setVideoType(state.isVideoOn());
                    glSurfaceViewRenderer.setAudioType(state.isAudioOn());
                } else {
                    glSurfaceViewRenderer.setAudioType(true);
                    glSurfaceViewRenderer.setVideoType(true);
                }
            }
            for (Map.Entry<String, MYSurfaceViewRenderer> entry : remoteRenderers.entrySet()) {
                String key = entry.getKey();
                MYSurfaceViewRenderer glSurfaceViewRenderer = entry.getValue();
                MemberSelectState state = findParticipantState(key);
                if (state != null) {
                    glSurfaceViewRenderer.setAudioType(state.isAudioOn());
                    glSurfaceViewRenderer.setType(state.isVideoOn());
                    if (!state.isVideoOn()) {
                        if (key.equals(bigVideoTag)) {
                            if (unVideoHint.getVisibility() == View.GONE) {
                                unVideoHint.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        if (state.isVideoOn()) {
                            if (key.equals(bigVideoTag)) {
                                if (unVideoHint.getVisibility() == View.VISIBLE) {
                                    unVideoHint.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                    // On a callee's own tile, a pending mute request shows a toast, clears the flag
                    // and switches audio off through mediaSession.b(false) with the matching icon;
                    // without one, audio follows the audioOff flag.
                    if (!isInitiator) {
                        if (TextUtils.equals(state.getUserId(), AccountManager.getCurrentAccount().getUserId())) {
                            if (!state.hasNoMuteRequest()) {
                                showToastOnActivity("\u60a8\u5df2\u88ab\u7981\u7528\u8bed\u97f3\uff0c\u4e5f\u53ef\u4ee5\u81ea\u5df1\u89e3\u9664");
                                state.setMuteRequest(0);
                                glSurfaceViewRenderer.setAudioType(false);
                                mediaSession.b(false);
                                audioToggleButton.setImageResource(R.drawable.un_enable_audio);
                            } else {
                                if (state.isAudioOn()) {
                                    mediaSession.b(true);
                                    audioToggleButton.setImageResource(R.drawable.enable_audio);
                                } else {
                                    mediaSession.b(false);
                                    audioToggleButton.setImageResource(R.drawable.un_enable_audio);
                                }
                            }
                        }
                    }
                } else {
                    glSurfaceViewRenderer.setAudioType(true);
                    glSurfaceViewRenderer.setType(true);
                    if (key.equals(bigVideoTag)) {
                        if (unVideoHint.getVisibility() == View.VISIBLE) {
                            unVideoHint.setVisibility(View.GONE);
                        }
                    }
                }
            }
            if (!TextUtils.isEmpty(currentBigId)) {
                MemberSelectState state = findParticipantState(currentBigId);
                if (state != null) {
                    if (state.isAudioOn()) {
                    }
                    if (state.isVideoOn()) {
                    }
                    state.hasNoMuteRequest();
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

}
