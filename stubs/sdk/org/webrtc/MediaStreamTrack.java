// Stand-in for the WebRTC Android library class org.webrtc.MediaStreamTrack: a track of a media stream (id, enabled). No media is captured or played here.
package org.webrtc;

public class MediaStreamTrack {
	private boolean enabled = true;
	boolean disposed;

	MediaStreamTrack(String id) {
	}

	public boolean enabled() {
		return enabled;
	}

	public boolean setEnabled(boolean enable) {
		enabled = enable;
		return true;
	}

	public void dispose() {
		disposed = true;
	}
}
