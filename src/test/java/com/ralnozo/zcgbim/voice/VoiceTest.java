package com.ralnozo.zcgbim.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;

import com.ralnozo.zcgbim.utils.FileUtils;
import com.ralnozo.zcgbim.utils.ImageLoadListenerAdapter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Jobs: record a voice message (too short is refused), also continuously; fetch a received one into the cache. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

	private static StubServer server;

	@BeforeClass
	public static void startServer() {
		server = StubServer.start();
	}

	@Test
	public void voiceFileLoaderFetchesIntoCache() throws Exception {
		byte[] voice = "#!AMR h5".getBytes("UTF-8");
		String url = server.saveFile("hello.amr", voice);
		final List<String> loaded = new ArrayList<String>();
		// as ChatMessageViewHolder does for a voice message without a local file
		new VoiceFileLoader().loadVoiceFile(url, new ImageLoadListenerAdapter() {
			@Override
			public void onVoiceDownloaded(String localPath) {
				loaded.add(localPath);
			}
		});
		long end = System.currentTimeMillis() + 10000;
		while (loaded.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, loaded.size());
		assertTrue(loaded.get(0).startsWith(FileUtils.cachePath));
		assertArrayEquals(voice, Files.readAllBytes(new File(loaded.get(0)).toPath()));
	}

	private static void touch(AudioRecorderButton button, int action) {
		long now = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
	}

	@Test
	public void holdToTalkRecordsAndRefusesTooShort() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
		AudioRecorderButton button = new AudioRecorderButton(chat);
		chat.setContentView(button); // as in the chat screen's bottom bar
		final List<String> sent = new ArrayList<String>();
		button.setAudioFinishRecorderListener(new AudioRecorderButton.AudioFinishListener() {
			public void onStart() { }
			public void onFinish(float time, String filePath) { sent.add(filePath); }
		});

		touch(button, MotionEvent.ACTION_DOWN);
		button.performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		touch(button, MotionEvent.ACTION_UP);
		TextView label = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.id_recorder_dialog_label);
		assertEquals("录音时间过短", label.getText().toString());
		assertTrue(sent.isEmpty());

		touch(button, MotionEvent.ACTION_DOWN);
		button.performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(1300); // the button times the recording in real time
		shadowOf(Looper.getMainLooper()).idle();
		touch(button, MotionEvent.ACTION_UP);
		assertEquals(1, sent.size());
		assertTrue(sent.get(0), sent.get(0).startsWith(FileUtils.rootPath + "voice/") && new File(sent.get(0)).exists());
	}

	@Test
	public void recordingTakenOverByTheScreenIsDiscarded() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
		AudioRecorderButton button = new AudioRecorderButton(chat);
		chat.setContentView(button);
		final List<String> sent = new ArrayList<String>();
		button.setAudioFinishRecorderListener(new AudioRecorderButton.AudioFinishListener() {
			public void onStart() { }
			public void onFinish(float time, String filePath) { sent.add(filePath); }
		});

		touch(button, MotionEvent.ACTION_DOWN);
		button.performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(1300);
		shadowOf(Looper.getMainLooper()).idle();
		File recording = new File(AudioRecorder.getInstance().getOutputPath());
		touch(button, MotionEvent.ACTION_CANCEL); // the chat list takes the gesture over
		assertFalse(button.recording);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(recording.exists());
		assertTrue(sent.isEmpty());
	}

	@Test
	public void continuousTalkThatCannotStartStaysOff() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
		AudioRecorderButton_Continuous button = new AudioRecorderButton_Continuous(chat);
		chat.setContentView(button);
		button.setText("连续对讲"); // as the chat screen's layout gives it
		String root = FileUtils.rootPath;
		FileUtils.rootPath = File.createTempFile("storage", "").getPath() + "/"; // no voice file can be made there
		try {
			button.performClick();
		} finally {
			FileUtils.rootPath = root;
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(button.recording);
		assertEquals("连续对讲", button.getText().toString());
		button.performClick(); // the next tap tries again, and records
		assertEquals("关闭连续说话", button.getText().toString());
		button.cancelContinuous();
	}
}
