// Stand-in for the WebRTC Android library class org.webrtc.AudioTrack: an audio track (no sound here).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
	AudioTrack(String id) {
		super(id);
	}
}
