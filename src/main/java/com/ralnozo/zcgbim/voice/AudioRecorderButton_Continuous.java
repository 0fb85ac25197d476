/*
 * Toggle button for hands-free recording with ContinuousRecorder; each click turns continuous mode
 * on or off. When a take starts, the recorder's start callback posts to startHandler, which
 * launches a timer thread that counts duration and posts label updates to timeHandler. At 60
 * seconds the timer posts to stopHandler, whose finishRecording hands the take to the listener, or
 * discards it if under one second, and starts the next take while the mode stays on.
 * stopContinuous keeps the last take; cancelContinuous, which also runs when the view is hidden,
 * discards it.
 */
package com.ralnozo.zcgbim.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.customserver.CustomServiceListDetail;

import java.text.DecimalFormat;

public class AudioRecorderButton_Continuous extends Button {
	private Boolean enabled = false;

	private ContinuousAudioFinishListener finishListener;
	private ContinuousRecorder recorder;

	public boolean recording = false;
	private float duration;
	private boolean continuing;
	/**
	 * Identifies the current timer thread; a running loop exits once this points at a newer
	 * thread.
	 */
	private volatile Thread timerThread;

	public interface ContinuousAudioFinishListener {
		void onStart();
		void onFinish(float time, String filePath);
	}

	public AudioRecorderButton_Continuous(Context context){
		this(context, null);
	}

	public void setAudioFinishRecorderListener(ContinuousAudioFinishListener finishListener){
		this.finishListener = finishListener;
	}

	public AudioRecorderButton_Continuous(Context context, AttributeSet attrs){
		super(context, attrs);
		recorder = ContinuousRecorder.getInstance();
		recorder.setListener(new ContinuousRecorder.ContinuousStartListener() {
			@Override
			public void onStart() {
				recording = true;
				startHandler.sendEmptyMessage(272);
			}
		});

		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				enabled = !enabled;
				if(enabled){
					AudioRecorderButton_Continuous.this.setKeepScreenOn(true);
					// recorder.startRecording calls the start callback before it returns, so the
					// check below already sees the result.
					startRecording();
					if(!recording){ // the recorder failed to start: stay off
						enabled = false;
						continuing = false;
						AudioRecorderButton_Continuous.this.setKeepScreenOn(false);
						return;
					}
					setTextColor(getResources().getColor(R.color.voice_gray));
					setText("关闭连续说话");
					if(finishListener != null) finishListener.onStart();
					try {
						((CustomServiceListDetail)context).stopVoicePlayback();
					}catch (Exception e){
						e.printStackTrace();
					}
				}else{
					stopContinuous();
				}
			}
		});
	}

	public void stopContinuous() {
		try {
			this.setKeepScreenOn(false);
			// A take under one second is deleted without calling the listener. A longer one goes
			// to the listener only when one is set.
			if (duration < 1.0F) {
				recorder.discardRecording();
			} else if (finishListener != null) {
				String path = recorder.getOutputPath();
				recorder.releaseRecorder();
				finishListener.onFinish(duration, path);
			}
			setTextColor(getResources().getColor(R.color.voice_gray));
			setText("开启连续说话");
			// These fields are cleared before the closing releaseRecorder call, so they reset even
			// if that call throws; the empty catch swallows the exception.
			duration = 0;
			enabled = false;
			continuing = false;
			recording = false;
			recorder.releaseRecorder();
		} catch (Exception e) {
		}
	}

	private void resetState(){
		duration = 0;
		continuing = false;
		if(enabled) startRecording();
	}

	private void finishRecording(){
		if(!continuing) resetState();
		if(duration < 1.0F){
			recorder.discardRecording();
		}else{
			String path = recorder.getOutputPath();
			recorder.releaseRecorder();
			if(finishListener != null) finishListener.onFinish(duration, path);
		}
		resetState();
	}

	private void startRecording(){
		continuing = true;
		recorder.startRecording();
	}

	// Counts the duration in 0.1s steps and ends the current segment after 60 seconds
	private Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {
			// Example: about 600 ticks of 0.1 s reach the 60-second limit. The check on
			// timerThread retires an older loop once a new take starts another thread.
			while(recording && Thread.currentThread() == timerThread){
				try {
					Thread.sleep(100);
					duration += 0.1F;
					timeHandler.sendEmptyMessage(1);
					if(duration >= 60){
						recording = false;
						stopHandler.sendEmptyMessage(1);
					}
				}catch (InterruptedException e){
					e.printStackTrace();
				}
			}
		}
	};

	private Handler startHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 272: {
					recording = true;
					duration = 0.0F;
					// Assigning the volatile field before start makes any earlier timer loop fail
					// its identity check and stop.
					timerThread = new Thread(timerRunnable);
					timerThread.start();
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	private Handler timeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					// Skips updates once the mode is off, so a late tick does not overwrite the
					// idle label.
					if(enabled){
						DecimalFormat df = new DecimalFormat("0.0");
						String durationS = df.format(duration);
						String display = "关闭连续说话("+durationS+")";
						SpannableStringBuilder style=new SpannableStringBuilder(display);
						// Index 6 is where the parenthesised time begins, after the six-character
						// label. For example, 12.34 s formats as 12.3, and only that part turns
						// red.
						style.setSpan(new ForegroundColorSpan(AudioRecorderButton_Continuous.this.getResources().getColor(R.color.red)),6,display.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						setText(style);
					}
					break;
			}
			super.handleMessage(msg);
		}
	};

	private Handler stopHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					finishRecording();
					break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if(visibility == View.GONE) {
			cancelContinuous();
		}
	}

	public void cancelContinuous() {
		try {
			this.setKeepScreenOn(false);
			recorder.discardRecording();
			setTextColor(getResources().getColor(R.color.voice_gray));
			setText("开启连续说话");
			duration = 0;
			enabled = false;
			continuing = false;
			recording = false;
			recorder.releaseRecorder();
		} catch (Exception e) {
		}
	}
}
