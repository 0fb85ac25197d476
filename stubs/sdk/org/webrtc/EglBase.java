// Stand-in for the WebRTC Android library class org.webrtc.EglBase: the shared GL context renderers are set up with (nothing to share here).
package org.webrtc;

public class EglBase {
	public interface Context {
	}

	private final Context context = new Context() {
	};

	private EglBase() {
	}

	public static EglBase create() {
		return new EglBase();
	}

	public Context getEglBaseContext() {
		return context;
	}

	public void release() {
	}
}
