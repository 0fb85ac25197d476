// Stand-in for the WebRTC Android library class org.webrtc.AudioSource: a microphone source (a device that isn't here).
package org.webrtc;

public class AudioSource {
	AudioSource() {
	}
}
