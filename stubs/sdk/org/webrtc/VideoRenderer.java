// Stand-in for the WebRTC Android library class org.webrtc.VideoRenderer: hands a track's frames to its callbacks (a view); there are no frames here.
package org.webrtc;

public class VideoRenderer {
	public interface Callbacks {
	}

	final Callbacks callbacks;

	public VideoRenderer(Callbacks callbacks) {
		this.callbacks = callbacks;
	}

	public void dispose() {
	}
}
