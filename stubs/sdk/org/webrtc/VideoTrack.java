// Stand-in for the WebRTC Android library class org.webrtc.VideoTrack: a video track and the renderers attached to it (no frames here).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack extends MediaStreamTrack {
	final List<VideoRenderer> renderers = new ArrayList<VideoRenderer>();

	VideoTrack(String id) {
		super(id);
	}

	public void addRenderer(VideoRenderer renderer) {
		if (renderer != null && !renderers.contains(renderer)) {
			renderers.add(renderer);
		}
	}
}
