package com.ralnozo.zcgbim.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.utils.FileUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Jobs: play a received video (and save it), record a video clip. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

	private static StubServer server;

	@BeforeClass
	public static void startServer() {
		server = StubServer.start();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playReceivedVideoThenSaveIt() throws Exception {
		byte[] clip = "h5 video clip".getBytes("UTF-8");
		// the collection list fetches a video message's file from the server; a tap plays that file
		String path = FileUtils.loadFile(server.saveFile("clip.mp4", clip)).getPath();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
		VideoPlayActivity activity = Robolectric.buildActivity(VideoPlayActivity.class,
				new Intent().putExtra("videoUrl", path)).setup().get();
		final List<String> events = new ArrayList<String>();
		VideoSuperPlayer player = (VideoSuperPlayer) activity.findViewById(R.id.video_play);
		player.setVideoPlayCallback(new VideoSuperPlayer.VideoPlayCallback() {
			public void onPlayCompleted() { events.add("completed"); }
			public void onPlayError() { events.add("error"); }
		});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertEquals("[completed]", events.toString());

		activity.findViewById(R.id.video_play_longclick_view).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.long_click_save).performClick();
		String toast = ShadowToast.getTextOfLatestToast().toString();
		assertTrue(toast, toast.startsWith("文件已保存至"));
		File saved = new File(toast.substring("文件已保存至".length()));
		assertTrue(saved.getPath().startsWith(FileUtils.rootPath));
		assertArrayEquals(clip, Files.readAllBytes(saved.toPath()));
	}

	private static void touch(View view, int action) {
		view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
				10, 10, 0));
	}

	@Test
	public void recordClipAndRefuseTooShort() throws Exception {
		Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
		MovieRecorderView_Continuous recorder = new MovieRecorderView_Continuous(chat);
		final List<String> files = new ArrayList<String>();
		recorder.setmOnRecordFinishListener(new MovieRecorderView_Continuous.RecordFinishListener() {
			public void onRecordFinished(String filepath) { files.add(filepath); }
		});
		// the chat's video button: setRecorderVisibility(0, false) (hold to shoot)
		recorder.setRecorderVisibility(View.VISIBLE, false);
		View shoot = recorder.findViewById(R.id.start_video_recorder);

		touch(shoot, MotionEvent.ACTION_DOWN);
		touch(shoot, MotionEvent.ACTION_UP);
		assertEquals(chat.getString(R.string.time_too_short), ShadowToast.getTextOfLatestToast());
		assertTrue(files.isEmpty());

		recorder.setRecorderVisibility(View.VISIBLE, false);
		touch(shoot, MotionEvent.ACTION_DOWN);
		Thread.sleep(2500); // the recorder's timer counts real seconds
		touch(shoot, MotionEvent.ACTION_UP);
		assertEquals(1, files.size());
		assertTrue(files.get(0), new File(files.get(0)).exists());
		assertEquals(new File(FileUtils.rootPath, "video").getPath(), new File(files.get(0)).getParent());
		assertEquals(View.GONE, recorder.getVisibility());
	}
}
