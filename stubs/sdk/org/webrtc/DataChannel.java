// Stand-in for the WebRTC Android library class org.webrtc.DataChannel (the app opens none; a type for callbacks).
package org.webrtc;

public class DataChannel {
	/** A message of a data channel. */
	public static class Buffer {
		private Buffer() {
		}
	}

	private DataChannel() {
	}
}
