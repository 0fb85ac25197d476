/*
 * Implements a press-and-hold voice recording button. A long click starts the shared
 * AudioRecorder. Its start callback posts a message to the handler, which shows the indicator
 * dialog and starts a timer thread. That thread adds 0.1 s to recordSeconds every 100 ms and posts
 * volume refreshes. Touch events move the button between holding and cancel states. Release then
 * reports, discards or rejects the recording. The flags recording, longPressed, state and
 * recordSeconds are shared by the touch thread, the handler and the timer thread, and reset clears
 * them after every gesture.
 */
package com.ralnozo.zcgbim.schedule.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.ralnozo.zcgbim.voice.AudioRecorder;
import com.ralnozo.zcgbim.voice.RecorderDialog;

public class DingRecorderButton extends Button {

	/**
	 * Holds 1 (normal), STATE_HOLDNG or STATE_CANCEL; it drives which hint the dialog shows and
	 * which outcome handleRelease picks.
	 */
	private int state = 1;// 初始为普通状态
	/**
	 * The timer thread loops only while this is true, so reset setting it false is what ends that
	 * thread.
	 */
	public boolean recording = false;// 是否正在录音
	private AudioRecorder voiceRecorder;// 录音对象
	private Context context;
	private RecorderDialog indicator;// 指示器对话框
	private RecordFinishListener finishListener;// 录音完成监听事件
	/**
	 * Set only by the long-click listener; ACTION_UP uses it to choose between finishing a
	 * recording and plain click handling.
	 */
	private boolean longPressed;// 是否是长按

	public DingRecorderButton(Context context) {
		this(context, null);
	}

