/*
 * Sets up one WebRTC peer connection to a single friend for a video call and sends this side's
 * session description, together with its gathered ICE candidates, to the server in one HTTP form
 * post. On the calling side, startCall creates an offer; SdpListener stores it as JSON in sdpText
 * and applies it as the local description, PeerListener appends each local candidate to sdpText,
 * and a background thread posts the text with type "0" once gathering completes or 5 seconds pass.
 * On the answering side, applyRemoteAnswer sets the received offer, onSetSuccess then creates the
 * answer, and the text is posted with type "1". Remote candidates given to addCandidate wait in
 * pendingCandidates until both descriptions are set. ICE state changes drive the activity's
 * toasts, its finish call and its timer.
 */
package com.ralnozo.zcgbim.customserver.video;

import android.net.Uri;
import android.util.Log;

import com.ralnozo.zcgbim.support.HttpHelper2;
import com.ralnozo.zcgbim.support.IceServerRegistry;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
import org.webrtc.VideoRenderer;

public class VideoPeer {
    public String userId;
    public String friendUserId;
    PeerConnection peerConnection;
    MediaStream localStream;
    private SingleVidoeChatActivity activity;
    /**
     * Set from the boolean "flag" field of the server's reply to the post; stays false if the post
     * or the parsing throws.
     */
    public Boolean inserted = false;
    MediaConstraints offerConstraints;
    /**
     * Written by the SDP and ICE callbacks and read by the posting thread, hence volatile; it
     * holds the description JSON followed by one "|"-prefixed candidate JSON per gathered
     * candidate, e.g. {"type":...,"sdp":...}|{"type":"candidate",...}.
     */
    private volatile String sdpText = "";
    /**
     * Released once, when gathering reaches COMPLETE; both posting paths wait on it for at most 5
     * seconds, so a post can carry only the candidates gathered up to that point.
     */
    private final CountDownLatch gatheringDone = new CountDownLatch(1);
    PeerConnectionFactory factory;
    private String groupId = "";
    /**
     * Non-null while remote candidates are being queued; drainPendingCandidates sets it to null,
     * after which addCandidate passes candidates straight to the connection. Guarded by this
     * object's monitor.
     */
    private LinkedList<IceCandidate> pendingCandidates = new LinkedList<IceCandidate>();
    VideoRenderer remoteRenderer;
    PeerListener peerListener = new PeerListener();
    SdpListener sdpListener = new SdpListener();
    /**
     * True by default; startCall sets it to false. onSetSuccess reads it to decide whether a set
     * description should be followed by creating an answer.
     */
    public boolean isAnswerer = true;

    public VideoPeer(SingleVidoeChatActivity activity, PeerConnectionFactory factory,
                     MediaStream localStream, String selfId, String friendUserId, String groupId) {
        this.activity = activity;
        this.factory = factory;
        this.localStream = localStream;
        this.userId = selfId;
        this.friendUserId = friendUserId;
        this.groupId = groupId;
        // Asks for both audio and video from the other side; the same constraints are reused for
        // createAnswer in onSetSuccess.
        offerConstraints = new MediaConstraints();
        offerConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        offerConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        // If reading the activity's renderer throws, the exception is only printed and
        // remoteRenderer stays null.
        try {
            this.remoteRenderer = activity.remoteRenderer;
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayList<PeerConnection.IceServer> iceServers = new ArrayList<PeerConnection.IceServer>();
        // The registry fills the list in place with the STUN/TURN servers the connection will use.
        IceServerRegistry.addIceServers(iceServers);
        MediaConstraints pcConstraints = new MediaConstraints();
        pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("VoiceActivityDetection", "false"));
        this.peerConnection = factory.createPeerConnection(iceServers, pcConstraints, peerListener);
        // The local stream is added before any offer or answer is created so that its tracks
        // appear in the local description.
        peerConnection.addStream(localStream);
    }

