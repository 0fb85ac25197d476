// Stand-in for the WebRTC Android library class org.webrtc.SurfaceViewRenderer: a SurfaceView that a video track renders into. A plain view here (no frames arrive).
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoRenderer.Callbacks {
	private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;

	public SurfaceViewRenderer(Context context) {
		super(context);
	}

	public SurfaceViewRenderer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
	}

	public void release() {
	}

	public void setScalingType(RendererCommon.ScalingType scalingType) {
		this.scalingType = scalingType;
		requestLayout();
	}
}