	public DingRecorderButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		indicator = new RecorderDialog(context);
		voiceRecorder = AudioRecorder.getInstance();
		// The start callback only flips the flag and posts a message, so the dialog and the timer
		// thread are started from the handler.
		voiceRecorder.setListener(new AudioRecorder.RecordStartListener() {
			@Override
			public void onStart() {
				recording = true;
				handler.sendEmptyMessage(STATE_RECORD_VOICE);
			}
		});
		this.context = context;
		setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				longPressed = true;
				voiceRecorder.startRecording();// 开始录音
				if (finishListener != null) {
					finishListener.onRecordStart();
				}
				// Returning false tells the framework the long click was not consumed.
				return false;
			}
		});

	}

	public void setDingFinishRecorderListener(
			RecordFinishListener finishRecorderListener) {
		this.finishListener = finishRecorderListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int x = (int) event.getX();
		int y = (int) event.getY();
		// Every branch ends by passing the event to Button so pressed state and long-click
		// detection keep working.
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			setState(STATE_HOLDNG);
			break;
		case MotionEvent.ACTION_MOVE:
			if (recording) {
				// Dragging out of the padded bounds arms cancel, and dragging back re-arms
				// holding; this happens only once recording has actually started.
				if (isOutside(x, y)) {
					setState(STATE_CANCEL);
				} else
					setState(STATE_HOLDNG);
			}
			break;
		case MotionEvent.ACTION_UP:
			// 长按
			if (longPressed) {
				handleRelease();
			} else {
				reset();
				// A short tap clears any state left from ACTION_DOWN, then lets Button treat it as
				// a normal click.
				return super.onTouchEvent(event);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture is forced into cancel state first, so a recording of at least 1
			// s is discarded rather than delivered.
			setState(STATE_CANCEL);
			handleRelease();
			break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 手指放开时,处理dialog
	 */
	public void handleRelease() {
		try {
			if (!longPressed) {// 不是长按状态
				reset();
			} else {
				// Either the recorder never reported a start or the timer counted under 1 s. For
				// example, a release at 0.6 s gets the too-short hint and the file discarded.
				if (!recording
						|| recordSeconds < 1.0f)// 录音时间<1s,显示录音时间短指示图片
				{
					// The too-short hint stays visible until the delayed STATE_STOP_VIEW message
					// dismisses the dialog one second later.
					indicator.showTooShortHint();
					voiceRecorder.discardRecording();
					// 延迟1秒销毁
					handler.sendEmptyMessageDelayed(STATE_STOP_VIEW, 1000);
				} else {
					if (state == STATE_HOLDNG) {// 正常完成录音状态
						if (finishListener != null)
							finishListener.onRecordFinished(
									recordSeconds,
									voiceRecorder.getOutputPath());
						indicator.dismiss();
						// The recorder is released instead of discarded, because its output path
						// has just been handed to the listener.
						voiceRecorder.releaseRecorder();
					} else if (state == STATE_CANCEL) {// 取消录音
						indicator.dismiss();
						voiceRecorder.discardRecording();
					}
				}
				// Runs after every long-press outcome. Stopping the timer here also keeps
				// recordSeconds from growing past the value already reported.
				reset();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 恢复dialog初始显示状态
	 */
	public void reset() {
		recording = false;
		recordSeconds = 0.0F;
		longPressed = false;
		// Value 1 matches neither switch case in setState, so this only records the normal state
		// without changing the hint.
		setState(1);
	}

	private static final int STATE_CANCEL = 3;
	private static final int STATE_HOLDNG = 2;
	/**
	 * Handler message codes, kept distinct from the 1–3 view state values.
	 */
	private static final int STATE_RECORD_VOICE = 0x110;
	private static final int STATE_UPDATE_VIEW = 0x111;
	private static final int STATE_STOP_VIEW = 0x112;

	/**
	 * 录音计时线程
	 */
	private volatile float recordSeconds;
	/**
	 * Approximates elapsed seconds by ticks. After about ten 100 ms sleeps recordSeconds reaches
	 * the 1.0 threshold that handleRelease checks.
	 */
	private Runnable recordTimer = new Runnable() {
		public void run() {
			while (recording) {
				try {
					Thread.sleep(100L);
					recordSeconds = recordSeconds + 0.1f;
					// Each tick asks the handler to refresh the volume indicator, so the dialog is
					// touched only from the handler's thread.
					handler.sendEmptyMessage(STATE_UPDATE_VIEW);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message paramAnonymousMessage) {
			switch (paramAnonymousMessage.what) {
			case STATE_RECORD_VOICE:
				indicator.show();
				recording = true;
				recordSeconds = 0;
				// A new timer thread is started for each recording start, and it runs until reset
				// clears recording.
				new Thread(recordTimer).start();
				break;
			case STATE_UPDATE_VIEW:
				indicator.setVolumeLevel(voiceRecorder
						.getVolumeLevel(7));
				break;
			case STATE_STOP_VIEW:
				indicator.dismiss();
				break;
			default:
				break;
			}
			super.handleMessage(paramAnonymousMessage);
		}
	};

	private boolean isOutside(int x, int y) {
		// The horizontal range is the exact width, while the vertical range has 50 px of slack. On
		// a 200×100 button, y = -40 is inside, and y = -60 or x = 201 is outside.
		if (x < 0 || x > getWidth() || y < -50 || y > getHeight() + 50)
		{
			return true;
		}
		return false;
	}

	/**
	 * 改变状态
	 */
	private void setState(int paramInt) {// 状态改变
		// Acts only on a change, so the stream of MOVE events does not re-show the same hint.
		if (state != paramInt) {
			state = paramInt;
			switch (state) {
			case STATE_CANCEL:
				indicator.showCancelHint();
				break;
			case STATE_HOLDNG:
				if (recording) 
				{
					indicator.showSlideUpHint();
				}
				break;
			}
		}
	}

	/**
	 * onRecordStart fires on every long click; onRecordFinished fires only for a release in
	 * holding state after at least 1 s.
	 */
	public interface RecordFinishListener {
		void onRecordStart();

		void onRecordFinished(float seconds, String path);
	}

}
