// Stand-in for the WebRTC Android library class org.webrtc.VideoSource: a camera source; stop() ends it.
package org.webrtc;

public class VideoSource {
	final VideoCapturer capturer;
	boolean stopped;

	VideoSource(VideoCapturer capturer) {
		this.capturer = capturer;
	}

	public void stop() {
		stopped = true;
	}

	public void dispose() {
		stopped = true;
	}
}
