package com.ralnozo.zcgbim.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralnozo.zcgbim.utils.FileUtils;
import com.ralnozo.zcgbim.utils.ImageLoadListenerAdapter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Job: a received voice message is fetched from the server into the cache before it plays. */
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
}
