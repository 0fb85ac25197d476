package com.ralnozo.zcgbim.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.friend.FriendCache;
import com.ralnozo.zcgbim.friend.view.FriendQuickAlphabeticBar;
import com.ralnozo.zcgbim.schedule.activity.DingNewActivity;
import com.ralnozo.zcgbim.schedule.activity.ScheduleHintActivity;
import com.ralnozo.zcgbim.schedule.activity.ScheduleMainActivity;
import com.ralnozo.zcgbim.schedule.activity.ScheduleSelectListActivity;
import com.ralnozo.zcgbim.support.AppUtils;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.schedule.util.ScheduleDateUtils;
import com.ralnozo.zcgbim.utils.NameUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Schedule and Ding jobs through the app's screens against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScheduleTest {
	private static final String[] NAMES = {"", "张伟", "李娜", "王强"};
	private static StubServer server;

	@BeforeClass
	public static void startServer() {
		server = StubServer.start();
	}

	@Before
	public void loginAsZhang() {
		login(1);
	}

	/** what Login leaves: the interface address, the company, the account; the friends list as loaded */
	static void login(int id) {
		AppUtils.BASE_URL = server.baseUrl();
		AppUtils.enterpriseId = "1";
		UserInfo me = new UserInfo();
		me.setUserId(String.valueOf(id));
		me.setNickname(NAMES[id]);
		AccountManager.setCurrentAccount(me);
		List<UserInfo> friends = new ArrayList<UserInfo>();
		for (int f = 1; f < NAMES.length; f++) {
			if (f != id) {
				UserInfo u = new UserInfo();
				u.setUserId(String.valueOf(f));
				u.setNickname(NAMES[f]);
				u.setSortKey(NameUtils.getSortKey(NAMES[f]));
				friends.add(u);
			}
		}
		FriendCache.setFriends(friends);
	}

	/** a Ding sent by another client of the server */
	static JSONObject send(int from, String type, String text, String to) throws Exception {
		return new JSONObject(HttpHelper.getAppApi("Ding/BuildNewDingInfo?userid=" + from + "&type=" + type + "&strText="
				+ Uri.encode(text) + "&sendtime=2030-01-02%2009:30&entid=1&length=7&ArrayFriendIds=" + to + "&way=1"));
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	static ListView list(Activity a, int id) {
		return (ListView) a.findViewById(id);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** position of the list row showing text in view id (rows bound afresh from the adapter) */
	static int row(final ListView list, final int id, final String text) throws Exception {
		final int[] found = {-1};
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
					if (text(list.getAdapter().getView(i, null, list), id).equals(text)) {
						found[0] = i;
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
	}

	static View view(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** the screen the app started from `from`, as Android would start it */
	static <T extends Activity> T open(Activity from, Class<T> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/** child finished: its result goes back to parent */
	static void back(Activity parent, Activity child) throws Exception {
		waitFor(child::isFinishing);
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	static void click(Activity a, int id) {
		assertTrue(a.findViewById(id).performClick());
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void clickRow(ListView list, int position) {
		list.performItemClick(view(list, position), position, position);
	}

	static void longClickRow(ListView list, int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, view(list, position), position, position);
	}

	static void dialogClick(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	/** the Dings of the list (0) or bin (1) that user sees, from the server */
	static String dingsOf(int user, int bin) {
		return HttpHelper.getAppApi((bin == 0 ? "Ding/ShowDingInfo" : "Ding/SelectRecyclingInfo") + "?userid=" + user);
	}

	/** picks recipients by name in the app's picker opened from the screen */
	static void pick(Activity from, String... names) throws Exception {
		ScheduleSelectListActivity picker = open(from, ScheduleSelectListActivity.class);
		ListView contacts = list(picker, R.id.contact_list);
		for (String name : names) {
			clickRow(contacts, row(contacts, R.id.name, name));
		}
		click(picker, R.id.group_select_confirm_textview);
		back(from, picker);
	}

	/** saves the screen as PNG when -Dschedule.shots=DIR is given */
	static void shot(Activity a, String name) throws Exception {
		String dir = System.getProperty("schedule.shots");
		if (dir == null) {
			return;
		}
		shadowOf(Looper.getMainLooper()).idle();
		View v = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		FileOutputStream out = new FileOutputStream(dir + "/" + name + ".png");
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@Test
	public void listShowsMyDingsAndTheBin() throws Exception {
		send(2, "0100", "明天交周报", "1");
		send(1, "0101", server.baseUrl() + "files/none.amr", "2");
		JSONObject binned = send(1, "0100", "旧的提醒", "3");
		assertTrue(binned.getBoolean("flag"));
		String id = new JSONObject(dingsOf(1, 0)).getJSONArray("view").getJSONObject(0).getString("id");
		HttpHelper.getAppApi("Ding/DoDelDingInfo?id=" + id + "&state=1&userid=1");
		ScheduleMainActivity main = Robolectric.buildActivity(ScheduleMainActivity.class).setup().get();
		ListView dings = list(main, R.id.ding_list);
		View text = view(dings, row(dings, R.id.tv_ding_title, "明天交周报"));
		assertEquals("李娜", text(text, R.id.tv_ding_radio_name));
		assertEquals("2030-01-02 09:30", text(text, R.id.tv_ding_radio_date));
		View voice = view(dings, row(dings, R.id.tv_seek_time, "0:07"));
		assertEquals("我", text(voice, R.id.tv_ding_radio_name));
		shot(main, "main_list");
		click(main, R.id.ll_activity_main_schedule_title_2);
		assertEquals("回收站", ((TextView) main.findViewById(R.id.tv_title)).getText().toString());
		ListView bin = list(main, R.id.view_recycle_listView);
		assertEquals("我", text(view(bin, row(bin, R.id.tv_ding_title, "旧的提醒")), R.id.tv_ding_radio_name));
		shot(main, "main_bin");
	}

	@Test
	public void createTextDingForTwoRecipients() throws Exception {
		ScheduleMainActivity main = Robolectric.buildActivity(ScheduleMainActivity.class).setup().get();
		click(main, R.id.activity_main_schedule_add);
		DingNewActivity ding = open(main, DingNewActivity.class);
		click(ding, R.id.ding_select_text_linearLayout);
		type(ding, R.id.ding_content, "下午三点开会");
		click(ding, R.id.ding_select_personal_relativeLayout);
		ScheduleSelectListActivity picker = open(ding, ScheduleSelectListActivity.class);
		ListView contacts = list(picker, R.id.contact_list);
		type(picker, R.id.forward_search_edittext, "李");
		assertEquals(1, contacts.getAdapter().getCount());
		clickRow(contacts, 0);
		assertEquals(3, contacts.getAdapter().getCount());
		clickRow(contacts, row(contacts, R.id.name, "王强"));
		FriendQuickAlphabeticBar bar = (FriendQuickAlphabeticBar) picker.findViewById(R.id.fast_scroller);
		assertEquals(Integer.valueOf(2), bar.getAlphaIndexer().get("Z"));
		assertEquals("确定(2)", ((TextView) picker.findViewById(R.id.group_select_confirm_textview)).getText().toString());
		shot(picker, "select_list");
		click(picker, R.id.group_select_confirm_textview);
		back(ding, picker);

		click(ding, R.id.ding_send_time_relativeLayout);
		ScheduleDataPick date = open(ding, ScheduleDataPick.class);
		click(date, R.id.data_pick_next_month);
		Calendar next = Calendar.getInstance();
		next.add(Calendar.MONTH, 1);
		int y = next.get(Calendar.YEAR), m = next.get(Calendar.MONTH) + 1;
		date.findViewById(R.id.calendar).findViewWithTag(y + "." + m + ".15").performClick();
		click(date, R.id.choose_time);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(16, 45);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shot(date, "date_pick");
		click(date, R.id.data_pick_finish);
		back(ding, date);
		String when = y + "-" + (m < 10 ? "0" : "") + m + "-15 16:45";
		assertTrue(((TextView) ding.findViewById(R.id.ding_send_time_textview)).getText().toString().endsWith("15日 "
				+ ScheduleDateUtils.getWeekday(y, m, 15) + " 16:45"));

		click(ding, R.id.activity_schedule_new_warn);
		ScheduleHintActivity hint = open(ding, ScheduleHintActivity.class);
		click(hint, R.id.activity_schedule_hint_relative_3);
		click(hint, R.id.activity_schedule_hint_notarize);
		back(ding, hint);
		assertEquals("提前15分钟", ((TextView) ding.findViewById(R.id.activity_schedule_new_warn_text)).getText().toString());
		shot(ding, "ding_new_text");

		click(ding, R.id.title_send_text);
		back(main, ding);
		assertEquals(when, text(view(list(main, R.id.ding_list), row(list(main, R.id.ding_list), R.id.tv_ding_title,
				"下午三点开会")), R.id.tv_ding_radio_date));
		assertTrue(dingsOf(2, 0).contains("下午三点开会"));
		assertTrue(dingsOf(3, 0).contains("\"way\":3"));
	}
}
