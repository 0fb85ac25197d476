// Stand-in for the WebRTC Android library class org.webrtc.VideoCapturer: a camera by name (a device that isn't here; create() still gives one so the call screens go on).
package org.webrtc;

public class VideoCapturer {
	final String deviceName;
	boolean disposed;

	private VideoCapturer(String deviceName) {
		this.deviceName = deviceName;
	}

	public static VideoCapturer create(String deviceName) {
		return new VideoCapturer(deviceName);
	}

	public void dispose() {
		disposed = true;
	}
}
