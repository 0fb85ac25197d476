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
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.friend.FriendCache;
import com.ralnozo.zcgbim.friend.view.FriendQuickAlphabeticBar;
import com.ralnozo.zcgbim.schedule.activity.DingDetailActivity;
import com.ralnozo.zcgbim.schedule.activity.DingDetailNewActivity;
import com.ralnozo.zcgbim.schedule.activity.DingDetailRadioNewActivity;
import com.ralnozo.zcgbim.schedule.activity.DingEditActivity;
import com.ralnozo.zcgbim.schedule.activity.DingNewActivity;
import com.ralnozo.zcgbim.schedule.activity.DingUnreadMemberListActivity;
import com.ralnozo.zcgbim.schedule.activity.ScheduleHintActivity;
import com.ralnozo.zcgbim.schedule.activity.ScheduleMainActivity;
import com.ralnozo.zcgbim.schedule.activity.ScheduleDetailActivity;
import com.ralnozo.zcgbim.schedule.activity.ScheduleModificationActivity;
import com.ralnozo.zcgbim.schedule.activity.ScheduleRepetitionActivity;
import com.ralnozo.zcgbim.schedule.activity.ScheduleSelectListActivity;
import com.ralnozo.zcgbim.schedule.activity.SearchScheduleActivity;
import com.ralnozo.zcgbim.support.AppUtils;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.schedule.util.ScheduleDateUtils;
import com.ralnozo.zcgbim.schedule.util.ScheduleMediaPlayer;
import com.ralnozo.zcgbim.utils.NameUtils;
import com.ralnozo.zcgbim.voice.AudioRecorder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.time.Duration;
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
		return send(from, type, text, to, 7);
	}

	static JSONObject send(int from, String type, String text, String to, int length) throws Exception {
		return new JSONObject(HttpHelper.getAppApi("Ding/BuildNewDingInfo?userid=" + from + "&type=" + type + "&strText="
				+ Uri.encode(text) + "&sendtime=2030-01-02%2009:30&entid=1&length=" + length + "&ArrayFriendIds=" + to + "&way=1"));
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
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
		shot(a.getWindow().getDecorView(), name);
	}

	static void shot(View v, String name) throws Exception {
		String dir = System.getProperty("schedule.shots");
		if (dir == null) {
			return;
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		v.jumpDrawablesToCurrentState();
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
		assertEquals(Integer.valueOf(1), bar.getAlphaIndexer().get("W"));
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
		shot(hint, "hint");
		click(hint, R.id.activity_schedule_hint_notarize);
		back(ding, hint);
		assertEquals("提前15分钟", ((TextView) ding.findViewById(R.id.activity_schedule_new_warn_text)).getText().toString());
		shot(ding, "ding_new_text");

		click(ding, R.id.title_send_text);
		back(main, ding);
		assertEquals(when, text(view(list(main, R.id.ding_list), row(list(main, R.id.ding_list), R.id.tv_ding_title,
				"下午三点开会")), R.id.tv_ding_radio_date));
		assertEquals(when, dingOf(2, "下午三点开会").getString("sendtime"));
		assertEquals(3, dingOf(3, "下午三点开会").getInt("way"));
	}

	@Test
	public void openTextDingMarksReadAndShowsWhoRead() throws Exception {
		send(2, "0100", "请把合同发我", "1,3");
		ScheduleMainActivity main = Robolectric.buildActivity(ScheduleMainActivity.class).setup().get();
		ListView dings = list(main, R.id.ding_list);
		clickRow(dings, row(dings, R.id.tv_ding_title, "请把合同发我"));
		DingDetailNewActivity detail = open(main, DingDetailNewActivity.class);
		assertEquals("请把合同发我", ((TextView) detail.findViewById(R.id.tv_detail_content)).getText().toString());
		assertEquals("", ((TextView) detail.findViewById(R.id.btn_search)).getText().toString());
		shot(detail, "ding_detail_text");
		waitFor(() -> HttpHelper.getAppApi("Ding/SelectDingUserIsRead?id=" + dingOf(1, "请把合同发我").getString("id")).contains("readtime\":\"2"));
		click(detail, R.id.ding_select_personal_relativeLayout);
		DingUnreadMemberListActivity reads = open(detail, DingUnreadMemberListActivity.class);
		ListView members = list(reads, R.id.ding_unread_listView);
		assertTrue(text(view(members, row(members, R.id.name, "张伟")), R.id.read_time).matches("\\d\\d月\\d\\d日 \\d\\d:\\d\\d"));
		assertEquals("已发送提醒", text(view(members, row(members, R.id.name, "王强")), R.id.read_time));
		assertEquals("已读 1/2", ((TextView) reads.findViewById(R.id.tv_title)).getText().toString());
		shot(reads, "ding_read_list");
	}

	/** the Ding with this text in user's list, or null */
	static JSONObject dingOf(int user, String text) throws Exception {
		JSONArray view = new JSONObject(dingsOf(user, 0)).getJSONArray("view");
		for (int i = 0; i < view.length(); i++) {
			if (view.getJSONObject(i).getString("title").equals(text)) {
				return view.getJSONObject(i);
			}
		}
		return null;
	}

	@Test
	public void editMyDingTextAndAddRecipient() throws Exception {
		send(1, "0100", "周五聚餐", "2");
		ScheduleMainActivity main = Robolectric.buildActivity(ScheduleMainActivity.class).setup().get();
		ListView dings = list(main, R.id.ding_list);
		clickRow(dings, row(dings, R.id.tv_ding_title, "周五聚餐"));
		DingDetailNewActivity detail = open(main, DingDetailNewActivity.class);
		click(detail, R.id.btn_search);
		DingEditActivity edit = open(detail, DingEditActivity.class);
		type(edit, R.id.ding_content, "周五聚餐改到六点");
		click(edit, R.id.ding_select_personal_relativeLayout);
		pick(edit, "李娜", "王强");
		assertEquals("2人", ((TextView) ((ViewGroup) edit.findViewById(R.id.select_headphoto_linearLayout)).getChildAt(2)).getText().toString());
		shot(edit, "ding_edit");
		click(edit, R.id.title_send_text);
		back(detail, edit);
		assertEquals("周五聚餐改到六点", ((TextView) detail.findViewById(R.id.tv_detail_content)).getText().toString());
		detail.finish();
		back(main, detail);
		row(dings, R.id.tv_ding_title, "周五聚餐改到六点");
		assertTrue(dingsOf(2, 0).contains("周五聚餐改到六点"));
		assertTrue(dingsOf(3, 0).contains("周五聚餐改到六点"));
	}

	@Test
	public void moveToBinRecoverAndPurge() throws Exception {
		for (String t : new String[]{"甲事项", "乙事项", "丙事项"}) {
			send(1, "0100", t, "2");
		}
		ScheduleMainActivity main = Robolectric.buildActivity(ScheduleMainActivity.class).setup().get();
		ListView dings = list(main, R.id.ding_list);
		ListView bin = list(main, R.id.view_recycle_listView);
		longClickRow(dings, row(dings, R.id.tv_ding_title, "甲事项"));
		dialogClick(R.id.long_click_delete);
		row(bin, R.id.tv_ding_title, "甲事项");
		click(main, R.id.btn_search);
		clickRow(dings, row(dings, R.id.tv_ding_title, "乙事项"));
		clickRow(dings, row(dings, R.id.tv_ding_title, "丙事项"));
		shot(main, "main_select");
		click(main, R.id.btn_recycle_del);
		row(bin, R.id.tv_ding_title, "丙事项");
		waitFor(() -> !dingsOf(1, 0).contains("乙事项") && dingsOf(2, 0).contains("乙事项"));

		click(main, R.id.ll_activity_main_schedule_title_2);
		longClickRow(bin, row(bin, R.id.tv_ding_title, "甲事项"));
		shot(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "recycle_dialog");
		dialogClick(R.id.long_click_recover);
		row(dings, R.id.tv_ding_title, "甲事项");
		click(main, R.id.btn_search);
		clickRow(bin, row(bin, R.id.tv_ding_title, "乙事项"));
		clickRow(bin, row(bin, R.id.tv_ding_title, "丙事项"));
		click(main, R.id.btn_recycle_del);
		waitFor(() -> !dingsOf(1, 1).contains("乙事项") && !dingsOf(1, 1).contains("丙事项"));
		waitFor(() -> { for (int i = 0; i < bin.getAdapter().getCount(); i++) { if (text(view(bin, i), R.id.tv_ding_title).endsWith("事项")) return false; } return true; });
		assertTrue(dingsOf(1, 0).contains("甲事项"));
	}

	@Test
	public void searchAndEditMemo() throws Exception {
		ScheduleMainActivity main = Robolectric.buildActivity(ScheduleMainActivity.class).setup().get();
		click(main, R.id.activity_main_schedule_search);
		SearchScheduleActivity search = open(main, SearchScheduleActivity.class);
		type(search, R.id.forward_search_edittext, "周会");
		ListView results = list(search, R.id.view_recycle_listView);
		clickRow(results, row(results, R.id.tv_ding_title, "周会"));
		shot(search, "search");
		ScheduleDetailActivity memo = open(search, ScheduleDetailActivity.class);
		assertEquals("每周", ((TextView) memo.findViewById(R.id.schedule_detail_repeat)).getText().toString());
		click(memo, R.id.btn_search);
		ScheduleModificationActivity mod = open(memo, ScheduleModificationActivity.class);
		click(mod, R.id.activity_schedule_new_change_time_2);
		ScheduleDataPick date = open(mod, ScheduleDataPick.class);
		click(date, R.id.choose_time);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(17, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		click(date, R.id.data_pick_finish);
		back(mod, date);
		click(mod, R.id.activity_schedule_new_warn);
		ScheduleHintActivity hint = open(mod, ScheduleHintActivity.class);
		click(hint, R.id.activity_schedule_hint_relative_5);
		click(hint, R.id.activity_schedule_hint_notarize);
		back(mod, hint);
		click(mod, R.id.activity_schedule_new_repetition);
		ScheduleRepetitionActivity repeat = open(mod, ScheduleRepetitionActivity.class);
		click(repeat, R.id.activity_schedule_repetition_relative_4);
		shot(repeat, "memo_repeat");
		click(repeat, R.id.activity_schedule_repetition_notarize);
		back(mod, repeat);
		shot(mod, "memo_edit");
		click(mod, R.id.activity_schedule_new_finish);
		back(memo, mod);
		assertEquals("每月", ((TextView) memo.findViewById(R.id.schedule_detail_repeat)).getText().toString());
		assertEquals("提前一小时", ((TextView) memo.findViewById(R.id.schedule_detail_warn)).getText().toString());
		assertTrue(((TextView) memo.findViewById(R.id.schedule_detail_end)).getText().toString().endsWith("17:30"));
		shot(memo, "memo_detail");
		JSONObject row = new JSONObject(HttpHelper.getAppApi("Ding/SelectDingScheduleInfo?userid=1&key=%E5%91%A8%E4%BC%9A"))
				.getJSONArray("view").getJSONObject(0);
		assertEquals(4, row.getInt("rcrepeat"));
		assertEquals(5, row.getInt("rcway"));
		assertTrue(row.getString("endtime").endsWith(" 17:30"));

		send(2, "0100", "周会材料已上传", "1");
		type(search, R.id.forward_search_edittext, "材料");
		clickRow(results, row(results, R.id.tv_ding_title, "周会材料已上传"));
		DingDetailActivity ding = open(search, DingDetailActivity.class);
		assertEquals("周会材料已上传", ((TextView) ding.findViewById(R.id.tv_detail_content)).getText().toString());
	}

	static MediaPlayer player() {
		return ScheduleMediaPlayer.getInstance().getPlayer();
	}

	/** holds the record button for 1.5 s; the recorder stand-in writes no audio, so some bytes go in as recorded */
	static void record(View button) throws Exception {
		long t = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int i = 0; i < 75; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		FileOutputStream out = new FileOutputStream(AudioRecorder.getInstance().getOutputPath());
		out.write("#!AMR\n recorded voice".getBytes("UTF-8"));
		out.close();
		t = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
		waitFor(() -> ((View) button.getParent()).findViewById(R.id.ding_voice_delete_image).getVisibility() == View.VISIBLE
				&& !player().isPlaying());
	}

	@Test
	public void recordReplayDeleteSendVoiceDingAndPlayIt() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
		ScheduleMainActivity main = Robolectric.buildActivity(ScheduleMainActivity.class).setup().get();
		click(main, R.id.activity_main_schedule_add);
		DingNewActivity ding = open(main, DingNewActivity.class);
		click(ding, R.id.ding_select_personal_relativeLayout);
		pick(ding, "李娜");
		View button = ding.findViewById(R.id.ding_voice_play_image);
		record(button);
		assertEquals(View.VISIBLE, ding.findViewById(R.id.ll_ding_detail_play).getVisibility());
		button.performClick();
		waitFor(() -> player().isPlaying());
		button.performClick();
		assertTrue(!player().isPlaying());
		click(ding, R.id.ding_voice_delete_image);
		assertEquals(View.GONE, ding.findViewById(R.id.ll_ding_detail_play).getVisibility());
		record(button);
		String length = ((TextView) ding.findViewById(R.id.tv_ding_detail_seek_time)).getText().toString();
		shot(ding, "ding_new_voice");
		click(ding, R.id.title_send_text);
		back(main, ding);
		JSONObject sent = new JSONObject(dingsOf(2, 0)).getJSONArray("view").getJSONObject(0);
		assertEquals("0101", sent.getString("type"));
		assertEquals(length, "0:0" + sent.getInt("length"));

		login(2);
		ScheduleMainActivity other = Robolectric.buildActivity(ScheduleMainActivity.class).setup().get();
		ListView dings = list(other, R.id.ding_list);
		clickRow(dings, row(dings, R.id.tv_seek_time, length));
		DingDetailRadioNewActivity detail = open(other, DingDetailRadioNewActivity.class);
		click(detail, R.id.ll_ding_detail_play);
		waitFor(() -> player().isPlaying());
		shot(detail, "ding_detail_voice");
		click(detail, R.id.btn_left);
		assertTrue(detail.isFinishing());
		waitFor(() -> new JSONObject(HttpHelper.getAppApi("Ding/SelectDingUserIsRead?id=" + sent.getString("id")))
				.getJSONArray("view").getJSONObject(0).getString("readtime").length() > 0);
	}

	@Test
	public void sendWithoutRecipientOrTextShowsTheAppsMessage() throws Exception {
		DingNewActivity ding = Robolectric.buildActivity(DingNewActivity.class).setup().get();
		click(ding, R.id.ding_select_text_linearLayout);
		type(ding, R.id.ding_content, "没有接收人的提醒");
		assertTrue(!ding.findViewById(R.id.title_send_text).isEnabled());
		click(ding, R.id.title_send_text);
		waitFor(() -> "请选择接收人".equals(ShadowToast.getTextOfLatestToast()));
		click(ding, R.id.ding_select_voice_linearLayout);
		click(ding, R.id.ding_select_personal_relativeLayout);
		pick(ding, "王强");
		click(ding, R.id.title_send_text);
		waitFor(() -> "请输入文字或语音".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!ding.isFinishing());
		assertTrue(!dingsOf(3, 0).contains("没有接收人的提醒"));
	}

	@Test
	public void listVoiceRowPlaysAndKeepsItsTimeInSeconds() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		send(2, "0101", server.saveFile("a.amr", "#!AMR\n voice".getBytes("UTF-8")), "1", 9);
		ScheduleMainActivity main = Robolectric.buildActivity(ScheduleMainActivity.class).setup().get();
		ListView dings = list(main, R.id.ding_list);
		int position = row(dings, R.id.tv_seek_time, "0:09");
		dings.getChildAt(position - dings.getFirstVisiblePosition()).findViewById(R.id.ll_play).performClick();
		waitFor(() -> player().isPlaying());
		player().seekTo(5000);
		waitFor(() -> player().getCurrentPosition() >= 5000);
		Thread.sleep(1500);
		String shown = text(view(dings, position), R.id.tv_seek_time);
		assertTrue(shown, shown.matches("0:0[56]"));
		player().stop();
	}

	@Test
	public void cancelledRecordingTouchDiscardsTheRecording() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DingNewActivity ding = Robolectric.buildActivity(DingNewActivity.class).setup().get();
		View button = ding.findViewById(R.id.ding_voice_play_image);
		long t = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		File recorded = new File(AudioRecorder.getInstance().getOutputPath());
		t = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 10, 10, 0));
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(!recorded.exists());
	}

	@Test
	public void voiceThatFailedToPlayPlaysOnTheNextTapAndDeletingItDisablesSend() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, -1));
		DingNewActivity ding = Robolectric.buildActivity(DingNewActivity.class).setup().get();
		click(ding, R.id.ding_select_personal_relativeLayout);
		pick(ding, "李娜");
		View button = ding.findViewById(R.id.ding_voice_play_image);
		record(button);
		button.performClick();
		shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
		button.performClick();
		waitFor(() -> player().isPlaying());
		button.performClick();
		click(ding, R.id.ding_voice_delete_image);
		assertTrue(!ding.findViewById(R.id.title_send_text).isEnabled());
	}

	@Test
	public void unplayableListVoiceSaysSoAndShowsPlayAgain() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> null);
		send(2, "0101", server.saveFile("bad.amr", "#!AMR\n broken".getBytes("UTF-8")), "1", 4);
		ScheduleMainActivity main = Robolectric.buildActivity(ScheduleMainActivity.class).setup().get();
		ListView dings = list(main, R.id.ding_list);
		int position = row(dings, R.id.tv_seek_time, "0:04");
		dings.getChildAt(position - dings.getFirstVisiblePosition()).findViewById(R.id.ll_play).performClick();
		waitFor(() -> "找不到播放资源！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(R.drawable.ding_media_play, shadowOf(view(dings, position).findViewById(R.id.iv_play).getBackground()).getCreatedFromResId());
	}

	@Test
	public void leavingBeforeTheListLoadedKeepsTheScreen() {
		AppUtils.BASE_URL = "http://127.0.0.1:1/";
		Robolectric.buildActivity(ScheduleMainActivity.class).setup().pause().stop().destroy();
	}
}
