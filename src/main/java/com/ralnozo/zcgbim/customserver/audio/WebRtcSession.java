/*
 * Wraps one WebRTC peer connection for a call and uploads the local session description plus
 * gathered ICE candidates to the server in a single form post. startOffer creates an offer and
 * uploads it as type 0. applyRemoteDescription sets the remote description and, when callflag is
 * true, uploads as type 1. The description and each candidate are joined in candidateText as JSON
 * separated by "|". Uploads wait up to five seconds on iceGatheringDone. Remote candidates are
 * queued until onSetSuccess flushes them, and ICE state changes are reported to the chat activity.
 */
package com.ralnozo.zcgbim.customserver.audio;

import android.net.Uri;
import android.util.Log;

import com.ralnozo.zcgbim.support.HttpHelper2;
import com.ralnozo.zcgbim.support.IceServerRegistry;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class WebRtcSession {
    private SingleAudioChatActivity chatActivity;
    PeerConnectionFactory factory;
    PeerConnection peerConnection;
    PeerObserver peerObserver = new PeerObserver();
    SdpHandler sdpHandler = new SdpHandler();
    MediaStream localStream;
    MediaConstraints mediaConstraints;
    /**
     * Non-null until flushPendingCandidates runs. After that it is null, and addCandidate passes
     * candidates straight to peerConnection.
     */
    private LinkedList<IceCandidate> pendingCandidates;
    /**
     * Written by WebRTC callbacks and read on the upload thread, hence volatile. It starts empty
     * and is rebuilt when the description is created.
     */
    private volatile String candidateText = "";
    /**
     * Count 1: counted down when gathering reaches COMPLETE, and awaited before each upload.
     */
    private final CountDownLatch iceGatheringDone = new CountDownLatch(1);
    public String userId;
    public String friendUserId;
    private String groupId = "";
    /**
     * Starts true; startOffer sets it false. onSetSuccess uses it to choose between answering and
     * flushing.
     */
    public boolean isCallee = true;
    /**
     * Holds the server's flag from the last upload that parsed; it keeps its previous value when
     * an upload fails.
     */
    public Boolean insertSucceeded = false;

    public WebRtcSession(SingleAudioChatActivity chatActivity, PeerConnectionFactory factory, MediaStream localStream,
                         String userId, String friendUserId, String groupId) {
        this.pendingCandidates = new LinkedList<>();
        this.chatActivity = chatActivity;
        this.factory = factory;
        this.localStream = localStream;
        this.userId = userId;
        this.friendUserId = friendUserId;
        this.groupId = groupId;

        // Shared by createOffer and createAnswer, asking to receive both audio and video.
        mediaConstraints = new MediaConstraints();
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));

        ArrayList<PeerConnection.IceServer> iceServers = new ArrayList<>();

        IceServerRegistry.addIceServers(iceServers);

        MediaConstraints constraints = new MediaConstraints();
        // DTLS-SRTP key agreement is an optional constraint, and voice activity detection is
        // disabled as mandatory.
        constraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("VoiceActivityDetection", "false"));

        peerConnection = factory.createPeerConnection(iceServers, constraints, peerObserver);
        // The local stream is added before any offer or answer so that its tracks appear in the
        // SDP.
        peerConnection.addStream(localStream);
    }

    public void startOffer() {
        isCallee = false;
        // Asynchronous: SdpHandler.onCreateSuccess stores the description and sets it as local.
        peerConnection.createOffer(sdpHandler, mediaConstraints);

        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    // Returns after five seconds even if gathering is incomplete, and then posts
                    // whatever text has been collected so far.
                    iceGatheringDone.await(5, TimeUnit.SECONDS);
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("gid", groupId));
                    params.add(new BasicNameValuePair("userid", userId));
                    params.add(new BasicNameValuePair("fuserid", friendUserId));
                    params.add(new BasicNameValuePair("type", "0"));
                    // For example, the encoded form of
                    // {"type":…,"sdp":…}|{"type":"candidate",…}|….
                    params.add(new BasicNameValuePair("strtext", Uri.encode(candidateText)));

                    String result = HttpHelper2.postForm("Home/DoInsertGroupVideoInfo", params);

                    JSONObject json = new JSONObject(result);
                    // getBoolean throws if "flag" is missing or not a boolean; the catch leaves
                    // insertSucceeded unchanged.
                    insertSucceeded = json.getBoolean("flag");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    public void applyRemoteDescription(SessionDescription sdp, boolean callflag) {
        peerConnection.setRemoteDescription(sdpHandler, sdp);
        if (callflag) {
            try {
                // Unlike startOffer, this waits on the calling thread, blocking it for up to five
                // seconds.
                iceGatheringDone.await(5, TimeUnit.SECONDS);
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("gid", groupId));
                params.add(new BasicNameValuePair("userid", userId));
                params.add(new BasicNameValuePair("fuserid", friendUserId));
                params.add(new BasicNameValuePair("type", "1"));
                params.add(new BasicNameValuePair("strtext", Uri.encode(candidateText)));

                String result =
                        HttpHelper2.postForm("Home/DoInsertGroupVideoInfo", params);
                JSONObject json = new JSONObject(result);
                insertSucceeded = json.getBoolean("flag");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void addCandidate(IceCandidate candidate) {
        if (pendingCandidates != null) {
            pendingCandidates.add(candidate);
        } else {
            peerConnection.addIceCandidate(candidate);
        }
    }

    /**
     * Nulling peerConnection makes a repeated close do nothing.
     */
    public void close() {
        if (peerConnection != null) {
            peerConnection.removeStream(localStream);
            peerConnection.dispose();
            peerConnection = null;
        }
    }

    private class SdpHandler implements SdpObserver {

        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            try {
                JSONObject json = new JSONObject();
                json.put("type", sessionDescription.type);
                json.put("sdp", sessionDescription.description);
                candidateText = json.toString();

            } catch (Exception e) {
                e.printStackTrace();
            }

            SessionDescription sdp = new SessionDescription(sessionDescription.type, sessionDescription.description);
            // Uses this same handler, so onSetSuccess runs again once the local description is
            // applied.
            peerConnection.setLocalDescription(sdpHandler, sdp);

        }

        @Override
        public void onSetSuccess() {
            try {
                if (!isCallee) {
                    if (peerConnection.getRemoteDescription() != null) {
                        flushPendingCandidates();
                    }
                } else {
                    if (peerConnection.getLocalDescription() == null) {
                        Log.e("SDPObserver", "SDPObserver create answer");
                        peerConnection.createAnswer(this, mediaConstraints);
                    } else {
                        flushPendingCandidates();
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }

        private void flushPendingCandidates() {
            for (IceCandidate candidate : pendingCandidates) {
                peerConnection.addIceCandidate(candidate);
            }
            // Nulling the queue switches addCandidate to direct delivery.
            pendingCandidates = null;
        }

        /**
         * Create and set failures are ignored, leaving the session without an offer or answer.
         */
        @Override
        public void onCreateFailure(String s) {

        }

        @Override
        public void onSetFailure(String s) {

        }
    }

    private class PeerObserver implements PeerConnection.Observer {

        @Override
        public void onSignalingChange(
                PeerConnection.SignalingState signalingState) {

        }

        @Override
        public void onIceConnectionChange(
                PeerConnection.IceConnectionState iceConnectionState) {
            try {
                // FAILED shows a toast and finishes the chat activity, DISCONNECTED only shows a
                // toast, and CONNECTED starts the call timer.
                if (iceConnectionState == PeerConnection.IceConnectionState.FAILED) {
                    chatActivity.showToastOnActivity("网络信号不稳定,连接失败");
                    WebRtcSession.this.chatActivity.finish();
                } else if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) {
                    chatActivity.showToastOnActivity("网络信号不稳定");
                } else if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
                    chatActivity.startCallTimer();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
            // Only COMPLETE counts down; since the count is 1, later countDowns have no effect.
            if (iceGatheringState == PeerConnection.IceGatheringState.COMPLETE) {
                iceGatheringDone.countDown();
            }

        }

        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            try {
                JSONObject json = new JSONObject();
                json.put("type", "candidate");
                json.put("label", iceCandidate.sdpMLineIndex);
                json.put("id", iceCandidate.sdpMid);
                json.put("candidate", iceCandidate.sdp);
                candidateText += "|" + json.toString();

            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception ex) {
                    ex.getMessage();
                }
            }

        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
            try {
                if (peerConnection == null) {
                    Log.e("onAddStream", "pc == null");
                } else if (mediaStream.videoTracks.size() > 1 || mediaStream.audioTracks.size() > 1) {
                    Log.e("onAddStream", "size > 1");
                }
            } catch (Exception e) {
                e.getMessage();
            }
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {
            try {
                // For a stream with no video track, get(0) throws and the exception is swallowed.
                mediaStream.videoTracks.get(0).dispose();
            } catch (Exception e) {
                e.getMessage();
            }
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {

        }

        @Override
        public void onRenegotiationNeeded() {

        }
    }

}
