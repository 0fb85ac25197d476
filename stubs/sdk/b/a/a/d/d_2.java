// Stand-in for the room client library's WebRTC peer (obfuscated name b.a.a.d.d_2): the local media and one
// org.webrtc PeerConnection per endpoint, built on the org.webrtc stand-ins (no media engine). a() sets up the local
// stream (audio + camera video, previewed in the given renderer) and then reports f(); a(id, includeLocal) makes an
// offer for an endpoint and reports it through b(sdp, peer); a(answer, id) and a(candidate, id) hand the room's answer
// and candidates to that connection, whose candidates, ICE state and remote stream are reported through the
// observer c_2. b(id) / b() close one / all connections, c() stops the local media; d()/a(bool) and e()/b(bool) read
// and switch the local video and audio, a(camera) picks the camera, f() is the local stream, a(renderer, stream)
// shows a remote stream.
package b.a.a.d;

import android.content.Context;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.AudioTrack;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

public class d_2 {
	/** What the peer reports. */
	public interface c_2 {
		/** The local media is set up. */
		void f();

		/** A local answer was made. */
		void a(SessionDescription sdp, b.a.a.d.c_2 peer);

		/** A local offer was made. */
		void b(SessionDescription sdp, b.a.a.d.c_2 peer);

		void a(IceCandidate candidate, b.a.a.d.c_2 peer);

		void a(PeerConnection.IceConnectionState state, b.a.a.d.c_2 peer);

		/** A remote stream arrived. */
		void a(MediaStream stream, b.a.a.d.c_2 peer);

		/** A remote stream went away. */
		void b(MediaStream stream, b.a.a.d.c_2 peer);

		/** A connection failed. */
		void b(String error);

		void a(DataChannel dataChannel, b.a.a.d.c_2 peer);

		void a(long bufferedAmount, b.a.a.d.c_2 peer, DataChannel dataChannel);

		void a(b.a.a.d.c_2 peer, DataChannel dataChannel);

		void a(DataChannel.Buffer buffer, b.a.a.d.c_2 peer, DataChannel dataChannel);
	}

