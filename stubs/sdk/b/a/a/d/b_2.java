// Stand-in for the room client library's media configuration (obfuscated name b.a.a.d.b_2): renderer type, audio
// codec and bandwidth, video codec and bandwidth, camera format and which camera.
package b.a.a.d;

public class b_2 {
	/** Renderer type. */
	public enum c_2 {
		NATIVE, OPENGLES
	}

	/** Audio codec. */
	public enum a_2 {
		OPUS, ISAC
	}

	/** Video codec. */
	public enum d_2 {
		VP8, VP9, H264
	}

	/** Camera position. */
	public enum b_3 {
		ANY, BACK, FRONT
	}

	/** Camera format: width, height, image format, frame rate. */
	public static class e {
		final int width;
		final int height;
		final int imageFormat;
		final double frameRate;

		public e(int width, int height, int imageFormat, double frameRate) {
			this.width = width;
			this.height = height;
			this.imageFormat = imageFormat;
			this.frameRate = frameRate;
		}
	}

	final c_2 rendererType;
	final a_2 audioCodec;
	final int audioBandwidth;
	final d_2 videoCodec;
	final int videoBandwidth;
	final e cameraFormat;
	final b_3 cameraPosition;

	public b_2(c_2 rendererType, a_2 audioCodec, int audioBandwidth, d_2 videoCodec, int videoBandwidth,
			e cameraFormat, b_3 cameraPosition) {
		this.rendererType = rendererType;
		this.audioCodec = audioCodec;
		this.audioBandwidth = audioBandwidth;
		this.videoCodec = videoCodec;
		this.videoBandwidth = videoBandwidth;
		this.cameraFormat = cameraFormat;
		this.cameraPosition = cameraPosition;
	}
}
