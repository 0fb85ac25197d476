/*
 * Push-to-talk button: a long press starts the shared AudioRecorder, and the recorder's start
 * callback posts to uiHandler. uiHandler shows the RecorderDialog and starts a background timer
 * that adds 0.1 s to duration every 100 ms and requests volume updates. Finger moves switch
 * between the recording and want-cancel states, and lifting or cancelling the gesture calls
 * finishRecording. finishRecording either hands the file and duration to the finish listener or
 * discards the take as too short or cancelled.
 */
package com.ralnozo.zcgbim.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.customserver.CustomServiceListDetail;

public class AudioRecorderButton extends Button
{
	private RecorderDialog dialog;
	private Context context;
	private AudioRecorder recorder;

	private static final int MSG_START_RECORD = 0x110;
	private static final int MSG_DIALOG_DISMISS = 0x112;
	private static final int MSG_AUDIO_TIMER = 0x111;
	/**
	 * Set true once the recorder reports a start; the timer thread keeps looping while it stays
	 * true.
	 */
	public boolean recording = false;

	private static final int STATE_NORMAL = 1;
	private static final int STATE_RECORDING = 2;
	private static final int STATE_WANT_CANCEL = 3;

	private int state = STATE_NORMAL;

	/**
	 * Volatile because the timer thread adds to it while the UI thread reads and zeroes it.
	 */
	private volatile float duration;

	private boolean longPressed;

	private AudioFinishListener finishListener;

	public interface AudioFinishListener
	{
		void onStart();
		void onFinish(float time, String filePath);
	}

	public AudioRecorderButton(Context context)
	{
		this(context, null);
	}

	public void setAudioFinishRecorderListener(AudioFinishListener finishListener)
	{
		this.finishListener = finishListener;
	}


	public AudioRecorderButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		dialog = new RecorderDialog(context);
		recorder = AudioRecorder.getInstance();

		// Each button's constructor replaces the shared recorder's single listener.
		recorder.setListener(new AudioRecorder.RecordStartListener() {
			@Override
			public void onStart() {
				recording = true;
				uiHandler.sendEmptyMessage(MSG_START_RECORD);
			}
		});

		this.context = context;



		setOnLongClickListener(new OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				longPressed = true;
				recorder.startRecording();
				// When the hosting context is not a CustomServiceListDetail, the cast throws and
				// is only logged, so recording goes on.
				try {
					((CustomServiceListDetail) context).stopVoicePlayback();
				}catch (Exception e){
					e.printStackTrace();
				}
				if (finishListener != null) {
					finishListener.onStart();
				}
				return false;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getAction();

		int x = (int) event.getX();
		int y = (int) event.getY();

		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
				// recording is still false on a fresh touch, so setState changes the button's look
				// without showing the slide-up hint.
				setState(STATE_RECORDING);
				break;
			case MotionEvent.ACTION_MOVE:
				if (recording)
				{
					if (isOutOfBounds(x, y))
					{
						setState(STATE_WANT_CANCEL);
					}else{
						setState(STATE_RECORDING);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (!longPressed)
				{
					reset();
					return super.onTouchEvent(event);
				}
				finishRecording();
				break;
			case MotionEvent.ACTION_CANCEL:
				setState(STATE_WANT_CANCEL);
				finishRecording();
				break;
		}
		return super.onTouchEvent(event);
	}


	public void finishRecording()
	{

		try
		{
			if (!longPressed)
			{
				reset();
			} else {
				// Under about one second means ten timer ticks have not yet passed. The too-short
				// tip stays up for one second before the delayed dismiss message closes it.
				if (!recording || duration < 1f)
				{
					try {
						((CustomServiceListDetail) context).refreshList();
					} catch (Exception e) {
						e.printStackTrace();
					}
					dialog.showTooShortHint();
					recorder.discardRecording();
					uiHandler.sendEmptyMessageDelayed(MSG_DIALOG_DISMISS, 1000);
				} else if (state == STATE_RECORDING) {
					String outputPath = recorder.getOutputPath();
					recorder.releaseRecorder();
					dialog.dismiss();
					if (finishListener != null) {
						finishListener.onFinish(duration, outputPath);
					}
				} else if (state == STATE_WANT_CANCEL) {
					try {
						((CustomServiceListDetail) context).refreshList();
					} catch (Exception e) {
						e.printStackTrace();
					}
					dialog.dismiss();
					recorder.discardRecording();
				}

				// reset clears recording, which ends the timer thread's loop after its current
				// sleep.
				reset();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public void cancelRecording()
	{
		try
		{
			// Assigns state directly instead of through setState, so the button's text and
			// background do not change. recording and duration stay as they are until reset.
			state = STATE_WANT_CANCEL;
			dialog.dismiss();
			recorder.releaseRecorder();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void reset()
	{
		recording = false;
		duration = 0;
		longPressed = false;

		setState(STATE_NORMAL);
	}

	// The finger counts as outside when it leaves the button sideways or moves more than 50px above/below it
	private boolean isOutOfBounds(int x, int y)
	{
		// Example on a button 200 pixels high: y = -60 counts as outside, y = -40 or 230 as
		// inside, and y = 260 as outside.
		if (x < 0 || x > getWidth() || y < -50 || y > getHeight() + 50)
		{
			return true;
		}
		return false;
	}

	private void setState(int state)
	{
		if (this.state != state)
		{
			this.state = state;

			switch (state)
			{
				case STATE_NORMAL:
					setBackgroundResource(R.drawable.btn_recorder_normal);
					setText(R.string.str_recorder_normal);
					break;
				case STATE_RECORDING:
					setBackgroundResource(R.drawable.btn_recorder_recording);
					setText(R.string.str_recorder_recording);
					if (recording)
					{
						dialog.showSlideUpHint();
					}
					break;
				case STATE_WANT_CANCEL:
					setBackgroundResource(R.drawable.btn_recorder_recording);
					setText(R.string.str_recorder_want_cancel);
					dialog.showCancelHint();
					break;
			}
		}
	}

	private Runnable timerRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			while (recording)
			{
				try
				{
					Thread.sleep(100);
					duration += 0.1f;
					uiHandler.sendEmptyMessage(MSG_AUDIO_TIMER);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}

			}
		}
	};

	/**
	 * Created on the thread that builds the view, so messages posted by the timer thread are
	 * handled there.
	 */
	private Handler uiHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MSG_START_RECORD:
				{
					dialog.show();
					recording = true;
					duration = 0;
					new Thread(timerRunnable).start();
					break;
				}
				case MSG_AUDIO_TIMER:
					dialog.setVolumeLevel(recorder.getVolumeLevel(7));
					break;
				case MSG_DIALOG_DISMISS:
					dialog.dismiss();
					break;
			}
			super.handleMessage(msg);
		}
	};
}