	private final b_2 config;
	private final Context context;
	private final SurfaceViewRenderer localView;
	private final c_2 observer;
	private final Map<String, b.a.a.d.c_2> peers = new ConcurrentHashMap<String, b.a.a.d.c_2>();
	private final ExecutorService thread = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "webrtc-peer");
			t.setDaemon(true);
			return t;
		}
	});
	private PeerConnectionFactory factory;
	private volatile MediaStream localStream;
	private volatile AudioTrack audioTrack;
	private volatile VideoTrack videoTrack;
	private VideoSource videoSource;
	private VideoCapturer capturer;
	private b_2.b_3 cameraPosition;

	public d_2(b_2 config, Context context, SurfaceViewRenderer localView, c_2 observer) {
		this.config = config;
		this.context = context;
		this.localView = localView;
		this.observer = observer;
		this.cameraPosition = config.cameraPosition;
	}

	private void run(Runnable task) {
		try {
			thread.execute(task);
		} catch (RejectedExecutionException e) {
			// closed
		}
	}

	/** Sets up the local media, then reports f(). */
	public void a() {
		run(new Runnable() {
			@Override
			public void run() {
				PeerConnectionFactory.initializeAndroidGlobals(context, true, true, true);
				factory = new PeerConnectionFactory();
				MediaStream stream = factory.createLocalMediaStream("ARDAMS");
				audioTrack = factory.createAudioTrack("ARDAMSa0", factory.createAudioSource(new MediaConstraints()));
				stream.addTrack(audioTrack);
				capturer = VideoCapturer.create(cameraName(cameraPosition));
				videoSource = factory.createVideoSource(capturer, new MediaConstraints());
				videoTrack = factory.createVideoTrack("ARDAMSv0", videoSource);
				if (localView != null) {
					videoTrack.addRenderer(new VideoRenderer(localView));
				}
				stream.addTrack(videoTrack);
				localStream = stream;
				observer.f();
			}
		});
	}

	private static String cameraName(b_2.b_3 position) {
		return position == b_2.b_3.BACK ? "Camera 0, Facing back, Orientation 90"
				: "Camera 1, Facing front, Orientation 270";
	}

	/** Makes an offer for the endpoint: sending the local media, or (without it) receiving the endpoint's. */
	public void a(final String connectionId, final boolean includeLocalMedia) {
		run(new Runnable() {
			@Override
			public void run() {
				if (factory == null) {
					observer.b("not initialized");
					return;
				}
				final b.a.a.d.c_2 peer = new b.a.a.d.c_2(connectionId);
				final PeerConnection pc = factory.createPeerConnection(new ArrayList<PeerConnection.IceServer>(),
						new MediaConstraints(), new ConnectionObserver(peer));
				peer.peerConnection = pc;
				b.a.a.d.c_2 old = peers.put(connectionId, peer);
				if (old != null && old.peerConnection != null) {
					old.peerConnection.dispose();
				}
				if (includeLocalMedia && localStream != null) {
					pc.addStream(localStream);
				}
				MediaConstraints constraints = new MediaConstraints();
				constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio",
						String.valueOf(!includeLocalMedia)));
				constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo",
						String.valueOf(!includeLocalMedia)));
				pc.createOffer(new SdpStep() {
					@Override
					public void onCreateSuccess(final SessionDescription offer) {
						pc.setLocalDescription(new SdpStep() {
							@Override
							public void onSetSuccess() {
								observer.b(offer, peer);
							}
						}, offer);
					}
				}, constraints);
			}
		});
	}

	/** Hands the remote answer to the endpoint's connection. */
	public void a(final SessionDescription answer, final String connectionId) {
		run(new Runnable() {
			@Override
			public void run() {
				b.a.a.d.c_2 peer = peers.get(connectionId);
				if (peer == null) {
					observer.b("no connection " + connectionId);
					return;
				}
				peer.peerConnection.setRemoteDescription(new SdpStep(), answer);
			}
		});
	}

	/** Hands a remote ICE candidate to the endpoint's connection. */
	public void a(final IceCandidate candidate, final String connectionId) {
		run(new Runnable() {
			@Override
			public void run() {
				b.a.a.d.c_2 peer = peers.get(connectionId);
				if (peer != null) {
					peer.peerConnection.addIceCandidate(candidate);
				}
			}
		});
	}

	/** Closes the endpoint's connection. */
	public void b(final String connectionId) {
		run(new Runnable() {
			@Override
			public void run() {
				b.a.a.d.c_2 peer = peers.remove(connectionId);
				if (peer != null) {
					peer.peerConnection.dispose();
				}
			}
		});
	}

	/** Closes every connection. */
	public void b() {
		run(new Runnable() {
			@Override
			public void run() {
				for (b.a.a.d.c_2 peer : peers.values()) {
					peer.peerConnection.dispose();
				}
				peers.clear();
			}
		});
	}

	/** Stops the local media. */
	public void c() {
		run(new Runnable() {
			@Override
			public void run() {
				MediaStream stream = localStream;
				if (stream != null) {
					stream.dispose();
				}
				if (videoSource != null) {
					videoSource.stop();
				}
				if (capturer != null) {
					capturer.dispose();
				}
			}
		});
	}

	/** Whether the local video is on. */
	public boolean d() {
		VideoTrack track = videoTrack;
		return track != null && track.enabled();
	}

	/** Turns the local video on or off. */
	public void a(boolean enable) {
		VideoTrack track = videoTrack;
		if (track != null) {
			track.setEnabled(enable);
		}
	}

	/** Whether the local audio is on. */
	public boolean e() {
		AudioTrack track = audioTrack;
		return track != null && track.enabled();
	}

	/** Turns the local audio on or off. */
	public void b(boolean enable) {
		AudioTrack track = audioTrack;
		if (track != null) {
			track.setEnabled(enable);
		}
	}

	/** Picks the camera. */
	public void a(b_2.b_3 position) {
		cameraPosition = position;
	}

	/** The local stream (null until set up). */
	public MediaStream f() {
		return localStream;
	}

	/** Shows the stream's video in the renderer. */
	public void a(SurfaceViewRenderer renderer, MediaStream stream) {
		if (renderer != null && stream != null && !stream.videoTracks.isEmpty()) {
			stream.videoTracks.get(0).addRenderer(new VideoRenderer(renderer));
		}
	}

	private static class SdpStep implements SdpObserver {
		@Override
		public void onCreateSuccess(SessionDescription sdp) {
		}

		@Override
		public void onSetSuccess() {
		}

		@Override
		public void onCreateFailure(String error) {
		}

		@Override
		public void onSetFailure(String error) {
		}
	}

	private class ConnectionObserver implements PeerConnection.Observer {
		private final b.a.a.d.c_2 peer;

		ConnectionObserver(b.a.a.d.c_2 peer) {
			this.peer = peer;
		}

		@Override
		public void onSignalingChange(PeerConnection.SignalingState newState) {
		}

		@Override
		public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
			observer.a(newState, peer);
		}

		@Override
		public void onIceConnectionReceivingChange(boolean receiving) {
		}

		@Override
		public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
		}

		@Override
		public void onIceCandidate(IceCandidate candidate) {
			observer.a(candidate, peer);
		}

		@Override
		public void onAddStream(MediaStream stream) {
			peer.remoteStream = stream;
			observer.a(stream, peer);
		}

		@Override
		public void onRemoveStream(MediaStream stream) {
			observer.b(stream, peer);
		}

		@Override
		public void onDataChannel(DataChannel dataChannel) {
			observer.a(dataChannel, peer);
		}

		@Override
		public void onRenegotiationNeeded() {
		}
	}
}
