/*
 * Runs a one-to-one WebRTC video call screen for either side of a call. When the intent's
 * isSendVideo flag is true the caller path generates groupId, creates a VideoPeer, rings and
 * vibrates, then sends a call request through ChatSessionManager once the sessions report ready.
 * Otherwise it opens SingleDealVideoRequestActivity, and when onResume later sees needReconnect it
 * pulls the remote SDP and ICE signals over HTTP. Push messages from PushService deliver answers,
 * rejection and hang-up; one PeerConnectionFactory builds the camera and audio tracks in
 * localMediaStream, which every VideoPeer shares. finish and onDestroy stop the worker threads and
 * release the media objects.
 */
package com.ralnozo.zcgbim.customserver.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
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
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.customserver.ChatSessionManager;
import com.ralnozo.zcgbim.push.NewsListener;
import com.ralnozo.zcgbim.push.PushPacketBuilder;
import com.ralnozo.zcgbim.push.PushService;
import com.ralnozo.zcgbim.utils.ActivityCollector;

import java.util.ArrayList;
import java.util.Arrays;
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
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/*
 * WebRTC视频聊天窗口
 */
public class SingleVidoeChatActivity extends BaseActivity {
	private TextView timeText;
	public ImageView switchVoiceButton;
	private ImageView closeButton;
	private ImageView changeCameraButton;
	private MediaPlayer ringtonePlayer;
	private Vibrator vibrator;
	private AudioManager audioManager;
	private HeadsetReceiver headsetReceiver = new HeadsetReceiver();
	/**
	 * Stays null until startCallSession or findOrCreateSession adds the first peer; each peer is
	 * built on the same factory and localMediaStream.
	 */
	private List<VideoPeer> callSessions;
	private PeerConnectionFactory peerConnectionFactory;
	private VideoSource frontVideoSource;
	private VideoCapturer frontCapturer;
	private VideoSource backVideoSource;
	private VideoCapturer backCapturer;
	private AudioTrack audioTrack;
	/**
	 * Front-camera track, with altVideoTrack for the back camera; at most one of them is in
	 * localMediaStream at a time, picked by cameraIndex, and neither is there while voice-only.
	 */
	public VideoTrack localVideoTrack;
	public VideoTrack altVideoTrack;
	private MediaStream localMediaStream;
	public VideoRenderer remoteRenderer;
	public VideoRenderer localPreviewRenderer;
	boolean webRtcInitialized = false;
	int callTimeoutSeconds = 100;
	/**
	 * 0 means the front track is active, 1 means the back track; the camera button flips it and
	 * the voice toggle reads it.
	 */
	private int cameraIndex = 0;
	private boolean isVoiceOnly = false;
	/**
	 * Static so other screens can set it; onCreate clears it and onResume consumes it once.
	 */
	public static boolean needReconnect = false;
	private String toUserId = "";
	private boolean isSendingVideo = false;
	/**
	 * Both are read by the countdown thread; setting isWaitingAnswer to false from any path ends
	 * that loop.
	 */
	private boolean isWaitingAnswer = false;
	private int waitSeconds = 0;
	/**
	 * Screen region of the small preview, kept so each camera switch can wrap a fresh
	 * VideoRenderer around the same region.
	 */
	private VideoRenderer.Callbacks previewCallbacks = null;

	/**
	 * Created by the caller in onCreate and passed to every VideoPeer and every HTTP signal query,
	 * so both parties' signals are filed under one id.
	 */
	public static String groupId = "";
	/**
	 * Static flags that outlive this instance, which is why onCreate resets them at the start of
	 * every call.
	 */
	public static boolean shouldFinish = false;
	public static boolean hasCallEnded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// Registered inside the try before anything else; onDestroy removes it, and any
			// failure in this method ends in finish().
			PushService.addMessageListener(pushListener);
			super.onCreate(savedInstanceState);

