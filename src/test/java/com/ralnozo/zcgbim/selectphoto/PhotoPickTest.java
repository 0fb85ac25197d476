package com.ralnozo.zcgbim.selectphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.selectphoto.activity.AlbumActivity;
import com.ralnozo.zcgbim.selectphoto.activity.GalleryActivity;
import com.ralnozo.zcgbim.selectphoto.activity.GalleryTakePhotoActivity;
import com.ralnozo.zcgbim.selectphoto.activity.ImageFile;
import com.ralnozo.zcgbim.selectphoto.activity.ShowAllPhoto;
import com.ralnozo.zcgbim.selectphoto.util.BitmapDecoder;
import com.ralnozo.zcgbim.selectphoto.util.PhotoSelector;
import com.ralnozo.zcgbim.selectphoto.util.SelectConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/** Job: pick photos from the device's albums and hand the chosen paths back to the chat screen. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPickTest {

	/** The device's media store: two albums of photos (files in the test's folder). */
	public static class Media extends ContentProvider {
		static String dir;

		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(p);
			c.addRow(new Object[] { dir + "/c.jpg", "Camera", "300" });
			c.addRow(new Object[] { dir + "/b.jpg", "Camera", "200" });
			c.addRow(new Object[] { dir + "/a.jpg", "Camera", "100" });
			c.addRow(new Object[] { dir + "/w.jpg", "WeiXin", "250" });
			return c;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private static final Map<Activity, Intent> requests = new HashMap<Activity, Intent>();

	/** Starts the activity that `from` started last; `back` then hands its result to `from`. */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T started = Robolectric.buildActivity(type, intent).setup().get();
		requests.put(started, intent);
		return started;
	}

	private static void back(Activity to, Activity from) {
		shadowOf(to).receiveResult(requests.get(from), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pickFromAlbumPreviewAndReturnPaths() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("DCIM");
		Media.dir = dir.getPath();
		for (String n : new String[] { "a", "b", "c", "w" }) {
			new FileOutputStream(new File(dir, n + ".jpg")).close();
		}
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		PhotoSelector.init(RuntimeEnvironment.getApplication()); // as Login does at start
		int limit = SelectConfig.maxCount;
		SelectConfig.maxCount = 2;
		try {
			pickTwoOfThree(dir);
		} finally {
			SelectConfig.maxCount = limit;
		}
	}

	private void pickTwoOfThree(File dir) {

		// the chat screen's photo button: startActivityForResult(new Intent(this, AlbumActivity.class), 2)
		AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
		assertEquals(2, AlbumActivity.albums.size());
		album.findViewById(R.id.album_folders).performClick();
		ImageFile folders = next(album, ImageFile.class);
		idle();
		GridView folderGrid = (GridView) folders.findViewById(R.id.fileGridView);
		assertEquals(2, folderGrid.getChildCount());
		assertEquals("Camera", ((TextView) folderGrid.getChildAt(0).findViewById(R.id.file_name)).getText());
		folderGrid.getChildAt(0).performClick();

		ShowAllPhoto photos = next(folders, ShowAllPhoto.class);
		idle();
		GridView grid = (GridView) photos.findViewById(R.id.showallphoto_myGrid);
		assertEquals(3, grid.getChildCount());
		for (int i = 0; i < 3; i++) { // tick all three; the third is over the limit of 2
			grid.getChildAt(i).findViewById(R.id.choosedbt).performClick();
		}
		assertEquals(photos.getString(R.string.only_choose_num), ShadowToast.getTextOfLatestToast());
		assertEquals(2, BitmapDecoder.selectedPhotos.size());

		photos.findViewById(R.id.showallphoto_preview).performClick();
		GalleryActivity gallery = next(photos, GalleryActivity.class);
		TextView title = (TextView) gallery.findViewById(R.id.tv_title);
		assertEquals("1/2", title.getText().toString());
		((ViewPager) gallery.findViewById(R.id.gallery01)).setCurrentItem(1);
		idle();
		assertEquals("2/2", title.getText().toString());
		gallery.findViewById(R.id.gallery_del).performClick(); // untick b.jpg
		gallery.findViewById(R.id.select_relativelayout).performClick(); // send the original
		gallery.findViewById(R.id.confirm_textview).performClick();
		assertTrue(gallery.isFinishing());

		// the results travel back down the chain
		back(photos, gallery);
		assertTrue(photos.isFinishing());
		back(folders, photos);
		assertTrue(folders.isFinishing());
		back(album, folders);

		assertTrue(album.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
		assertTrue(shadowOf(album).getResultIntent().getBooleanExtra("isSendOriginal", false));
		assertFalse(shadowOf(album).getResultIntent().getBooleanExtra("isTakePhoto", false));
		assertEquals(1, BitmapDecoder.selectedPhotos.size());
		assertEquals(new File(dir, "c.jpg").getPath(), BitmapDecoder.selectedPhotos.get(0).getPath());
	}

	@Test
	public void takePhotoAndTurnOriginalOnThenOffAgain() throws Exception {
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		Media.dir = RuntimeEnvironment.getApplication().getExternalFilesDir("DCIM").getPath();
		AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
		album.findViewById(R.id.album_take_photo).performClick();
		Intent capture = shadowOf(album).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// the camera app writes the photo into the given file
		Uri target = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File shot = new File(album.getExternalFilesDir(Environment.DIRECTORY_PICTURES), target.getLastPathSegment());
		FileOutputStream out = new FileOutputStream(shot);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(album).receiveResult(capture, Activity.RESULT_OK, null);

		GalleryTakePhotoActivity preview = next(album, GalleryTakePhotoActivity.class);
		preview.findViewById(R.id.select_textview).performClick(); // "original" on by its label
		assertTrue(((CheckBox) preview.findViewById(R.id.select)).isChecked());
		preview.findViewById(R.id.select).performClick(); // and off again by its box
		preview.findViewById(R.id.gallery_confirm_textview).performClick();
		back(album, preview);

		assertTrue(album.isFinishing());
		assertTrue(shadowOf(album).getResultIntent().getBooleanExtra("isTakePhoto", false));
		assertEquals(shot.getAbsolutePath(), shadowOf(album).getResultIntent().getStringExtra("url"));
		assertFalse(shadowOf(album).getResultIntent().getBooleanExtra("isSendOriginal", true));
	}

	@Test
	public void leftFolderScreenStopsListening() {
		// an album folder's photo screen, opened and then left (destroyed)
		Intent intent = new Intent().putExtra("folderName", "Camera");
		Robolectric.buildActivity(ShowAllPhoto.class, intent).setup().pause().stop().destroy();
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("data.broadcast.action")));
	}
}
