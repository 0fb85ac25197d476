// Stand-in for the WebRTC Android library class org.webrtc.RendererCommon: renderer settings and events.
package org.webrtc;

public class RendererCommon {
	public enum ScalingType {
		SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED
	}

	public interface RendererEvents {
	}
}
