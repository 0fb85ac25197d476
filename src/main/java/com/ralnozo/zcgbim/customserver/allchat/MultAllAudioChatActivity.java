/*
 * Runs a multi-party audio chat screen that shows one grid tile per participant and switches audio
 * between speaker and headset. The static participant list is shared by the push listener, the
 * room event callbacks and the layout code, and every add or remove re-lays the grid. Once resumed
 * with chatActive set, it builds the room client, and joining, publishing the local stream and
 * requesting remote offers then follow from callbacks, routed by callState and request ids. Pushed
 * commands and room events add or drop participants, and the call ends once only the local user is
 * left after a roughly 30-second wait. endCall and finish both release the media session and room
 * connection.
 */
package com.ralnozo.zcgbim.customserver.allchat;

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
import com.ralnozo.zcgbim.customserver.audio.view.VideoRendererView;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.push.NewsListener;
import com.ralnozo.zcgbim.push.PushPacketBuilder;
import com.ralnozo.zcgbim.push.PushService;
import com.ralnozo.zcgbim.utils.ActivityCollector;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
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

/**
 * Receives callbacks through the overridden one-letter methods below. This instance is passed to
 * the roomClient constructor, to roomClient.a(this), and twice to the mediaSession constructor.
 */
public class MultAllAudioChatActivity extends BaseActivity implements d_2, b.a.a.d.d_2.c_2 {

    /**
     * Static, so it holds whichever instance initRoomClient created last, across activity
     * instances.
     */
    private static b.a.a.b.b_2 roomClient;

    /**
     * Static list shared by every method here. After moveSelfToFront, index 0 is the local user. A
     * user's list position is their grid position through indexOfParticipant. onCreate adds a copy
     * of the current account and onDestroy clears the list.
     */
    public static List<UserInfo> participants = new ArrayList<>();
    /**
     * Sent only as an argument of the 0550 command in onCreate.
     */
    public static String callId = "";
    /**
     * Sent with the 0550 and 0553 commands and used when joining the room. Pushed 1552 and 1553
     * commands are ignored unless their reference field equals this value.
     */
    public static String peerId = "";
    /**
     * While false, pushed commands are dropped and onResume does not connect to the room. onCreate
     * resets it to false and sets it to true only on the isSendVideo path.
     */
    public static boolean chatActive = false;
    /**
     * When set, the next onResume finishes the activity instead of connecting, then clears the
     * flag.
     */
    public static boolean finishRequested = false;
    /**
     * A participant id whose leave is applied on the next onResume and then cleared to the empty
     * string.
     */
    public static String pendingLeaveId = "";

    /**
     * Maps a participant id to true while a remote offer still has to be requested for them;
     * pollTask sets it to false once it has asked. The map is written, replaced and iterated only
     * while holding the class lock.
     */
    public static Map<String, Boolean> publishedParticipants = new HashMap<>();
    private AudioManager audioManager;
    private b.a.a.d.d_2 mediaSession;
    private b.a.a.c.a_2 signalingConnection;

    private ImageLoader photoHelper;
    private ImageView closeButton;
    private ImageView inviteButton;
    private ImageView headphoneButton;
    private RelativeLayout videoContainer;
    private Vibrator vibrator;
    /**
     * Registered in setupAudioRoute and unregistered in endCall.
     */
    private HeadsetReceiver headsetReceiver = new HeadsetReceiver();

    private MediaPlayer ringtonePlayer;

    /**
     * Read from the isSendVideo extra. When true, this side rings and sends 0550; when false, it
     * first starts MultAllDealAudioRequestActivity.
     */
    private boolean sendVideo = false;

    /**
     * Remote tiles keyed by user id. The local user has no entry because localView draws them, so
     * lookups for that id return null and are skipped.
     */
    HashMap<String, VideoRendererView> remoteViews = new HashMap<>();
    String lastMessage = "";
    /**
     * Makes onResume connect to the room and start the elapsed timer at most once per instance.
     */
    private boolean timerStarted = false;
    /**
     * Counted from 1 to 31 by startElapsedTimer, which gives about 30 one-second sleeps.
     * forceTimeout jumps it to 50 so the loop exits at its next check.
     */
    private int ringSeconds = 1;
    /**
     * Set once the wait is over. From then on, onParticipantLeft may end the call when only the
     * local user remains.
     */
    private boolean ringTimedOut = false;
    private boolean headsetPlugged = false;
    private int screenWidth;

