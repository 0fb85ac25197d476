/*
 * Polls a MediaRecorder's peak amplitude on a Handler and reports the scaled value, its decibels
 * and a coarse level to one listener.
 */
package com.ralnozo.zcgbim.voice;

import android.media.MediaRecorder;
import android.os.Handler;

public class AmplitudeMonitor{
	private MediaRecorder recorder;
	private AmplitudeListener listener;
	private final Handler handler = new Handler();

	public interface AmplitudeListener{
		void onAmplitude(int aL, int dB, int cL);
	}

	// Polls the recorder amplitude every 200ms and reports it with its decibel value and level
	private Runnable pollRunnable = new Runnable() {
		private int amplitudeScale = 600;
		private int levelStep = 5;
		private int pollInterval = 200;

		@Override
		public void run() {
			int amplitude = recorder.getMaxAmplitude()/amplitudeScale;
			int decibel = (int) (20 * Math.log10(Math.abs(amplitude)));
			// Example: a peak of 6000 scales to 10, giving 20 dB and level 4. A peak below 600
			// scales to 0, so log10 is negative infinity and the level clamps to 0.
			int converselevel = decibel/levelStep;
			if (converselevel < 0) converselevel = 0;
			if(listener != null) listener.onAmplitude(amplitude, decibel, converselevel);
			handler.postDelayed(pollRunnable, pollInterval);
		}
	};
}