    /**
     * Marks this peer as the caller before the offer exists, so onSetSuccess takes the caller
     * branch; the post runs on a new thread because it blocks on the latch and does network I/O.
     */
    public void startCall() {
        isAnswerer = false;
        peerConnection.createOffer(sdpListener, offerConstraints);
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The return value of await is not checked, so the post proceeds both after
                    // COMPLETE and after the 5-second timeout.
                    gatheringDone.await(5, TimeUnit.SECONDS);
                    List formParams = new ArrayList<BasicNameValuePair>();
                    formParams.add(new BasicNameValuePair("gid", groupId));
                    formParams.add(new BasicNameValuePair("userid", userId));
                    formParams.add(new BasicNameValuePair("fuserid", friendUserId));
                    formParams.add(new BasicNameValuePair("type", "0"));
                    // Uri.encode percent-encodes the JSON, including the "|" separators, before it
                    // goes into the form.
                    formParams.add(new BasicNameValuePair("strtext", Uri.encode(sdpText)));
                    String responseStr = HttpHelper2.postForm("Home/DoInsertGroupVideoInfo", formParams);
                    org.json.JSONObject jsonObject = new org.json.JSONObject(responseStr);
                    inserted = jsonObject.getBoolean("flag");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sets the remote description; when the isAnswerer parameter (which shadows the field) is
     * true, this call then blocks the calling thread for up to 5 seconds on the latch and posts
     * the local text with type "1". The answer itself is created asynchronously in onSetSuccess.
     */
    public void applyRemoteAnswer(SessionDescription sdp, final boolean isAnswerer) {
        peerConnection.setRemoteDescription(sdpListener, sdp);
        if (isAnswerer) {
            try {
                gatheringDone.await(5, TimeUnit.SECONDS);
                List formParams = new ArrayList<BasicNameValuePair>();
                formParams.add(new BasicNameValuePair("gid", groupId));
                formParams.add(new BasicNameValuePair("userid", userId));
                formParams.add(new BasicNameValuePair("fuserid", friendUserId));
                formParams.add(new BasicNameValuePair("type", "1"));
                formParams.add(new BasicNameValuePair("strtext", Uri.encode(sdpText)));
                String responseStr = HttpHelper2.postForm("Home/DoInsertGroupVideoInfo", formParams);
                org.json.JSONObject jsonObject = new org.json.JSONObject(responseStr);
                inserted = jsonObject.getBoolean("flag");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Candidates are queued until both descriptions are set, then added directly.
    public void addCandidate(IceCandidate candidate) {
        // Shares the monitor with drainPendingCandidates, so a candidate cannot be appended to the
        // list after it has been drained and dropped.
        synchronized (this) {
            if (pendingCandidates != null) {
                pendingCandidates.add(candidate);
            } else {
                peerConnection.addIceCandidate(candidate);
            }
        }
    }

    /**
     * Removes the local stream before disposing; nulling the field makes a second call do nothing
     * and makes onAddStream ignore late streams.
     */
    public void close() {
        if (peerConnection != null) {
            peerConnection.removeStream(localStream);
            peerConnection.dispose();
            peerConnection = null;
        }

    }

    private class SdpListener implements SdpObserver {
        @Override
        public void onCreateSuccess(final SessionDescription sessionDescription) {
            try {
                JSONObject sdpObject = new JSONObject();
                sdpObject.put("type", sessionDescription.type);
                sdpObject.put("sdp", sessionDescription.description);
                sdpText = sdpObject.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            SessionDescription sdp = new SessionDescription(sessionDescription.type, sessionDescription.description);
            peerConnection.setLocalDescription(sdpListener, sdp);
        }

        @Override
        public void onSetSuccess() {
            try {
                if (!isAnswerer) {
                    if (peerConnection.getRemoteDescription() != null) {
                        drainPendingCandidates();
                    }
                } else {
                    if (peerConnection.getLocalDescription() == null) {
                        Log.e("SDPObserver", "SDPObserver create answer");
                        peerConnection.createAnswer(this, offerConstraints);
                    } else {
                        drainPendingCandidates();
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns at once if the queue was already drained; otherwise it adds every queued
         * candidate and nulls the list so that later candidates go straight to the connection.
         */
        private void drainPendingCandidates() {
            synchronized (VideoPeer.this) {
                if (pendingCandidates == null) {
                    return;
                }
                for (IceCandidate candidate : pendingCandidates) {
                    peerConnection.addIceCandidate(candidate);
                }
                pendingCandidates = null;
            }
        }

        @Override
        public void onCreateFailure(String s) {

        }

        @Override
        public void onSetFailure(String s) {
        }
    }

    private class PeerListener implements PeerConnection.Observer {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState iceConnectionState) {
            try {
                if (iceConnectionState == PeerConnection.IceConnectionState.FAILED) {
                    activity.showToastOnActivity("网络信号不稳定,连接失败");
                    activity.finish();
                } else if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) {
                    activity.showToastOnActivity("网络信号不稳定");
                } else if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
                    activity.startTimer();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
            // Only COMPLETE releases the latch; a second countDown on a released latch has no
            // effect.
            if (iceGatheringState == PeerConnection.IceGatheringState.COMPLETE) {
                gatheringDone.countDown();
            }
        }

        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            try {
                JSONObject iceObject = new JSONObject();
                iceObject.put("type", "candidate");
                iceObject.put("label", iceCandidate.sdpMLineIndex);
                iceObject.put("id", iceCandidate.sdpMid);
                iceObject.put("candidate", iceCandidate.sdp);
                sdpText = sdpText + "|" + iceObject.toString();
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception de) {
                    de.getMessage();
                }
            }
        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
            try {
                if (peerConnection == null) {
                    Log.e("onAddStream", "pc == null");
                    return;
                }
                if (mediaStream.videoTracks.size() > 1 || mediaStream.audioTracks.size() > 1) {
                    Log.e("onAddStream", "size > 1");
                    return;
                }
                if (mediaStream.videoTracks.size() == 1) {
                    mediaStream.videoTracks.get(0).addRenderer(remoteRenderer);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                if (SingleVidoeChatActivity.hasCallEnded) {
                                    activity.switchVoiceButton.performClick();
                                    SingleVidoeChatActivity.hasCallEnded = false;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch (Exception exc) {
                exc.getMessage();
            }

        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {
            try {
                mediaStream.videoTracks.get(0).dispose();
            } catch (Exception exc) {
                exc.getMessage();
            }
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {

        }

        @Override
        public void onRenegotiationNeeded() {

        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {

        }
    }
}
