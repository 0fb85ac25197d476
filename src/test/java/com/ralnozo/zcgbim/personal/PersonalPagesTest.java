package com.ralnozo.zcgbim.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.customserver.CustomServiceMessage;
import com.ralnozo.zcgbim.personal.clouddisk.CloudDiskActivity;
import com.ralnozo.zcgbim.personal.clouddisk.CloudDiskSearchActivity;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.utils.FileUtils;
import com.ralnozo.zcgbim.work.WorkTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** The personal pages (cloud disk) against the replacement server, signed in as user 1. */
@RunWith(RobolectricTestRunner.class)
public class PersonalPagesTest {

	private StubServer server;

	@Before
	public void login() {
		server = WorkTestSupport.login();
	}

	/** Saves a file on the server and puts it on the user's cloud disk, as the upload does; returns its URL. */
	private String cloudFile(String name) throws Exception {
		return cloudItem("0104", server.saveFile(name, ("text of " + name).getBytes("UTF-8")), "20B");
	}

	private static String cloudItem(String type, String url, String length) throws Exception {
		String uid = AccountManager.getCurrentAccount().getUserId();
		HttpHelper.getAppApi("Chat/InsertToWoPan?uid=" + uid + "&fromid=" + uid + "&type=" + type + "&strText="
				+ URLEncoder.encode(url, "UTF-8") + "&length=" + length + "&token=" + UUID.randomUUID().toString().replace("-", "") + "&yt=");
		return url;
	}

	private static int position(ListView list, String url) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			CustomServiceMessage m = (CustomServiceMessage) list.getAdapter().getItem(i);
			if (url.equals(m.getTitle()) || url.equals(m.getToUserId())) return i;
		}
		return -1;
	}

	/** Opens two files one after the other before either download ends: each row gets its own file. */
	private static void openBoth(final ListView list, String first, String second) throws Exception {
		final int a = position(list, first), b = position(list, second);
		assertTrue(a >= 0 && b >= 0);
		list.performItemClick(null, a, 0);
		list.performItemClick(null, b, 0);
		final CustomServiceMessage ma = (CustomServiceMessage) list.getAdapter().getItem(a);
		final CustomServiceMessage mb = (CustomServiceMessage) list.getAdapter().getItem(b);
		WorkTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ma.getDirection() != 1 && mb.getDirection() != 1;
			}
		});
		assertEquals(3, ma.getDirection());
		assertEquals(FileUtils.getLocalPath(first), ma.getSubtitle());
		assertEquals(3, mb.getDirection());
		assertEquals(FileUtils.getLocalPath(second), mb.getSubtitle());
	}

	private static ListView loaded(Activity activity, final int id, final String... urls) throws Exception {
		final ListView list = (ListView) activity.findViewById(id);
		WorkTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				if (list.getAdapter() == null) return false;
				for (String url : urls) {
					if (position(list, url) < 0) return false;
				}
				return true;
			}
		});
		return list;
	}

	@Test
	public void cloudDiskDownloadsEachOpenedFileIntoItsOwnRow() throws Exception {
		String first = cloudFile("disk-plan-a.txt");
		String second = cloudFile("disk-plan-b.txt");
		CloudDiskActivity disk = Robolectric.buildActivity(CloudDiskActivity.class).setup().get();
		openBoth(loaded(disk, R.id.collection_listView, first, second), first, second);

		// the same in the search page over the disk's list
		String third = cloudFile("disk-memo-a.txt");
		String fourth = cloudFile("disk-memo-b.txt");
		disk = Robolectric.buildActivity(CloudDiskActivity.class).setup().get();
		loaded(disk, R.id.collection_listView, third, fourth);
		disk.findViewById(R.id.btn_search).performClick();
		Intent search = shadowOf(disk).getNextStartedActivity();
		CloudDiskSearchActivity page = Robolectric.buildActivity(CloudDiskSearchActivity.class, search).setup().get();
		((EditText) page.findViewById(R.id.collection_search_edittext)).setText("disk-memo");
		openBoth(loaded(page, R.id.collection_serach_list, third, fourth), third, fourth);
	}

	@Test
	public void cloudDiskShowsAFailedVoiceDownloadOnce() throws Exception {
		final String voice = cloudItem("0101", server.baseUrl() + "files/999999/gone.amr", "3");
		CloudDiskActivity disk = Robolectric.buildActivity(CloudDiskActivity.class).setup().get();
		final ListView list = loaded(disk, R.id.collection_listView, voice);
		WorkTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				int i = position(list, voice) - list.getFirstVisiblePosition();
				return ((CustomServiceMessage) list.getAdapter().getItem(position(list, voice))).getDirection() == 2
						&& list.getChildAt(i).findViewById(R.id.collection_list_download_type).getVisibility() == View.VISIBLE;
			}
		});
		CustomServiceMessage row = (CustomServiceMessage) list.getAdapter().getItem(position(list, voice));
		assertEquals(2, row.getDirection());
		assertEquals(View.VISIBLE, list.getChildAt(position(list, voice) - list.getFirstVisiblePosition())
				.findViewById(R.id.collection_list_download_type).getVisibility());
	}
}
