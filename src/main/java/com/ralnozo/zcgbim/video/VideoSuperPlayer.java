/*
 * Plays a video path or URL into a TextureView with MediaPlayer, looping it and reporting
 * completion and errors to a VideoPlayCallback. playVideo stores the URL and creates a new player.
 * The output Surface only exists once onSurfaceTextureAvailable runs, which prepares the stored
 * URL again. Preparation is asynchronous, and preparedListener seeks to the saved position and
 * starts playback. When the texture is destroyed, the player and Surface are released;
 * resumeOnSurface records whether a player existed, so that a new texture recreates it.
 */
package com.ralnozo.zcgbim.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;

import com.ralnozo.zcgbim.R;

public class VideoSuperPlayer extends RelativeLayout implements
		android.view.TextureView.SurfaceTextureListener {

	private Context context;
	private TextureView textureView;
	private MediaPlayer mediaPlayer;
	private String videoUrl;
	private VideoPlayCallback playCallback;

	public TextureView getSuperVideoView() {
		return textureView;
	}

	public void setVideoPlayCallback(VideoPlayCallback playCallback) {
		this.playCallback = playCallback;
	}

	public void releasePlayer() {
		// Stops only a playing player, then releases it; the field is cleared even if release
		// throws, and nothing happens with no player.
		try {
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.release();
				mediaPlayer = null;
			}
		} catch (Exception e) {
			mediaPlayer = null;
			e.printStackTrace();
		}
	}

	private Surface surface = null;
	private int startPosition;
	private boolean resumeOnSurface;

	public VideoSuperPlayer(Context context) {
		super(context);
		initView(context);
	}

	public VideoSuperPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public VideoSuperPlayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	@SuppressLint("ClickableViewAccessibility")
	private void initView(Context context) {
		this.context = context;
		inflate(context, R.layout.super_video_view, this);
		textureView = (TextureView) findViewById(R.id.video_view);
		textureView.setScaleX(1.00001f);
		textureView.setSurfaceTextureListener(this);
		// Returning true consumes every touch on this view.
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	public void playVideo(String videoUrl, int position, boolean isAutoPlay) {
		this.videoUrl = videoUrl;
		textureView.setVisibility(View.VISIBLE);
		if (TextUtils.isEmpty(videoUrl)) {
			Log.e("TAG", "videoUrl should not be null");
		} else {
			// Releases any previous player before creating a new one for the new URL.
			releasePlayer();
			mediaPlayer = new MediaPlayer();
			startPosition = position; // 设置播放位置
			// Both branches are identical, so isAutoPlay does not change behaviour.
			if (isAutoPlay) {
				prepare(videoUrl);  //开始播放
			} else {
				prepare(videoUrl); // 准备播放 videoPath为视频文件路径
			}
		}
	}


	/**
	 * prepare
	 *
	 * @param videoPath
	 *            视频文件路径或网络url
	 */
	private void prepare(String videoPath) {
		try {
			if (mediaPlayer != null && !TextUtils.isEmpty(videoPath)) {
				mediaPlayer.reset();
				mediaPlayer.setOnCompletionListener(mOnCompletionListener);
				// This replaces the listener set on the line above; it still runs that listener,
				// then prepares the same URL again, so the video loops.
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mOnCompletionListener.onCompletion(mp);
						prepare(videoUrl);
					}
				});
				mediaPlayer.setOnPreparedListener(preparedListener);
				mediaPlayer.setOnErrorListener(mErrorListener);
				// The surface may still be null here; onSurfaceTextureAvailable resets the player
				// and prepares again with the real surface.
				mediaPlayer.setSurface(surface);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setDataSource(videoPath);
				mediaPlayer.prepareAsync();
			}
		} catch (Throwable e) {
			e.printStackTrace();
			// Setup failures go to the same error path as player errors, using
			// MEDIA_ERROR_UNKNOWN.
			mErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mediaplayer) {
			try {
				// Position 0 skips the seek; clearing it afterwards makes each loop restart from
				// the beginning.
				seekTo(startPosition);
				startPosition = 0;
				mediaPlayer.start();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	};

	private void seekTo(int position) {
		if (position > 0) {
			mediaPlayer.seekTo(position);
		}
		requestLayout();
		invalidate();
	}

	/**
	 * startPlayback
	 */
	private void startPlayback() {
		mediaPlayer.start();
		requestLayout();
		invalidate();
	}

	public interface VideoPlayCallback {
		void onPlayCompleted();

		void onPlayError();
	}

	/**
	 * mOnCompletionListener
	 */
	private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			playCallback.onPlayCompleted();
			Log.e("mOnCompletionListener", "video OnCompletion");
		}
	};

	/**
	 * mErrorListener
	 */
	private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			try {
				// The message is logged only while attached to a window; the callback runs in
				// either case.
				if (getWindowToken() != null) {
					Log.e("mErrorListener", getContext().getResources()
							.getString(R.string.recomm_prefecture_video_erro));
				}
				playCallback.onPlayError();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			// Returning true marks the error as handled, so MediaPlayer does not call the
			// completion listener afterwards.
			return true;
		}
	};

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
		surface = new Surface(surfaceTexture);
		// Recreates a player only when one existed as the previous texture was destroyed.
		if (resumeOnSurface && mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		}
		resumeOnSurface = false;
		prepare(videoUrl);
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		boolean hadPlayer = mediaPlayer != null;
		releasePlayer();
		// Remembers that a player existed so that a later surface can recreate it.
		resumeOnSurface = hadPlayer;
		if (surface != null) {
			surface.release();
			surface = null;
		}
		// Returning true lets TextureView release the SurfaceTexture.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

	}

}
