/*
 * Combines a state label, the recorder button and a delete image into one inflated layout. The
 * layout switches between record, play and pause modes. Each mode swaps the button's background,
 * its click and touch listeners, and the delete image's visibility. A finished recording is
 * forwarded to the outer DingRecorderListener, and only then does the layout enter play mode.
 * Delete clears filePath and reports a duration of -1 followed by onPause to that listener.
 */
package com.ralnozo.zcgbim.schedule.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;

public class DingRecorderRelativeLayout extends RelativeLayout {
	private Context context;
	private TextView stateText;
	private DingRecorderButton recordButton;
	private ImageView deleteImage;
	private DingRecorderListener listener;
	String filePath;
	/**
	 * These final fields are initialised with constants, which lets setState use them as case
	 * labels; any other value is stored without changing the views.
	 */
	public final int statePlay = 1;
	public final int statePause = 2;
	public final int stateRecord = 3;
	private int state = stateRecord;

	public DingRecorderRelativeLayout(Context paramContext) {
		super(paramContext);
		this.context = paramContext;
		initViews();
	}

	public DingRecorderRelativeLayout(Context paramContext, AttributeSet paramAttributeSet) {
		super(paramContext, paramAttributeSet);
		this.context = paramContext;
		initViews();
	}

	@SuppressLint("ClickableViewAccessibility")
	public synchronized void setState(int paramInt) {
		try {
			state = paramInt;
			switch (state) {
			case statePlay:
				stateText.setText("");
				recordButton.setBackgroundResource(R.drawable.ding_voice_play_image);
				recordButton.setOnClickListener(playClickListener);
				deleteImage.setVisibility(View.VISIBLE);
				// In play and pause modes the button reacts to clicks, so the touch listener is
				// removed.
				recordButton.setOnTouchListener(null);
				break;
			case statePause:
				stateText.setText("");
				recordButton.setBackgroundResource(R.drawable.ding_voice_pause_image);
				recordButton.setOnClickListener(pauseClickListener);
				deleteImage.setVisibility(View.VISIBLE);
				recordButton.setOnTouchListener(null);
				break;
			case stateRecord:
				stateText.setText("按住录音");
				recordButton.setBackgroundResource(R.drawable.ding_voice_record_image);
				recordButton.setOnClickListener(null);
				deleteImage.setVisibility(View.GONE);
				// Returning false lets every touch fall through to
				// DingRecorderButton.onTouchEvent, which drives recording.
				recordButton.setOnTouchListener(new OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return false;
					}
				});
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private OnClickListener pauseClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (listener != null) {
				listener.onPause();
			}
		}
	};
	private OnClickListener playClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if (listener != null) {
					listener.onPlay();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private void initViews() {
		// The layout must be inflated before the lookups below, and the button id must resolve to
		// a DingRecorderButton or the cast fails. setState runs last because it needs all three
		// views.
		LayoutInflater.from(context).inflate(R.layout.ding_voice_play_relative, this, true);
		stateText = (TextView) findViewById(R.id.ding_record_state_textview);
		recordButton = (DingRecorderButton) findViewById(R.id.ding_voice_play_image);
		recordButton.setDingFinishRecorderListener(new DingRecorderButton.RecordFinishListener() {
			@Override
			public void onRecordStart() {
				// Each new recording puts the layout back into record mode.
				DingRecorderRelativeLayout.this.setState(stateRecord);
			}

			@Override
			public void onRecordFinished(float paramFloat, String paramString) {
				// Play mode is entered only when an outer listener is registered; without one the
				// result is dropped.
				if (listener != null) {
					listener.onRecordFinished(paramFloat, paramString);
					DingRecorderRelativeLayout.this
					.setState(DingRecorderRelativeLayout.this.statePlay);
				}
			}
		});
		deleteImage = (ImageView) findViewById(R.id.ding_voice_delete_image);
		deleteImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The layout's own mode is not changed here, and the listener receives -1 followed
				// by onPause.
				filePath = "";
				if (listener != null) {
					listener.onDurationChanged(-1.0F);
					listener.onPause();
				}
			}
		});
		setState(stateRecord);
	}

	public void setDingRecorderListener(
			DingRecorderListener paramRecorderListener) {
		this.listener = paramRecorderListener;
	}

	public static abstract interface DingRecorderListener {
		public abstract void onPause();

		public abstract void onPlay();

		public abstract void onDurationChanged(float paramFloat);

		public abstract void onRecordFinished(float paramFloat,
				String paramString);
	}

}
