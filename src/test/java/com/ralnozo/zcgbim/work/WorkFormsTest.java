package com.ralnozo.zcgbim.work;

import static com.ralnozo.zcgbim.work.WorkTestSupport.pickedFile;
import static com.ralnozo.zcgbim.work.WorkTestSupport.shot;
import static com.ralnozo.zcgbim.work.WorkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnozo.app.work.worklog.WorkLog;
import com.ralnozo.app.work.worklog.WorkLogDetailActivity;
import com.ralnozo.app.work.worklog.WorkLogListActivity;
import com.ralnozo.app.work.worklog.WorkLogNewActivity;
import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.schedule.ScheduleDataPick;
import com.ralnozo.zcgbim.support.HttpHelper2;
import com.ralnozo.zcgbim.work.workexperience.WorkExperienceNewActivity;
import com.ralnozo.zcgbim.work.worklog.image.WorkImageGalleryActivity;
import com.ralnozo.zcgbim.work.worklog.image.WorkImageView;
import com.ralnozo.zcgbim.work.workplan.WorkPlanDetailActivity;
import com.ralnozo.zcgbim.work.workplan.WorkPlanNewActivity;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Writing, opening and editing work logs, experiences and plans, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorkFormsTest {

	private StubServer server;

	@Before
	public void setUp() {
		server = WorkTestSupport.login();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps the add-file button and hands back a picked file. */
	private static void attach(Activity a, String name) throws Exception {
		a.findViewById(R.id.select_add_file_image).performClick();
		IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, pickedFile(name, "内容 " + name));
	}

	/** Title, content, files, submit; waits until the form closes. */
	private static void submit(final Activity a, String title, String... files) throws Exception {
		type(a, R.id.work_detail_title_editText, title);
		type(a, R.id.work_detail_content_editText, title + "的内容");
		for (String f : files) {
			attach(a, f);
		}
		a.findViewById(R.id.work_commit_text).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	private JSONObject last(String table) {
		List<JSONObject> rows = server.store.table(table);
		return rows.get(rows.size() - 1);
	}

	/** The row of a list screen whose log has this title (after the list has loaded). */
	private static int rowOf(final ListView rows, final String title) throws Exception {
		final int[] found = { -1 };
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
					if (title.equals(((WorkLog) rows.getAdapter().getItem(i)).getTitle())) {
						found[0] = i;
					}
				}
				return found[0] >= 0;
			}
		});
		return found[0];
	}

	@Test
	public void writeLogFromItsListThenEditAndOpenIt() throws Exception {
		WorkLogListActivity list = Robolectric.buildActivity(WorkLogListActivity.class).setup().get();
		list.findViewById(R.id.btn_right).performClick();
		IntentForResult create = shadowOf(list).getNextStartedActivityForResult();
		WorkLogNewActivity form = Robolectric.buildActivity(WorkLogNewActivity.class, create.intent).setup().get();
		form.findViewById(R.id.select_date_relativeLayout).performClick();
		IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(ScheduleDataPick.class.getName(), pick.intent.getComponent().getClassName());
		shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("year", 2024)
				.putExtra("month", 5).putExtra("day", 6).putExtra("hour", 9).putExtra("minuts", 30));
		assertEquals("2024年05月06日 ", text(form, R.id.select_date_text));
		attach(form, "a.txt");
		LinearLayout files = (LinearLayout) form.findViewById(R.id.select_file_linearLayout);
		files.getChildAt(0).findViewById(R.id.work_log_file_name_text).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(form).getNextStartedActivity().getAction());
		files.getChildAt(0).findViewById(R.id.work_log_file_delete_text).performClick();
		assertEquals(0, files.getChildCount());
		submit(form, "周报", "photo.png", "计划.txt");

		final JSONObject row = last("worklogs");
		assertEquals("周报", row.getString("title"));
		assertEquals("2024-05-06 09:30:00", row.getString("subdate"));
		String[] urls = row.getString("urls").split(",");
		assertEquals(2, urls.length);
		assertEquals("内容 计划.txt", new String(server.savedFile(urls[1]).data, "UTF-8"));
		assertEquals("计划.txt", server.savedFile(urls[1]).fileName);
		assertTrue(urls[1].endsWith("/计划.txt"));

		// back in the list, the row opens the log for editing; the date and files stay
		shadowOf(list).receiveResult(create.intent, Activity.RESULT_OK, null);
		ListView rows = (ListView) list.findViewById(R.id.work_log_list);
		rows.performItemClick(null, rowOf(rows, "周报"), 0);
		assertTrue(text(list, R.id.work_detail_score_text).startsWith("推荐次数: "));
		shot(list, "work_log_list");
		IntentForResult open = shadowOf(list).getNextStartedActivityForResult();
		final WorkLogNewActivity edit = Robolectric.buildActivity(WorkLogNewActivity.class, open.intent).setup().get();
		assertEquals("周报的内容", text(edit, R.id.work_detail_content_editText));
		assertEquals("2024年05月06日 ", text(edit, R.id.select_date_text));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((LinearLayout) edit.findViewById(R.id.select_file_linearLayout)).getChildCount() == 2;
			}
		});
		shot(edit, "work_log_edit");
		submit(edit, "周报（改）");
		assertEquals("周报（改）的内容", row.getString("content"));
		assertEquals("2024-05-06 09:30:00", row.getString("subdate"));
		assertEquals(row.getString("urls"), TextUtils.join(",", urls));

		// opened from a shared message: reporter, title, date, content, the image and the file
		final WorkLogDetailActivity detail = Robolectric.buildActivity(WorkLogDetailActivity.class,
				new Intent().putExtra("detailId", row.getString("id"))).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				LinearLayout f = (LinearLayout) detail.findViewById(R.id.select_file_linearLayout);
				LinearLayout i = (LinearLayout) detail.findViewById(R.id.work_detail_image_LinearLayout);
				return f.getChildCount() == 1 && i.getChildCount() == 1
						&& ((ImageView) i.getChildAt(0)).getDrawable() instanceof BitmapDrawable
						&& ((BitmapDrawable) ((ImageView) i.getChildAt(0)).getDrawable()).getBitmap() != null;
			}
		});
		assertEquals("张伟", text(detail, R.id.work_detail_report_person_text));
		assertEquals("周报（改）的内容", text(detail, R.id.work_detail_content_textView));
		assertEquals("2024-05-06", text(detail, R.id.work_detail_time_textView));
		LinearLayout images = (LinearLayout) detail.findViewById(R.id.work_detail_image_LinearLayout);
		assertTrue(images.getChildAt(0) instanceof WorkImageView);
		assertTrue(text(detail, R.id.work_log_file_name_text).endsWith(".txt"));
		waitFor(new Callable<Boolean>() { // 计划.txt downloads from its URL and opens
			public Boolean call() {
				((LinearLayout) detail.findViewById(R.id.select_file_linearLayout)).getChildAt(0).performClick();
				Intent started = shadowOf(detail).getNextStartedActivity();
				return started != null && Intent.ACTION_VIEW.equals(started.getAction());
			}
		});
		shot(detail, "work_log_detail");

		// the image opens the gallery; a long press saves it
		images.getChildAt(0).performClick();
		Intent show = shadowOf(detail).getNextStartedActivity();
		assertEquals(WorkImageGalleryActivity.class.getName(), show.getComponent().getClassName());
		WorkImageGalleryActivity gallery = Robolectric.buildActivity(WorkImageGalleryActivity.class, show).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		gallery.findViewById(R.id.gallery_photoview).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.long_click_save).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("文件已保存至"));
		shot(gallery, "work_image_gallery");
	}

	@Test
	public void logEditIsSavedWhenTheFormClosesWhileUploading() throws Exception {
		List<NameValuePair> p = new ArrayList<NameValuePair>();
		p.add(new BasicNameValuePair("uid", "1"));
		p.add(new BasicNameValuePair("title", "月报"));
		p.add(new BasicNameValuePair("content", "五月的工作"));
		p.add(new BasicNameValuePair("subdate", "2024-05-06 09:30:00"));
		p.add(new BasicNameValuePair("url", ""));
		HttpHelper2.postForm("WorkLog/DoWorkLog", p);
		final JSONObject row = last("worklogs");
		WorkLog log = new WorkLog();
		log.setId(row.getString("id"));
		log.setTitle("月报");
		log.setPublishDate("2024-05-06 09:30:00");
		WorkLogNewActivity.currentLog = log;
		WorkLogNewActivity edit = Robolectric.buildActivity(WorkLogNewActivity.class,
				new Intent().putExtra("isEdit", true)).setup().get();
		type(edit, R.id.work_detail_title_editText, "月报（改）");
		type(edit, R.id.work_detail_content_editText, "五月的工作（改）");
		attach(edit, "五月.txt");
		edit.findViewById(R.id.work_commit_text).performClick();
		edit.findViewById(R.id.btn_left).performClick(); // back while the file uploads
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "月报（改）".equals(row.optString("title"));
			}
		});
		assertEquals("2024-05-06 09:30:00", row.getString("subdate"));
	}

	@Test
	public void selfRecommendNeedsLongContentAndTwoFiles() throws Exception {
		int before = server.store.table("worklogs").size();
		WorkLogNewActivity form = Robolectric.buildActivity(WorkLogNewActivity.class).setup().get();
		form.findViewById(R.id.rb_yes).performClick();
		type(form, R.id.work_detail_title_editText, "自荐");
		type(form, R.id.work_detail_content_editText, "太短");
		form.findViewById(R.id.work_commit_text).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals("自荐内容要求大于400字，请重新编辑后提交", ShadowToast.getTextOfLatestToast());
		StringBuilder longText = new StringBuilder();
		while (longText.length() < 400) {
			longText.append("工作内容");
		}
		type(form, R.id.work_detail_content_editText, longText.toString());
		attach(form, "one.txt");
		form.findViewById(R.id.work_commit_text).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast().startsWith("自荐附件");
			}
		});
		assertEquals(before, server.store.table("worklogs").size());
		shot(form, "work_log_new");
	}

	@Test
	public void experienceAndPlanSaveToTheirOwnModules() throws Exception {
		submit(Robolectric.buildActivity(WorkExperienceNewActivity.class).setup().get(), "服务体会一");
		assertEquals("服务体会一", last("workexperiences").getString("title"));

		submit(Robolectric.buildActivity(WorkPlanNewActivity.class).setup().get(), "三月规划", "p.txt");
		final JSONObject plan = last("planningreports");
		assertEquals("三月规划", plan.getString("title"));
		final WorkPlanDetailActivity detail = Robolectric.buildActivity(WorkPlanDetailActivity.class,
				new Intent().putExtra("detailId", plan.getString("id"))).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(detail, R.id.work_detail_title_textView).equals("三月规划");
			}
		});
		assertEquals("三月规划的内容", text(detail, R.id.work_detail_content_textView));
		assertEquals("张伟", text(detail, R.id.work_detail_report_person_text));
		shot(detail, "work_plan_detail");
	}
}