    VideoRendererView localView;
    Runnable idleTask = new Runnable() {
        @Override
        public void run() {

        }
    };
    private EglBase eglBase;
    /**
     * Set by endCall so that onDestroy does not run endCall a second time.
     */
    private boolean closing = false;
    /**
     * Maps each request id of an offer sent for a remote user to that user's id, so the matching
     * answer in a(f) can be applied to the right peer. Recreated in initRoomClient.
     */
    private Map<Integer, String> pendingRemoteIds;
    /**
     * Incremented before each offer is sent in b(SessionDescription, ...). a(f) accepts an answer
     * whose id equals it or is a key of pendingRemoteIds.
     */
    private int requestCounter;
    private CallState callState;
    String pendingText = "";

    private NewsListener pushListener = new NewsListener() {
        @Override
        public void onNewsReceived(String e) {
            try {
                if (!chatActive) {
                    return;
                }
                // Push payload holds several commands separated by a marker
                String[] command = e.replaceFirst("ぼ∨","").split("ぼ∨");
                // Commands that start with none of 1551, 1552 or 1553 are skipped without effect.
                for (int i = 0; i < command.length; i++) {
                    String s = command[i];
                    // 1551 only stops the ringing and re-lays the grid; the participant list is
                    // unchanged.
                    if (s.startsWith("1551")) {
                        stopRingtone();
                        refreshLayout();
                    } else if(s.startsWith("1552")){
                        // The field from 24 to 32 is compared with peerId, and `continue` drops
                        // commands that belong to another call.
                        String refId = PushPacketBuilder.trimmedSubstring(s, 24, 32);
                        if (!TextUtils.equals(refId, peerId)) continue;
                        stopRingtone();
                        // The field from 4 to 20 is the id of the user who is leaving.
                        String id = PushPacketBuilder.trimmedSubstring(s, 4, 20);
                        // Looked up so the toast can name the user. findParticipant falls back to
                        // PushService.fetchAccount when the id is not in the list, and the toast
                        // is skipped if both lookups give null.
                        UserInfo user = findParticipant(id);
                        onParticipantLeft(id);
                        if (user!=null) showToastOnActivity(user.getNickname() + "拒绝请求");
                    }else if(s.startsWith("1553")){
                        // Handled the same way as 1552; only the toast text differs.
                        String refId = PushPacketBuilder.trimmedSubstring(s, 24, 32);
                        if (!TextUtils.equals(refId, peerId)) continue;
                        stopRingtone();
                        String id = PushPacketBuilder.trimmedSubstring(s, 4, 20);
                        UserInfo user = findParticipant(id);
                        onParticipantLeft(id);
                        if (user !=null) showToastOnActivity(user.getNickname() + "已挂断");
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // Lets the call screen appear over the lock screen, turn the display on and keep it on
            // while the call runs.
            Window win = this.getWindow();
            win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            setContentView(R.layout.mult_audio_layout);

            // Below API 23 the activity shows a message and finishes before adding a participant
            // or registering the receiver, so none of the later setup has happened.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                showToastOnActivity("您的系统版本暂不支持此功能");
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                finish();
                return;
            }

            // Adds a copy of the current account. Because the list is static and cleared only in
            // onDestroy, it may already hold entries from events received earlier.
            participants.add(AccountManager.getCurrentAccount().copy());
            sendVideo = getIntent().getBooleanExtra("isSendVideo", false);
            chatActive = false;
            finishRequested = false;
            pendingLeaveId = "";
            photoHelper = new ImageLoader(this);

            // The answering path starts MultAllDealAudioRequestActivity with request code 1;
            // onActivityResult has no case for that code.
            if (!sendVideo) {
                Intent intent = new Intent(this, MultAllDealAudioRequestActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivityForResult(intent, 1);
            }

            // Swaps the local user to index 0, which matches localView being placed at (0,0) in
            // refreshLayout.
            moveSelfToFront();
            // Registers headsetReceiver; this must happen before endCall, which unregisters it.
            setupAudioRoute();
            PushService.addMessageListener(pushListener);
            bindViews();
            // Needs videoContainer from bindViews. It also creates handler and eglBase, which room
            // events and addParticipants use later.
            setupLocalVideo();

            // Calling side: start ringing, mark the chat active so onResume connects, and send
            // 0550 on a background thread so the network call stays off the UI thread.
            if (sendVideo) {
                ringtonePlayer = new MediaPlayer();
                vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
                startRingtone();
                chatActive = true;

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            PushService.sendAudioCommand("0550", AccountManager.getCurrentAccount().getUserId(), "", "", "", callId,peerId);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }).start();
            }

        } catch (Throwable ex) {
            // Any failure during setup closes the call through endCall.
            endCall();
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        try {
            // Stops ringing and releases the player on every pause.
            stopRingtone();
            if (ringtonePlayer != null)
                ringtonePlayer.release();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onPause();
    }

    /**
     * The pattern waits 1000 ms, vibrates 2000 ms, pauses 1000 ms, vibrates 2000 ms, and repeat
     * index 0 loops it from the start until stopRingtone cancels it. The tone plays only when the
     * ring stream volume is not zero. reset() puts the player back to idle so setDataSource can be
     * called again.
     */
    private void startRingtone() {
        try {
            stopRingtone();

            long[] pattern = {1000, 2000, 1000, 2000};
            vibrator.vibrate(pattern, 0);

            Uri requestTone = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
            AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {

                ringtonePlayer.reset();
                ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
                ringtonePlayer.setLooping(true);
                ringtonePlayer.setDataSource(this, requestTone);
                ringtonePlayer.prepare();
                ringtonePlayer.start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Both null checks let this run before the vibrator or player exist, as onPause and the push
     * handler may do.
     */
    private void stopRingtone() {
        try {
            if (vibrator != null) vibrator.cancel();
            if (ringtonePlayer != null)
                if(ringtonePlayer.isPlaying()) ringtonePlayer.stop();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Swaps rather than shifts, so the user at index 0 takes the local user's old slot. Example:
     * [B, A(self), C] becomes [A, B, C]. If the local user is missing, the list stays as it is.
     */
    private void moveSelfToFront() {
        try {
            int pos = -1;
            for (int i = 0; i < participants.size(); i++) {
                if (participants.get(i).getUserId().equals(AccountManager.getCurrentAccount().getUserId())) {
                    pos = i;
                    break;
                }
            }
            if (pos != -1)
                Collections.swap(participants, 0, pos);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applies the speaker or earpiece route each time the screen returns.
        applyAudioRoute();

        try {
            if (finishRequested) {
                finish();
                finishRequested = false;
            } else {
                // Connects and starts the 30-second wait only once, and only after the calling
                // side, or some other code, has set chatActive.
                if (chatActive && !timerStarted) {
                    connectRoom();
                    timerStarted = true;
                    startElapsedTimer();
                }
                if (!TextUtils.isEmpty(pendingLeaveId)) {
                    onParticipantLeft(pendingLeaveId);
                    pendingLeaveId = "";
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on its own thread. If the local user is still alone once the loop ends, the call is
     * closed; either way ringTimedOut then lets later leaves end the call. When forceTimeout has
     * already set ringTimedOut, nothing happens after the loop.
     */
    private void startElapsedTimer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (ringSeconds <= 30) {
                        SystemClock.sleep(1000);
                        ringSeconds++;
                    }
                    if (!ringTimedOut) {
                        if (participants.size() == 1)
                            endCall();

                        ringTimedOut = true;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Called from onDestroy so the wait thread exits within a second and skips its end-of-wait
     * branch.
     */
    private void forceTimeout() {
        ringTimedOut = true;
        ringSeconds = 50;
    }

    private void connectRoom() {
        try {
            initRoomClient();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK reaches super. Request codes 1 (request screen) and 2 (member selection)
        // get no handling of their own.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Each id gets a leading comma: [A, B] gives ",A,B", and an empty list gives "". The result is
     * sent with the 0553 command.
     */
    private String buildParticipantIds() {
        String ids = "";
        try {
            for (int i = 0; i < participants.size(); i++) {
                ids += ("," + participants.get(i).getUserId());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ids;
    }

    /**
     * The starting route depends on the headset: speakerphone off when a wired headset is in, on
     * otherwise. The field audioManager set here is later used by applyAudioRoute and the
     * receiver.
     */
    private void setupAudioRoute() {
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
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
     * Plug state 0 turns the speakerphone on and 1 turns it off. A missing extra gives -1, which
     * falls to default and changes nothing. headsetPlugged is later read by applyAudioRoute.
     */
    private class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (TextUtils.equals(intent.getAction(), Intent.ACTION_HEADSET_PLUG)) {
                    switch (intent.getIntExtra("state", -1)) {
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
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    private void bindViews() {
        // timeText must be bound before updateTimeText can write to it.
        timeText = (TextView) findViewById(R.id.time_text);
        videoContainer = (RelativeLayout) findViewById(R.id.mGLSurfaceView);

        closeButton = (ImageView) findViewById(R.id.single_video_close);
        // Sends 0553 with the id list on a background thread and ends the call at once, without
        // waiting for the send to finish.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            PushService.sendAudioCommand("0553", AccountManager.getCurrentAccount().getUserId(), "", "", "", buildParticipantIds(),peerId);
                        }
                    }).start();

                    endCall();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        inviteButton = (ImageView) findViewById(R.id.single_video_invite);
        // Opens member selection with request code 2; this activity does not read its result.
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MultAllAudioChatActivity.this, MultAllSelectMemberActivity.class);
                intent.putExtra("isAudioChat", true);
                intent.putExtra("isAddFriend", true);
                startActivityForResult(intent, 2);
            }
        });

        headphoneButton = (ImageView) findViewById(R.id.single_video_headphone);
        headphoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Flips speakerOn, swaps the icon to match, and re-applies the route through
                    // applyAudioRoute.
                    speakerOn = !speakerOn;
                    if (speakerOn)
                        headphoneButton.setImageResource(R.drawable.single_video_headphone_on);
                    else
                        headphoneButton.setImageResource(R.drawable.single_video_headphone_off);

                    applyAudioRoute();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Takes a comma-separated id list such as "u1,u2". Ids already present are skipped, and so are
     * ids for which fetchAccount returns null. The fetch runs on the calling thread, while the
     * list add and tile creation are posted to the UI thread. refreshLayout is posted after those
     * runnables, so the layout sees the new entries. An empty string does nothing.
     */
    private void addParticipants(String ids) {
        try {
            if (!TextUtils.isEmpty(ids)) {
                String[] participantIds = ids.split(",");
                for (int i = 0; i < participantIds.length; i++) {
                    if (!containsParticipant(participantIds[i])) {
                        final UserInfo account = PushService.fetchAccount(participantIds[i]);
                        if (account != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        participants.add(account);

                                        VideoRendererView remoteVideoView = new VideoRendererView(MultAllAudioChatActivity.this, account, photoHelper);
                                        // Every renderer is initialised with the shared eglBase
                                        // context created in setupLocalVideo.
                                        remoteVideoView.init(eglBase.getEglBaseContext(), null);
                                        remoteVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);

                                        videoContainer.addView(remoteVideoView);

                                        remoteViews.put(account.getUserId(), remoteVideoView);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                }

                refreshLayout();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the display width in pixels for the grid and creates the shared EglBase before any
     * remote tile needs it. It then adds the local tile and lays it out.
     */
    private void setupLocalVideo() throws Throwable {
        handler = new Handler();
      
        WindowManager wm = getWindowManager();
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        screenWidth = size.x;

        eglBase = EglBase.create();

        localView = new VideoRendererView(this, AccountManager.getCurrentAccount(), photoHelper);
        localView.init(eglBase.getEglBaseContext(), null);
        localView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);

        videoContainer.addView(localView);

        refreshLayout();
    }

    /**
     * The synchronized lock covers only the posting; the measuring and layout run on the UI
     * thread. Example: screenWidth 1080 with 3 participants gives 540-pixel tiles, and with 5
     * participants gives 360-pixel tiles. The local user's lookup in remoteViews is null, so
     * layoutView leaves that tile to the localView call above.
     */
    private synchronized void refreshLayout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    int videoWidth = 0, videoHeight = 0;
                    if (participants.size() <= 4) {
                        videoWidth = screenWidth / 2;
                        videoHeight = screenWidth / 2;
                    } else {
                        videoWidth = screenWidth / 3;
                        videoHeight = screenWidth / 3;
                    }
                    if (videoWidth != 0 && videoHeight != 0)
                        localView.updateLayoutParams(videoWidth, videoHeight, 0, 0);

                    for (int i = 0; i < participants.size(); i++) {
                        UserInfo user = participants.get(i);
                        layoutView(indexOfParticipant(user.getUserId()), participants.size(), remoteViews.get(user.getUserId()));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    // Places a tile in a 2-column grid for up to 4 participants, otherwise 3 columns
    public void layoutView(int idx, int participantCount, VideoRendererView targetView) {
        try {
            // Worked example: screenWidth 1080, 5 participants, idx 4 gives top = (4/3)*1080/3 =
            // 360 and left = (4%3)*1080/3 = 360, in a 360-pixel tile. With 4 participants, idx 3
            // gives top = 540 and left = 540. A null view is skipped.
            int top = 0, left = 0, wid = 0, hgt = 0;
            if (participantCount <= 4) {
                top = (idx / 2) * screenWidth / 2;
                left = (idx % 2) * screenWidth / 2;
                wid = screenWidth / 2;
                hgt = screenWidth / 2;
            } else {
                top = (idx / 3) * screenWidth / 3;
                left = (idx % 3) * screenWidth / 3;
                wid = screenWidth / 3;
                hgt = screenWidth / 3;
            }
            if (wid != 0 && hgt != 0 && targetView != null)
                targetView.updateLayoutParams(wid, hgt, left, top);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the first matching position, or -1 when the id is absent.
     */
    private int indexOfParticipant(String id) {
        int idx = -1;
        try {
            for (int i = 0; i < participants.size(); i++) {
                if (TextUtils.equals(participants.get(i).getUserId(), id)) {
                    idx = i;
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return idx;
    }

    /**
     * When the id is not in the list, the account is fetched through PushService. The result may
     * then be a user outside the list, or null.
     */
    private UserInfo findParticipant(String id) {
        UserInfo contact = null;
        try {
            for (int i = 0; i < participants.size(); i++) {
                if (TextUtils.equals(participants.get(i).getUserId(), id)) {
                    contact = participants.get(i);
                    break;
                }
            }
            if (contact == null) {
                contact = PushService.fetchAccount(id);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return contact;
    }

    /**
     * Matches by user id despite the parameter name. Only the first match is removed: its list
     * entry, its tile, and, when a media session exists, the media session call for that id.
     */
    private void removeParticipant(String name) {
        try {
            for (int i = 0; i < participants.size(); i++) {
                if (TextUtils.equals(participants.get(i).getUserId(), name)) {
                    participants.remove(i);
                    videoContainer.removeView(remoteViews.get(name));
                    if (mediaSession != null)
                        mediaSession.b(name);
                    return;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fixed id sent with the room join. A result carrying this id starts publishing, and
     * releaseResources passes it when leaving.
     */
    private int joinRequestId = 10010;

    @Override
    protected void onDestroy() {
        // When endCall already ran, closing is set and this cleanup is not repeated.
        if (!closing)
            endCall();

        participants.clear();
        forceTimeout();

        super.onDestroy();
    }

    public void hangUpQuietly() {
        try {
            // Catches Throwable so a release failure cannot escape into the caller.
            releaseResources();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * All steps run on the UI thread, and closing is set first so onDestroy skips this. finish
     * runs releaseResources a second time; that pass skips the media session because hangUpQuietly
     * has already set it to null.
     */
    private void endCall() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    closing = true;
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                   ActivityCollector.removeActivity(MultAllAudioChatActivity.this);

                    unregisterReceiver(headsetReceiver);
                    PushService.removeMessageListener(pushListener);
                    hangUpQuietly();

                    finish();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back works like the close button: it sends 0553, ends the call, and consumes the key
        // event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PushService.sendAudioCommand("0553", AccountManager.getCurrentAccount().getUserId(), "", "", "", buildParticipantIds(),peerId);
                }
            }).start();

            endCall();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Example: the local user plus one remote user. If the remote user leaves at second 40, the
     * list size drops to 1 with ringTimedOut set, so the call ends. If they leave at second 10,
     * the call stays open until the 30-second wait ends it.
     */
    public void onParticipantLeft(final String name) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    removeParticipant(name);
                    refreshLayout();
                   
                    if (participants.size() == 1 && ringTimedOut)
                        endCall();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Plain membership test by user id; it does not fall back to fetching.
     */
    private boolean containsParticipant(String id) {
        boolean found = false;
        try {
            for (int i = 0; i < participants.size(); i++) {
                if (TextUtils.equals(participants.get(i).getUserId(), id)) {
                    found = true;
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return found;
    }

    private static final int outgoingType = 1;
    private static final int incomingType = 2;
    /**
     * Starts true. applyAudioRoute turns the speakerphone off while this is true and on while it
     * is false.
     */
    private boolean speakerOn = true;

    /**
     * When speakerOn is true, MODE_IN_COMMUNICATION is set and the music volume becomes three
     * times the voice-call volume, for example 4 gives 12. The else branch uses the field set by
     * setupAudioRoute. A plugged headset forces the speakerphone off after either branch.
     */
    public void applyAudioRoute() {
        try {
            if (speakerOn) {
                AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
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

            if (headsetPlugged) {
                audioManager.setSpeakerphoneOn(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    private int callSeconds = 0;
    private boolean timerRunning = false;
    private TextView timeText;
    private String timeString = "00:00";

    /**
     * Called each time an offer for a remote user is sent. timerRunning keeps later calls from
     * starting a second counting thread. Because the counter is incremented before the first
     * sleep, the display shows 00:01 at once.
     */
    public void startPublishing() {
        applyAudioRoute();

        if (!timerRunning) {
            timerRunning = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (timerRunning) {
                            callSeconds++;
                            updateTimeText(callSeconds);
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
     * Example: 75 seconds gives "01:15". Minutes are not folded into hours, so 3725 seconds gives
     * "62:05".
     */
    private void updateTimeText(final int seconds) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    int minutes = seconds / 60;
                    int secs = seconds % 60;
                    String minutesString = "" + minutes;
                    String secondsString = "" + secs;
                    minutesString = minutes < 10 ? ("0" + minutesString) : minutesString;
                    secondsString = secs < 10 ? ("0" + secondsString) : secondsString;

                    timeString = minutesString + ":" + secondsString;
                    timeText.setText(timeString);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public void finish() {
        try {
            // Stops the counting thread at its next check and releases the call before the
            // activity closes.
            timerRunning = false;
            releaseResources();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.finish();
    }

    /**
     * Makes a new request-id map and signalling connection, then builds the room client. The
     * address is taken from the zcgbim.server system property, with a built-in default, followed
     * by "room".
     */
    private void initRoomClient() {
        pendingRemoteIds = new HashMap<Integer, String>();
        signalingConnection = new b.a.a.c.a_2();

        signalingConnection.a();

        roomClient = new b.a.a.b.b_2(signalingConnection, System.getProperty("zcgbim.server", "https://room.example:8443/") + "room", this);

        try {
            // Loads the asset client.cer as an X.509 certificate and hands it to roomClient under
            // "ca". If reading or parsing fails, the error is logged and setup continues without
            // it.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = new BufferedInputStream(getAssets().open("client.cer"));
            try {
                Certificate ca = cf.generateCertificate(caInput);
                roomClient.a("ca", ca);
            } finally {
                caInput.close();
            }
        } catch (CertificateException | IOException ex) {
            ex.printStackTrace();
        }

        roomClient.a(true);
        // roomClient.a() is called only when roomClient.b() returns false.
        if (!roomClient.b()) {
            roomClient.a();
        }
    }

    private void joinRoom() {
        if (roomClient.b()) {
            // Joins with the local user id and peerId, tagged with joinRequestId so a(f) can
            // recognise the reply.
            roomClient.a(AccountManager.getCurrentAccount().getUserId(), peerId, true, joinRequestId);
        }
    }

    @Override
    public void d() {
        // Triggers the join; joinRoom repeats the same roomClient.b() check.
        if (roomClient.b()) {
            joinRoom();
        }
    }

    @Override
    public void e() {

    }

    @Override
    public void a(c_2 message) {

    }

    /**
     * Dispatches on the event name. participantLeft reads "name", participantJoined reads "id",
     * and participantPublished marks the id as pending, adds the participant and runs pollTask 4
     * seconds later. ICE candidates go to the local stream while publishing and to the sender's
     * endpoint otherwise. A missing key throws, and the exception is logged.
     */
    @Override
    public void a(e event) {
        try {
            Map<String, Object> eventData = event.a();

            if (event.b().equals("sendMessage"))

            {

            } else if (event.b().equals("participantLeft")) {
                onParticipantLeft(eventData.get("name").toString());
            } else if (event.b().equals("participantJoined")) {
                addParticipants(eventData.get("id").toString());
            } else if (event.b().equals("participantPublished")) {
                String id = eventData.get("id").toString();
                synchronized (MultAllAudioChatActivity.class) { publishedParticipants.put(id, true); }
                addParticipants(id);
                handler.postDelayed(pollTask,4000);
            } else if (event.b().equals("iceCandidate")) {
                String sdpMid = eventData.get("sdpMid").toString();
                int sdpMLineIndex = Integer.valueOf(eventData.get("sdpMLineIndex").toString());
                String sdp = eventData.get("candidate").toString();
                IceCandidate candidate = new IceCandidate(sdpMid, sdpMLineIndex, sdp);

                if (callState == CallState.PUBLISHING || callState == CallState.PUBLISHED) {
                    mediaSession.a(candidate, AccountManager.getCurrentAccount().getUserId());
                } else {
                    mediaSession.a(candidate, event.a("endpointName").toString());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Created in setupLocalVideo on the UI thread, so the posted pollTask runs there.
     */
    private Handler handler = null;

    @Override
    public void a(f roomJoinResult) {
        try {

            // For a join result, already-published ids are copied into the map and joined: {u1,
            // u2} becomes ",u1,u2", then "u1,u2" after the first comma is removed.
            if (roomJoinResult.c() == b.a.a.b.b_2.a_2.JOIN_ROOM) {
                String params = "";
                synchronized (MultAllAudioChatActivity.class) {
               publishedParticipants = new HashMap<>(roomJoinResult.b());
               Iterator it = publishedParticipants.entrySet().iterator();

                while (it.hasNext()){
                    Map.Entry pair = (Map.Entry)it.next();
                    params+=("," + pair.getKey());
                }
                }
                addParticipants(params.replaceFirst(",",""));
            }

            int requestId = roomJoinResult.a();
            // The join reply starts publishing on the UI thread.
            if (roomJoinResult.a() == joinRequestId) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startPublishingSession();
                    }
                });
            }

            // Takes the first sdpAnswer entry as an ANSWER. In PUBLISHING it becomes the local
            // stream's answer, moves the state to PUBLISHED and schedules pollTask. In
            // WAITING_REMOTE_USER it goes to the remote id recorded for this request. In other
            // states the answer is ignored.
            if (requestId == requestCounter || pendingRemoteIds.containsKey(requestId)) {
                SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, (String) roomJoinResult.a("sdpAnswer").get(0));
                if (callState == CallState.PUBLISHING) {

                    callState = CallState.PUBLISHED;
                    mediaSession.a(answer, AccountManager.getCurrentAccount().getUserId());
                    handler.postDelayed(pollTask,4000);
                } else if (callState == CallState.WAITING_REMOTE_USER) {
                    String pendingRemoteId = pendingRemoteIds.get(requestId);
                    mediaSession.a(answer, pendingRemoteId);
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Requests streams from participants that have published but are not yet received
    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // Each id still marked true triggers one requestRemoteOffer and is then set false, so
            // later runs skip ids already requested. The same class lock is held wherever the map
            // is replaced or written.
            synchronized (MultAllAudioChatActivity.class) {
            Iterator iterator = publishedParticipants.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry)iterator.next();
                if ((boolean)entry.getValue() == true) {
                    requestRemoteOffer(entry.getKey().toString());
                    entry.setValue(false);
                }
            }
            }
        }
    };

    /**
     * Registers this activity with roomClient and builds the media session config: front camera,
     * OPUS audio, VP8 video, 640x480 at 15.0. It creates the session on localView, starts it, and
     * sets callState to PUBLISHING, so later offers, candidates and the first answer are treated
     * as the local stream's.
     */
    private void startPublishingSession() {
        roomClient.a(this);
        b.a.a.d.b_2 config = new b.a.a.d.b_2(b.a.a.d.b_2.c_2.OPENGLES,
                b.a.a.d.b_2.a_2.OPUS, 0,
                b.a.a.d.b_2.d_2.VP8, 0,
                new b.a.a.d.b_2.e(640, 480, 3, 15.0),
                b.a.a.d.b_2.b_3.FRONT
        );

        mediaSession = new b.a.a.d.d_2(config, this, localView, this);
        mediaSession.a();
        callState = CallState.PUBLISHING;
    }

    /**
     * callState is shared, so after this call offers, candidates and answers are routed by remote
     * peer id instead of the local id.
     */
    private void requestRemoteOffer(String remoteUser) {
        callState = CallState.WAITING_REMOTE_USER;
        mediaSession.a(remoteUser, false);
    }

    /**
     * Sets callState to IDLE, stops and drops the media session, and leaves the room with
     * joinRequestId when roomClient.b() allows it. It then closes the signalling connection.
     * Because one catch covers every step, a failure skips the steps after it.
     */
    private void releaseResources() {
        this.callState = CallState.IDLE;

        try {
            if (mediaSession != null) {
                mediaSession.c();
                mediaSession.b();
                mediaSession = null;
            }

            if (roomClient.b()) {
                roomClient.a(joinRequestId);
                roomClient.c();
            }

            signalingConnection.b();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void a(DataChannel.Buffer buffer, b.a.a.d.c_2 peer, DataChannel dataChannel) {

    }

    @Override
    public void a(long amount, b.a.a.d.c_2 peer, DataChannel dataChannel) {
    }

    @Override
    public void a(DataChannel dataChannel, b.a.a.d.c_2 peer) {

    }

    @Override
    public void a(IceCandidate iceCandidate, b.a.a.d.c_2 peer) {
        // Uses requestCounter + 1 without storing it. The candidate is sent under the local user
        // id while publishing, and under the peer's id otherwise.
        int requestId = requestCounter + 1;
        if (this.callState == CallState.PUBLISHING || this.callState == CallState.PUBLISHED) {
            roomClient.a(AccountManager.getCurrentAccount().getUserId(), iceCandidate.sdp, iceCandidate.sdpMid, Integer.toString(iceCandidate.sdpMLineIndex), requestId);
        } else {
            roomClient.a(peer.a(), iceCandidate.sdp, iceCandidate.sdpMid, Integer.toString(iceCandidate.sdpMLineIndex), requestId);
        }
    }

    @Override
    public void a(PeerConnection.IceConnectionState iceConnectionState, b.a.a.d.c_2 peer) {

    }

    @Override
    public void f() {
        // Calls mediaSession.a(false), then asks the session for the local user's stream, passing
        // true.
        mediaSession.a(false);
        mediaSession.a(AccountManager.getCurrentAccount().getUserId(), true);
    }

    @Override
    public void a(SessionDescription sessionDescription, b.a.a.d.c_2 peer) {

    }

    @Override
    public void b(SessionDescription sessionDescription, b.a.a.d.c_2 peer) {
        // Every local offer takes the next request id. Example: counter 3 becomes 4; for a remote
        // user, {4: u2} is recorded, and the answer tagged 4 is later applied to u2. The first
        // remote request also stops the ringing and starts the call timer.
        if (this.callState == CallState.PUBLISHING || this.callState == CallState.PUBLISHED) {
            requestCounter++;
            roomClient.a(sessionDescription.description, false, requestCounter);
        } else {
            requestCounter++;
            String requestedRemoteUser = peer.a();
            pendingRemoteIds.put(requestCounter, requestedRemoteUser);
            roomClient.a(requestedRemoteUser, "webcam", sessionDescription.description, requestCounter);

            stopRingtone();
            startPublishing();
        }
    }

    @Override
    public void b(String s) {

    }

    @Override
    public void a(MediaStream stream, b.a.a.d.c_2 peer) {
        // Attaches the stream to the tile keyed by the peer id. Streams for ids without a tile,
        // such as the local user's, are not shown.
        try {
            String participantId = peer.a();
            if (remoteViews.get(participantId) != null) {
                mediaSession.a(remoteViews.get(participantId), stream);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void b(MediaStream stream, b.a.a.d.c_2 peer) {

    }

    @Override
    public void a(b.a.a.d.c_2 peer, DataChannel dataChannel) {

    }

    /**
     * Decides how offers, answers and ICE candidates are routed; releaseResources resets it to
     * IDLE.
     */
    private enum CallState {
        IDLE,
        PUBLISHING,
        PUBLISHED,
        WAITING_REMOTE_USER,
        RECEIVING_REMOTE_USER
    }
}
