// Stand-in for the WebRTC Android library class org.webrtc.VideoRendererGui: renders tracks into areas (percent of
// the view) of a GLSurfaceView. Nothing is drawn here; setView reports the view ready on the main looper.
package org.webrtc;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

public class VideoRendererGui {
	private static class Area implements VideoRenderer.Callbacks {
	}

	public static void setView(GLSurfaceView view, Runnable onReady) {
		if (onReady != null) {
			new Handler(Looper.getMainLooper()).post(onReady);
		}
	}

	public static VideoRenderer.Callbacks create(int x, int y, int width, int height,
			RendererCommon.ScalingType scalingType, boolean mirror) {
		return new Area();
	}

	public static VideoRenderer createGui(int x, int y, int width, int height, RendererCommon.ScalingType scalingType,
			boolean mirror) {
		return new VideoRenderer(create(x, y, width, height, scalingType, mirror));
	}
}
