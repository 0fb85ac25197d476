// Stand-in for the WebRTC Android library class org.webrtc.PeerConnection. No media engine or network: it makes
// plain SDP offers/answers naming the audio/video sections of its streams (and the "OfferToReceive..." constraints),
// takes local and remote descriptions and candidates, and reports to its observer on the factory's signalling thread:
// one host ICE candidate per section once the local description is set, and once both descriptions are set,
// CHECKING then CONNECTED and (when the remote side sends media) a remote stream with its audio/video tracks.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnection {
	public enum SignalingState {
		STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
	}

	public enum IceGatheringState {
		NEW, GATHERING, COMPLETE
	}

	public enum IceConnectionState {
		NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
	}

	public static class IceServer {
		public final String uri;
		public final String username;
		public final String password;

		public IceServer(String uri) {
			this(uri, "", "");
		}

		public IceServer(String uri, String username, String password) {
			this.uri = uri;
			this.username = username;
			this.password = password;
		}
	}

	public interface Observer {
		void onSignalingChange(SignalingState newState);

		void onIceConnectionChange(IceConnectionState newState);

		void onIceConnectionReceivingChange(boolean receiving);

		void onIceGatheringChange(IceGatheringState newState);

		void onIceCandidate(IceCandidate candidate);

		void onAddStream(MediaStream stream);

		void onRemoveStream(MediaStream stream);

		void onDataChannel(DataChannel dataChannel);

		void onRenegotiationNeeded();
	}

	private static final AtomicInteger SESSION_IDS = new AtomicInteger(1000);
	private static final AtomicInteger PORTS = new AtomicInteger(50000);

	private final PeerConnectionFactory factory;
	private final Observer observer;
	private final List<MediaStream> localStreams = new ArrayList<MediaStream>();
	private final List<IceCandidate> remoteCandidates = new ArrayList<IceCandidate>();
	private volatile SessionDescription localDescription;
	private volatile SessionDescription remoteDescription;
	private MediaStream remoteStream;
	private boolean connected;
	private volatile boolean closed;

	PeerConnection(PeerConnectionFactory factory, Observer observer) {
		this.factory = factory;
		this.observer = observer;
	}

	public boolean addStream(MediaStream stream) {
		if (stream == null || localStreams.contains(stream)) {
			return false;
		}
		localStreams.add(stream);
		return true;
	}

	public void removeStream(MediaStream stream) {
		localStreams.remove(stream);
	}

	public SessionDescription getLocalDescription() {
		return localDescription;
	}

	public SessionDescription getRemoteDescription() {
		return remoteDescription;
	}

	public void createOffer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
		factory.post(new Runnable() {
			@Override
			public void run() {
				if (closed) {
					return;
				}
				boolean sendAudio = false;
				boolean sendVideo = false;
				for (MediaStream stream : localStreams) {
					sendAudio |= !stream.audioTracks.isEmpty();
					sendVideo |= !stream.videoTracks.isEmpty();
				}
				boolean receiveAudio = constraints != null && "true".equals(constraints.get("OfferToReceiveAudio"));
				boolean receiveVideo = constraints != null && "true".equals(constraints.get("OfferToReceiveVideo"));
				sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER,
						sdp(direction(sendAudio, receiveAudio), direction(sendVideo, receiveVideo))));
			}
		});
	}

	public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
		factory.post(new Runnable() {
			@Override
			public void run() {
				if (closed) {
					return;
				}
				SessionDescription remote = remoteDescription;
				if (remote == null) {
					sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription.");
					return;
				}
				boolean sendAudio = false;
				boolean sendVideo = false;
				for (MediaStream stream : localStreams) {
					sendAudio |= !stream.audioTracks.isEmpty();
					sendVideo |= !stream.videoTracks.isEmpty();
				}
				String audio = answerDirection(section(remote.description, "audio"), sendAudio);
				String video = answerDirection(section(remote.description, "video"), sendVideo);
				sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp(audio, video)));
			}
		});
	}

	public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription description) {
		factory.post(new Runnable() {
			@Override
			public void run() {
				if (closed) {
					return;
				}
				localDescription = description;
				observer.onSignalingChange(description.type == SessionDescription.Type.OFFER
						? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
				sdpObserver.onSetSuccess();
				gatherCandidates(description);
				maybeConnect();
			}
		});
	}

	public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription description) {
		factory.post(new Runnable() {
			@Override
			public void run() {
				if (closed) {
					return;
				}
				if (description == null || description.description == null) {
					sdpObserver.onSetFailure("no session description");
					return;
				}
				remoteDescription = description;
				observer.onSignalingChange(description.type == SessionDescription.Type.OFFER
						? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
				sdpObserver.onSetSuccess();
				maybeConnect();
			}
		});
	}

	public boolean addIceCandidate(IceCandidate candidate) {
		if (closed || candidate == null) {
			return false;
		}
		synchronized (remoteCandidates) {
			remoteCandidates.add(candidate);
		}
		return true;
	}

	public void dispose() {
		closed = true;
		localStreams.clear();
	}

	private void gatherCandidates(SessionDescription description) {
		observer.onIceGatheringChange(IceGatheringState.GATHERING);
		int index = 0;
		for (String mid : new String[]{"audio", "video"}) {
			if (section(description.description, mid) != null) {
				observer.onIceCandidate(new IceCandidate(mid, index, "candidate:1 1 udp 2122260223 127.0.0.1 "
						+ PORTS.incrementAndGet() + " typ host generation 0"));
				index++;
			}
		}
		observer.onIceGatheringChange(IceGatheringState.COMPLETE);
	}

	private void maybeConnect() {
		if (connected || localDescription == null || remoteDescription == null) {
			return;
		}
		connected = true;
		observer.onIceConnectionChange(IceConnectionState.CHECKING);
		observer.onIceConnectionChange(IceConnectionState.CONNECTED);
		observer.onIceConnectionReceivingChange(true);
		String audio = section(remoteDescription.description, "audio");
		String video = section(remoteDescription.description, "video");
		boolean remoteSendsAudio = "sendrecv".equals(audio) || "sendonly".equals(audio);
		boolean remoteSendsVideo = "sendrecv".equals(video) || "sendonly".equals(video);
		if (remoteSendsAudio || remoteSendsVideo) {
			remoteStream = new MediaStream("remote-" + SESSION_IDS.incrementAndGet());
			if (remoteSendsAudio) {
				remoteStream.addTrack(new AudioTrack(remoteStream.label() + "a0"));
			}
			if (remoteSendsVideo) {
				remoteStream.addTrack(new VideoTrack(remoteStream.label() + "v0"));
			}
			observer.onAddStream(remoteStream);
		}
	}

	private static String direction(boolean send, boolean receive) {
		return send && receive ? "sendrecv" : send ? "sendonly" : receive ? "recvonly" : null;
	}

	/** The answer's direction for one offered section: the mirror of the offer's, limited by what this side sends. */
	private static String answerDirection(String offered, boolean send) {
		if (offered == null) {
			return null;
		}
		boolean remoteSends = offered.equals("sendrecv") || offered.equals("sendonly");
		boolean remoteReceives = offered.equals("sendrecv") || offered.equals("recvonly");
		String direction = direction(send && remoteReceives, remoteSends);
		return direction != null ? direction : "inactive";
	}

	/** The direction attribute of the section "m=<kind>" of an SDP text, or null when it has no such section. */
	static String section(String sdp, String kind) {
		if (sdp == null) {
			return null;
		}
		String current = null;
		String direction = null;
		boolean found = false;
		for (String line : sdp.split("\r?\n")) {
			if (line.startsWith("m=")) {
				current = line.substring(2).split(" ")[0];
				if (current.equals(kind)) {
					found = true;
					direction = "sendrecv";
				}
			} else if (kind.equals(current) && (line.equals("a=sendrecv") || line.equals("a=sendonly")
					|| line.equals("a=recvonly") || line.equals("a=inactive"))) {
				direction = line.substring(2);
			}
		}
		return found ? direction : null;
	}

	private static String sdp(String audio, String video) {
		StringBuilder sb = new StringBuilder();
		sb.append("v=0\r\n");
		sb.append("o=- ").append(SESSION_IDS.incrementAndGet()).append(" 2 IN IP4 127.0.0.1\r\n");
		sb.append("s=-\r\n");
		sb.append("t=0 0\r\n");
		if (audio != null) {
			sb.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n");
			sb.append("c=IN IP4 0.0.0.0\r\n");
			sb.append("a=mid:audio\r\n");
			sb.append("a=").append(audio).append("\r\n");
			sb.append("a=rtpmap:111 opus/48000/2\r\n");
		}
		if (video != null) {
			sb.append("m=video 9 UDP/TLS/RTP/SAVPF 100\r\n");
			sb.append("c=IN IP4 0.0.0.0\r\n");
			sb.append("a=mid:video\r\n");
			sb.append("a=").append(video).append("\r\n");
			sb.append("a=rtpmap:100 VP8/90000\r\n");
		}
		return sb.toString();
	}
}
