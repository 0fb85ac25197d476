/*
 * Records AMR audio from the default source into a new timestamped file under the app's voice
 * folder, through one shared instance. startRecording builds and starts the MediaRecorder through
 * prepareAndStart, and only on success marks recording and calls the start listener.
 * getVolumeLevel reads the live recorder; releaseRecorder ends a take, and discardRecording also
 * deletes its file.
 */
package com.ralnozo.zcgbim.voice;

import android.media.MediaRecorder;
import android.os.Environment;

import com.ralnozo.zcgbim.utils.FileUtils;

import java.io.File;
import java.io.IOException;

public class AudioRecorder
{
	private static AudioRecorder instance;
	/**
	 * The shared instance has one listener, and each setListener call replaces the previous one.
	 */
	public RecordStartListener listener;

	private MediaRecorder mediaRecorder;
	private String outputPath;
	private int amplitudeScale = 600;
	private int levelStep = 5;
	private boolean recording;

	public static AudioRecorder getInstance()
	{
		if (instance == null)
		{
			synchronized (AudioRecorder.class)
			{
				if (instance == null)
				{
					instance = new AudioRecorder();
				}
			}
		}
		return instance;
	}

	public void setListener(RecordStartListener listener)
	{
		this.listener = listener;
	}


	public void startRecording()
	{
		try
		{
			recording = false;
			prepareAndStart();
			// A null recorder here means storage was not mounted, or prepareAndStart released the
			// recorder after an IOException; the caller then gets no onStart.
			if (mediaRecorder == null)
			{
				return;
			}
			recording = true;
			if (listener != null)
			{
				listener.onStart();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}


	public void prepareAndStart()
	{
		try
		{
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				String name = FileUtils.rootPath + "voice/" + System.currentTimeMillis()+".amr";

				File file = new File(name);
				if (!file.exists())
				{
					// Cutting the name at its last slash gives the folder, which mkdirs creates
					// along with any missing parents.
					String dirPath = name.substring(0, name.lastIndexOf('/'));
					File dir = new File(dirPath);
					dir.mkdirs();
					file.createNewFile();
				}

				mediaRecorder = new MediaRecorder();
				mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
				mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				mediaRecorder.setOutputFile(file.getAbsolutePath());
				mediaRecorder.prepare();
				mediaRecorder.start();

				outputPath = file.getAbsolutePath();

			}
		} catch (IOException e)
		{
			e.printStackTrace();
			releaseRecorder();
		}
	}

	// Maps the current amplitude to a level between 1 and 7
	public int getVolumeLevel(int maxLevel)
	{
		int volumeLevel = 1;

		if (recording)
		{
			try
			{
				// Example: a peak of 32767 scales to 54, and 20·log10(54) ≈ 34.6 truncates to 34;
				// 34/5 = 6, so the method returns 7. A peak under 600 scales to 0, log10 gives
				// negative infinity, and the clamp yields 1.
				volumeLevel = (int) (20 * Math.log10(Math.abs(mediaRecorder.getMaxAmplitude() / amplitudeScale)))
						/ levelStep;
				if (volumeLevel < 0)
				{
					volumeLevel = 0;
				}
				if (volumeLevel >= 6)
				{
					volumeLevel = 6;
				}
				return volumeLevel + 1;
			}catch (Exception e){
				e.printStackTrace();
			}

		}
		return volumeLevel;
	}

	public void releaseRecorder()
	{
		try
		{
			if (mediaRecorder != null)
			{
				mediaRecorder.reset();
				mediaRecorder.release();
				// Nulling the field lets startRecording detect a failed start and turns repeat
				// calls into no-ops.
				mediaRecorder = null;

			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public void discardRecording()
	{
		try
		{
			releaseRecorder();
			if (outputPath != null)
			{
				File file = new File(outputPath);
				file.delete();
				outputPath = null;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public String getOutputPath()
	{
		return outputPath;

	}


	public interface RecordStartListener
	{
		void onStart();
	}
}