			Window window = getWindow();
			// Lets an incoming or outgoing call appear over the lock screen and wake the display;
			// the keep-screen-on flag is cleared again in onDestroy.
			window.addFlags(
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
					WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			window.addFlags(
					WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			this.setContentView(R.layout.single_video_layout);

			toUserId = getIntent().getStringExtra("toUserId");
			isSendingVideo = getIntent().getBooleanExtra("isSendVideo", false);
			// Resetting here keeps a previous call's flags from finishing or reconnecting this
			// one.
			hasCallEnded = false;
			shouldFinish = false;
			needReconnect = false;

			// Without a peer id there is nothing to call, so the screen closes at once.
			if(TextUtils.isEmpty(toUserId)) {
				finish();
				showToastOnActivity("用户错误");
				return;
			}
			if(!isSendingVideo) {
				// Callee path: the accept/reject screen is started with request code 1, and its
				// result comes back through onActivityResult.
				Intent intent = new Intent(SingleVidoeChatActivity.this, SingleDealVideoRequestActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				startActivityForResult(intent, 1);
			}
			else {
				// A UUID string has 36 characters; removing its four hyphens leaves a 32-character
				// id.
				groupId = UUID.randomUUID().toString().replace("-","");
			}
			registerHeadsetReceiver();
			audioManager = ((AudioManager) getSystemService(AUDIO_SERVICE));
			// Starts with audio on the headset when one is plugged in, otherwise on the speaker;
			// HeadsetReceiver keeps this in step afterwards.
			if (audioManager.isWiredHeadsetOn()) {
				audioManager.setSpeakerphoneOn(false);
			} else {
				audioManager.setSpeakerphoneOn(true);
			}
			initViews();
			// Must run before startCallSession, because the session needs peerConnectionFactory
			// and localMediaStream, which are only created here.
			initWebRtc();
			if (isSendingVideo) {
				startAnswerCountdown();
				startCallSession();
				ringtonePlayer = new MediaPlayer();
				vibrator = ((Vibrator) getSystemService(VIBRATOR_SERVICE));
				startRingtone();
				// Runs off the UI thread because allSessionsReady can sleep for up to six seconds;
				// the request is sent only if every session turned ready.
				new Thread(new Runnable() {
					public void run() {
						try {
							if (allSessionsReady()) {
								ChatSessionManager.sendCallRequest(10
										, "0310", AccountManager.getCurrentAccount().getUserId()
										, toUserId, SingleVidoeChatActivity.this, false);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		} catch (Throwable t) {
			finish();
			t.printStackTrace();
		}
	}

	/**
	 * Checks every session's inserted flag up to four times, sleeping 1, 2 and 3 seconds between
	 * checks, so it gives up after about 6 seconds. An empty list counts as ready, and any
	 * exception, including one from a null list, yields false.
	 */
	private Boolean allSessionsReady() {
		Boolean flag = true;
		try {
			for (int i = 0; i < callSessions.size(); i++) {
				if (callSessions.get(i).inserted != true) {
					flag = false;
					break;
				}
			}
			if (flag != true) {
				Thread.sleep(1000);
				flag = true;
				for (int i = 0; i < callSessions.size(); i++) {
					if (callSessions.get(i).inserted != true) {
						flag = false;
						break;
					}
				}
			}
			if (flag != true) {
				Thread.sleep(2000);
				flag = true;
				for (int i = 0; i < callSessions.size(); i++) {
					if (callSessions.get(i).inserted != true) {
						flag = false;
						break;
					}
				}
			}
			if (flag != true) {
				Thread.sleep(3000);
				flag = true;
				for (int i = 0; i < callSessions.size(); i++) {
					if (callSessions.get(i).inserted != true) {
						flag = false;
						break;
					}
				}
			}
		} catch (Exception ex) {
			flag = false;
		}
		return flag;
	}

	/**
	 * Counts seconds on a background thread; when waitSeconds reaches 31 it clicks the close
	 * button on the UI thread, so the unanswered call is ended after about half a minute.
	 * waitSeconds restarts at 0 on each call, as onResume does when reconnecting.
	 */
	private void startAnswerCountdown() {
		isWaitingAnswer = true;
		waitSeconds = 0;
		new Thread(new Runnable() {
			public void run() {
				try {
					while (isWaitingAnswer) {
						SystemClock.sleep(1000);
						waitSeconds++;
						if (waitSeconds > 30) {
							isWaitingAnswer = false;
							runOnUiThread(new Runnable() {
								public void run() {
									try {
										// The close listener is attached three seconds after
										// initViews, so a click before then does nothing.
										closeButton.performClick();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	protected void onPause() {
		try {
			// Stops the ringing and vibration whenever the screen leaves the foreground, then
			// releases the player.
			stopRingtone();
			if(ringtonePlayer != null) {
				ringtonePlayer.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onPause();
	}

	/**
	 * Vibration repeats from index 0 of the pattern: 1 s off, 2 s on, 1 s off, 2 s on, then again.
	 * It runs even when the ring volume is 0, while the looping default ringtone plays only when
	 * that volume is nonzero.
	 */
	private void startRingtone() {
		try {
			stopRingtone();
			long[] pattern =  {1000,2000,1000,2000};
			vibrator.vibrate(pattern, 0);
			Uri defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
				ringtonePlayer.reset();
				ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
				ringtonePlayer.setLooping(true);
				ringtonePlayer.setDataSource(this, defaultRingtoneUri);
				ringtonePlayer.prepare();
				ringtonePlayer.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void stopRingtone() {
		try {
			// Both objects are created only on the caller path, so they can still be null on the
			// callee side.
			if(vibrator != null) {
				vibrator.cancel();
			}
			if(ringtonePlayer != null) {
				if (ringtonePlayer.isPlaying()) {
					ringtonePlayer.stop();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void registerHeadsetReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		// onDestroy unregisters this receiver.
		registerReceiver(headsetReceiver, filter);
	}

	private void initViews() {
		timeText = (TextView)findViewById(R.id.time_text);
		switchVoiceButton = (ImageView)findViewById(R.id.single_video_to_voice);
		switchVoiceButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				try {
					// Voice-only removes both video tracks, which covers whichever camera is
					// active; turning video back on adds only the track that matches cameraIndex.
					isVoiceOnly = !isVoiceOnly;
					if (isVoiceOnly) {
						switchVoiceButton.setImageResource(R.drawable.single_voice_to_video);
						localMediaStream.removeTrack(localVideoTrack);
						localMediaStream.removeTrack(altVideoTrack);
					} else {
						switchVoiceButton.setImageResource(R.drawable.single_video_to_voice);
						if (cameraIndex == 0)
							localMediaStream.addTrack(localVideoTrack);
						else
							localMediaStream.addTrack(altVideoTrack);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		closeButton = (ImageView)findViewById(R.id.single_video_close);
		new Handler().postDelayed(new Runnable() {
			public void run() {
				closeButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						try {
							isWaitingAnswer = false;
							// Sends the command code 0313 for this pair; the back key sends the
							// same one.
							ChatSessionManager.sendCallRequest(10
									, "0313", AccountManager.getCurrentAccount().getUserId()
									, toUserId, SingleVidoeChatActivity.this, true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}, 3 * 1000);

		changeCameraButton = (ImageView)findViewById(R.id.single_video_change_camare);
		changeCameraButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// Disposes the current capturer and source before creating the other camera's
					// capturer. It then builds a new track with the same track id, attaches a new
					// preview renderer on previewCallbacks, and swaps the track in
					// localMediaStream unless voice-only is on.
					if (cameraIndex == 0) {
						if (frontCapturer != null) {
							frontCapturer.dispose();
							frontCapturer = null;
						}
						if (frontVideoSource != null) {
							frontVideoSource.stop();
							frontVideoSource.dispose();
							frontVideoSource = null;
						}
						backCapturer = createBackCapturer();
						MediaConstraints backMediaConstraints = new MediaConstraints();
						backVideoSource = peerConnectionFactory.createVideoSource(backCapturer, backMediaConstraints);
						if (altVideoTrack != null) {
							altVideoTrack.dispose();
						}
						altVideoTrack = peerConnectionFactory.createVideoTrack("video_track_id", backVideoSource);
						localPreviewRenderer = new VideoRenderer(previewCallbacks);
						altVideoTrack.addRenderer(localPreviewRenderer);
						cameraIndex = 1;
						localMediaStream.removeTrack(localVideoTrack);
						if (!isVoiceOnly)
							localMediaStream.addTrack(altVideoTrack);
					} else {
						if (backCapturer != null) {
							backCapturer.dispose();
							backCapturer = null;
						}
						if (backVideoSource != null) {
							backVideoSource.stop();
							backVideoSource.dispose();
							backVideoSource = null;
						}
						frontCapturer = createFrontCapturer();
						MediaConstraints cameraConstraints = new MediaConstraints();
						frontVideoSource = peerConnectionFactory.createVideoSource(frontCapturer, cameraConstraints);
						if (localVideoTrack != null) {
							localVideoTrack.dispose();
						}
						localVideoTrack = peerConnectionFactory.createVideoTrack("video_track_id", frontVideoSource);
						localPreviewRenderer = new VideoRenderer(previewCallbacks);
						localVideoTrack.addRenderer(localPreviewRenderer);
						cameraIndex = 0;
						localMediaStream.removeTrack(altVideoTrack);
						if (!isVoiceOnly)
							localMediaStream.addTrack(localVideoTrack);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private VideoCapturer createFrontCapturer() {
		// Tries 16 device names in order, front before back, ids 0 and 1, orientations 0 to 270,
		// starting with "Camera 0, Facing front, Orientation 0". The first capturer that opens
		// wins, so a device with no front camera falls back to a back one; it throws only if none
		// opens.
		for (String facing : Arrays.asList("front", "back")) {
			for (int id : Arrays.asList(0, 1)) {
				for (int orientation : Arrays.asList(0, 90, 180, 270)) {
					VideoCapturer capturer = VideoCapturer.create("Camera " + id + ", Facing " + facing + ", Orientation " + orientation);
					if (capturer != null) {
						return capturer;
					}
				}
			}
		}
		throw new RuntimeException("Failed to open capturer");
	}

	private VideoCapturer createBackCapturer() {
		// Same search as createFrontCapturer but over the 8 back-facing names only.
		for (String facing : Arrays.asList("back")) {
			for (int id : Arrays.asList(0, 1)) {
				for (int orientation : Arrays.asList(0, 90, 180, 270)) {
					VideoCapturer capturer = VideoCapturer.create("Camera " + id + ", Facing " + facing + ", Orientation " + orientation);
					if (capturer != null) {
						return capturer;
					}
				}
			}
		}
		throw new RuntimeException("Failed to open capturer");
	}

	private void initWebRtc() throws Throwable {
		// If global initialization returns false nothing below is created, and the factory, tracks
		// and stream stay null.
		webRtcInitialized = PeerConnectionFactory.initializeAndroidGlobals(getApplicationContext(), true, true, true);
		if (webRtcInitialized) {
			peerConnectionFactory = new PeerConnectionFactory();

			frontCapturer = createFrontCapturer();
			MediaConstraints videoConstraints = new MediaConstraints();
			frontVideoSource = peerConnectionFactory.createVideoSource(frontCapturer, videoConstraints);
			localVideoTrack = peerConnectionFactory.createVideoTrack("video_track_id", frontVideoSource);

			MediaConstraints audioConstraints = new MediaConstraints();
			AudioSource audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
			audioTrack = peerConnectionFactory.createAudioTrack("audio_track_id", audioSource);

			VideoRendererGui.setView((GLSurfaceView) findViewById(R.id.mGLSurfaceView),  emptyRunnable);
			// VideoRendererGui positions are percentages: the remote view fills 0,0 to 100,100,
			// and the preview sits at x 70, y 0, 30 wide and 20 high, the top-right corner.
			remoteRenderer = VideoRendererGui.createGui(0, 0, 100, 100,RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);
			previewCallbacks = VideoRendererGui.create(70, 0,30, 20,
					RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);
			localPreviewRenderer = new VideoRenderer(previewCallbacks);
			localVideoTrack.addRenderer(localPreviewRenderer);

			// The stream starts with the front video track and the audio track, matching
			// cameraIndex 0.
			localMediaStream = peerConnectionFactory.createLocalMediaStream("local_media_stream_id");
			localMediaStream.addTrack(localVideoTrack);
			localMediaStream.addTrack(audioTrack);
			cameraIndex = 0;
		}
	}

	private NewsListener pushListener = new NewsListener() {
		@Override
		public void onNewsReceived(String messageBody) {
			try {
				// The leading separator is dropped first so the split does not yield an empty
				// first element; each remaining piece is dispatched by its four-character prefix,
				// and pieces starting with 1310 are skipped.
				messageBody = messageBody.replaceFirst("\u307c\u2228", "");
				String[] messages = messageBody.split("\u307c\u2228");
				for (int i = 0; i < messages.length; i++) {
					String message = messages[i];
					if (!message.startsWith("1310")) {
						if (message.startsWith("1311")) {
							// 对方已接受连接请求
							stopRingtone();
							// The peer's user id is cut from the message with positions 4 and 20,
							// after the four-character code.
							String friendUserId = PushPacketBuilder.trimmedSubstring(message
									, 4, 20);
							String getStr = "Home/SelectGroupVideoInfoListByUseridAndFuserid?gid=" + groupId
									+ "&userid=" + friendUserId + "&fuserid=" + AccountManager.getCurrentAccount().getUserId();
							String result = HttpHelper.getAppApi(getStr);
							JSONObject jObj = new JSONObject(result);
							JSONArray answersJa = jObj.getJSONArray("list");
							for (int j = 0; j < answersJa.length(); j++) {
								JSONObject answersJobj = answersJa.getJSONObject(j);
								// strText is URL-decoded and split on '|'. Piece 0 is a JSON
								// session description with type and sdp, and each later piece is
								// an ICE candidate with id, label and candidate; for "A|B|C", A is
								// applied as the answer and B and C are added as candidates.
								String decodeStrText = Uri.decode(answersJobj.getString("strText"));
								String[] strTexts = decodeStrText.split("[|]");
								for (int k = 0; k < strTexts.length; k++) {
									JSONObject strTextsJobj = new JSONObject(strTexts[k]);
									// The peer is looked up per piece by the current user and the
									// answer's userid, and is created as an answerer if missing.
									VideoPeer session = findOrCreateSession(
											AccountManager.getCurrentAccount().getUserId(), answersJobj.getString("userid"));
									if (k == 0) {
										String sdpType = (String) strTextsJobj.get("type");
										String sdpDescription = (String) strTextsJobj.get("sdp");
										SessionDescription.Type type = SessionDescription.Type
												.fromCanonicalForm(sdpType);
										SessionDescription sdp = new SessionDescription(type, sdpDescription);
										session.applyRemoteAnswer(sdp, false);
									} else {
										IceCandidate candidate = new IceCandidate((String) strTextsJobj.get("id")
												, strTextsJobj.getInt("label")
												, (String) strTextsJobj.get("candidate"));
										session.addCandidate(candidate);
									}
								}
							}
						} else if (message.startsWith("1312")) {
							// 对方拒绝了连接请求
							showToastOnActivity("对方拒绝请求");
							runOnUiThread(new Runnable() {
								public void run() {
									finish();
								}
							});
						} else if (message.startsWith("1313")) {
							// 对方挂断了连接请求
							showToastOnActivity("对方已挂断");
							runOnUiThread(new Runnable() {
								public void run() {
									finish();
								}
							});
						} else if (!message.startsWith("1300") && !hasPendingMessage && message.startsWith("1301")) {
							// nothing is done for this command
						}
					}
					// Cleared after each message, whichever branch it took.
					hasPendingMessage = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onResume() {

		// shouldFinish is static and may have been set while this screen was in the background.
		if (shouldFinish) {
			finish();
		}
		if(needReconnect) {
			// Cleared first so the reconnect runs once per flag; it restarts the 30-second
			// countdown and pulls the stored signals.
			needReconnect = false;
			startAnswerCountdown();
			fetchRemoteSignals();
		}
		super.onResume();
	}

	private void fetchRemoteSignals() {
		new Thread(new Runnable() {
			public void run() {
				try {
					// Network work stays off the UI thread; it waits one second and then queries
					// every signal stored for groupId and the current user.
					Thread.sleep(1000);
					String getStr = "Home/SelectGroupVideoInfoList?gid=" + groupId
							+ "&fuserid=" + AccountManager.getCurrentAccount().getUserId().toString();
					String result = HttpHelper.getAppApi(getStr);
					JSONObject jObj = new JSONObject(result);
					JSONArray answersJa = jObj.getJSONArray("list");
					for (int i = 0; i < answersJa.length(); i++) {
						JSONObject answersJobj = answersJa.getJSONObject(i);
						String decodeStrText = Uri.decode(answersJobj.getString("strText"));
						String[] strTexts = decodeStrText.split("[|]");
						// Same parsing as the answer branch of pushListener: the first piece is
						// the session description and the rest are ICE candidates, but
						// applyRemoteAnswer is called with true here.
						for (int j = 0; j < strTexts.length; j++) {
							JSONObject strTextsJobj = new JSONObject(strTexts[j]);
							VideoPeer session = findOrCreateSession(
									AccountManager.getCurrentAccount().getUserId(), answersJobj.getString("userid"));
							if (j == 0) {
								String sdpType = (String) strTextsJobj.get("type");
								String sdpDescription = (String) strTextsJobj.get("sdp");
								SessionDescription.Type type = SessionDescription.Type
										.fromCanonicalForm(sdpType);
								SessionDescription sdp = new SessionDescription(type, sdpDescription);
								session.applyRemoteAnswer(sdp, true);
							} else {
								IceCandidate candidate = new IceCandidate((String) strTextsJobj.get("id")
										, strTextsJobj.getInt("label")
										, (String) strTextsJobj.get("candidate"));
								session.addCandidate(candidate);
							}
						}
					}
					// After all signals are applied, sends the command code 0311 with groupId to
					// the peer.
					PushService.sendSpecialCommand("0311"
							, AccountManager.getCurrentAccount().getUserId()
							, toUserId
							, groupId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled: with no data the screen finishes, while other result codes
		// skip even the super call.
		if (resultCode == RESULT_OK) {
			if (data == null) {
				try {
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void startCallSession() {
		// Caller side: the session is added to callSessions before startCall, so allSessionsReady
		// already sees it.
		VideoPeer callSession = new VideoPeer(this, peerConnectionFactory, localMediaStream
				, String.valueOf(AccountManager.getCurrentAccount().getUserId())
				, String.valueOf(toUserId)
				, groupId);
		if (callSessions == null) {
			callSessions = new ArrayList<VideoPeer>();
		}
		callSessions.add(callSession);
		callSession.startCall();
	}

	public void releaseResources() {
		// The factory is disposed last because every capturer, source, track and session was
		// created from it. Everything shares one try block, so an exception stops the remaining
		// releases.
		try {
			if (frontCapturer != null) {
				frontCapturer.dispose();
				frontCapturer = null;
			}
			if (frontVideoSource != null) {
				frontVideoSource.stop();
				frontVideoSource = null;
			}
			if (backCapturer != null) {
				backCapturer.dispose();
				backCapturer = null;
			}
			if (backVideoSource != null) {
				backVideoSource.stop();
				backVideoSource = null;
			}
			if (audioTrack != null) {
				audioTrack.dispose();
				audioTrack = null;
			}
			if (localVideoTrack != null) {
				localVideoTrack.dispose();
				localVideoTrack = null;
			}
			if (altVideoTrack != null) {
				altVideoTrack.dispose();
				altVideoTrack = null;
			}
			if (callSessions != null) {
				for (int i = 0; i < callSessions.size(); i++) {
					callSessions.get(i).close();
				}
			}
			if (peerConnectionFactory != null) {
				peerConnectionFactory.dispose();
				peerConnectionFactory = null;
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Matches a session whose two ids equal userId and friendUserId in either order: a session
	 * with userId A and friendUserId B is found by a lookup for (B, A). A missing session is
	 * created as an answerer under the current groupId and added to the list.
	 */
	private VideoPeer findOrCreateSession(String userId, String friendUserId) {
		VideoPeer session = null;
		if (callSessions == null) {
			callSessions = new ArrayList<VideoPeer>();
		}
		for (int i = 0; i < callSessions.size(); i++) {
			session = callSessions.get(i);
			if ((callSessions.get(i).userId.equals(userId)
					|| callSessions.get(i).friendUserId.equals(userId))
					&& (callSessions.get(i).userId.equals(friendUserId)
					|| callSessions.get(i).friendUserId.equals(friendUserId))) {
				break;
			} else {
				session = null;
			}
		}
		if (session == null) {
			session = new VideoPeer(this, peerConnectionFactory, localMediaStream
					, userId, friendUserId, groupId);
			session.isAnswerer = true;
			if (callSessions == null) {
				callSessions = new ArrayList<VideoPeer>();
			}
			callSessions.add(session);
		}
		return session;
	}

	@Override
	protected  void onDestroy() {
		isWaitingAnswer = false;
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
		ActivityCollector.removeActivity(this);
		try {
			// The receiver is not registered when onCreate returned early for an empty toUserId,
			// so this call can throw IllegalArgumentException, which is caught.
			unregisterReceiver(headsetReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		PushService.removeMessageListener(pushListener);
		releaseResources();
	}

	private class HeadsetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (TextUtils.equals(intent.getAction(), Intent.ACTION_HEADSET_PLUG)) {
					// The headset-plug state extra is 0 when unplugged, which switches to the
					// speaker, and 1 when plugged, which switches to the headset; any other value
					// is ignored.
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
	 * Passed to VideoRendererGui.setView as its callback.
	 */
	Runnable emptyRunnable = new Runnable() {
		public void run() {

		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back does not leave the screen directly; it ends the answer countdown, sends the same
		// hang-up command as the close button and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isWaitingAnswer = false;
			ChatSessionManager.sendCallRequest(10
					, "0313", AccountManager.getCurrentAccount().getUserId()
					, toUserId, this, true);
			return true;
		} else{
			return super.onKeyDown(keyCode, event);
		}
	}

	String sessionTag = "";
	private boolean hasPendingMessage = false;

	/**
	 * Ends the answer countdown. The running flag keeps repeated calls from starting a second
	 * counting thread, and the count rises before each display, so the first value shown is 00:01.
	 */
	public void startTimer(){
		isWaitingAnswer = false;
		if(!isTimerRunning) {
			isTimerRunning = true;
			new Thread(new Runnable() {
				public void run() {
					try {
						while (isTimerRunning) {
							callSeconds++;
							showElapsedTime(callSeconds);
							SystemClock.sleep(1000);
						}
					} catch (Exception e){
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	private int callSeconds = 0;
	private boolean isTimerRunning = false;
	private String elapsedTimeText = "00:00";
	/**
	 * Formats seconds as mm:ss padded to two digits: 75 gives "01:15" and 6000 gives "100:00". The
	 * text is kept in elapsedTimeText, which finish records.
	 */
	private void showElapsedTime(int _callSeconds) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					int minutes = _callSeconds / 60;
					int seconds = _callSeconds % 60;
					String minuteText = "" + minutes;
					String secondText = "" + seconds;
					if(minutes < 10) {
						minuteText = "0" + minuteText;
					}
					if (seconds < 10) {
						secondText = "0" + secondText;
					}
					elapsedTimeText = minuteText + ":" + secondText;
					timeText.setText(elapsedTimeText);
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	@Override
	public void finish() {
		try {
			// Stops both background loops before closing; a duration is recorded only if the call
			// timer ticked at least once.
			isWaitingAnswer = false;
			isTimerRunning = false;
			if(callSeconds != 0) {
				ChatSessionManager.recordCallDuration(10
						, "0105", AccountManager.getCurrentAccount().getUserId()
						, toUserId, false, elapsedTimeText);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.finish();
	}
}
