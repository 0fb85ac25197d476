// Stand-in for the WebRTC Android library class org.webrtc.PeerConnectionFactory: makes peer connections, sources,
// tracks and local streams. Like the library, it runs the peer connections' callbacks on its own signalling thread.
// No media engine is here: see PeerConnection for what a connection does.
package org.webrtc;

import android.content.Context;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

public class PeerConnectionFactory {
	private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "webrtc-signaling");
			thread.setDaemon(true);
			return thread;
		}
	});

	public static boolean initializeAndroidGlobals(Context context, boolean initializeAudio, boolean initializeVideo,
			boolean videoHwAcceleration) {
		return true;
	}

	public PeerConnectionFactory() {
	}

	void post(Runnable task) {
		try {
			signalingThread.execute(task);
		} catch (RejectedExecutionException e) {
			// disposed: the connection is gone
		}
	}

	public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, MediaConstraints constraints,
			PeerConnection.Observer observer) {
		return new PeerConnection(this, observer);
	}

	public AudioSource createAudioSource(MediaConstraints constraints) {
		return new AudioSource();
	}

	public AudioTrack createAudioTrack(String id, AudioSource source) {
		return new AudioTrack(id);
	}

	public VideoSource createVideoSource(VideoCapturer capturer, MediaConstraints constraints) {
		return new VideoSource(capturer);
	}

	public VideoTrack createVideoTrack(String id, VideoSource source) {
		return new VideoTrack(id);
	}

	public MediaStream createLocalMediaStream(String label) {
		return new MediaStream(label);
	}

	public void dispose() {
		signalingThread.shutdown();
	}
}
