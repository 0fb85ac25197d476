package com.ralnozo.zcgbim.work;

import static com.ralnozo.zcgbim.work.WorkTestSupport.pickedFile;
import static com.ralnozo.zcgbim.work.WorkTestSupport.shot;
import static com.ralnozo.zcgbim.work.WorkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnozo.app.work.worklog.WorkLogDetailActivity;
import com.ralnozo.app.work.worklog.WorkLogListActivity;
import com.ralnozo.zcgbim.MainActivity;
import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.support.HttpHelper2;
import com.ralnozo.zcgbim.work.workexperience.WorkExperienceDetailActivity;
import com.ralnozo.zcgbim.work.workmien.WorkMienDetailActivity;
import com.ralnozo.zcgbim.work.worknew.WorkNewDetailActivity;
import com.ralnozo.zcgbim.work.worknew.WorkNewView;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** The work tab of the main screen: notices, the log / policy / mien / experience lists, paging and details. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorkListsTest {

	private StubServer server;
	private MainActivity main;

	@Before
	public void setUp() {
		server = WorkTestSupport.login();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private int count(int id) {
		View v = main.findViewById(id);
		return v instanceof ListView ? ((ListView) v).getAdapter() == null ? 0 : ((ListView) v).getAdapter().getCount()
				: ((LinearLayout) v).getChildCount();
	}

	private View card(int i) {
		return ((LinearLayout) main.findViewById(R.id.ll_main_img)).getChildAt(i);
	}

	/** The card shows its downloaded picture, not the tab's default image. */
	private static boolean pictureShown(View card, int defaultImage) {
		ImageView image = (ImageView) card.findViewById(R.id.work_main_new_image);
		int plain = ((BitmapDrawable) card.getResources().getDrawable(defaultImage)).getBitmap().getPixel(0, 0);
		return image.getTag() != null && image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap() != null
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0) != plain;
	}

	/** Opens a tab of the work page and waits for its picture cards. */
	private void openTab(int tab, final int cards) throws Exception {
		main.findViewById(tab).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return count(R.id.ll_main_img) == cards;
			}
		});
	}

	private String opened(Class<?> detail) {
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(detail.getName(), open.getComponent().getClassName());
		return open.getStringExtra("infoId");
	}

	@Test
	public void logTabShowsNoticesPictureCardsRowsAndPages() throws Exception {
		String picture = HttpHelper2.uploadFile(pickedFile("card.png", "").getData().getPath());
		for (int i = 1; i <= 11; i++) {
			List<NameValuePair> p = new ArrayList<NameValuePair>();
			p.add(new BasicNameValuePair("uid", "1"));
			p.add(new BasicNameValuePair("title", "日志" + i));
			p.add(new BasicNameValuePair("content", "第" + i + "天的工作"));
			p.add(new BasicNameValuePair("subdate", String.format("2030-01-%02d 08:00:00", i)));
			p.add(new BasicNameValuePair("url", i == 11 ? picture : ""));
			HttpHelper2.postForm("WorkLog/DoWorkLog", p);
		}
		final int total = server.store.table("worklogs").size();
		openTab(R.id.work_main_log_text, 5);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return count(R.id.work_main_new_list) == 5 && pictureShown(card(0), R.drawable.work_log_default_image)
						&& ((TextView) main.findViewById(R.id.main_notice_text_show)).getText().toString().contains("欢迎使用办公平台");
			}
		});
		assertEquals("日志11", ((TextView) card(0).findViewById(R.id.work_main_new_title)).getText().toString());
		shot(main, "work_tab_logs");

		View scroll = main.findViewById(R.id.work_main_scrollview); // dragged to the end: the next page
		long t = SystemClock.uptimeMillis();
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 200, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, -20000, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, -20000, 0));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return count(R.id.work_main_new_list) == Math.min(total, 20) - 5;
			}
		});
		ListView rows = (ListView) main.findViewById(R.id.work_main_new_list);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		opened(WorkLogDetailActivity.class);
		assertEquals("日志6", WorkLogDetailActivity.currentWorkLog.getTitle());

		main.findViewById(R.id.work_main_log_image).performClick();
		assertEquals(WorkLogListActivity.class.getName(),
				shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void policyMienAndExperienceTabsOpenTheirDetails() throws Exception {
		openTab(R.id.work_main_policy_text, 2);
		card(0).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals("政策规定", open.getStringExtra("title"));
		final WorkNewDetailActivity news = Robolectric.buildActivity(WorkNewDetailActivity.class, open).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) news.findViewById(R.id.work_detail_time_textView)).getText().length() > 0;
			}
		});
		assertEquals("考勤管理办法（修订）", ((TextView) news.findViewById(R.id.work_detail_title_textView)).getText().toString());
		assertEquals("2024-03-05", ((TextView) news.findViewById(R.id.work_detail_time_textView)).getText().toString());
		WebView page = (WebView) news.findViewById(R.id.work_detail_content_textView);
		assertTrue(shadowOf(page).getLastLoadData().data.contains("每日上班须在公司范围内签到"));
		shot(news, "work_news_detail");

		openTab(R.id.work_main_mien_text, 2);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pictureShown(card(0), R.drawable.work_mien_default_image)
						&& pictureShown(card(1), R.drawable.work_mien_default_image);
			}
		});
		shot(main, "work_tab_mien");
		card(0).performClick();
		opened(WorkMienDetailActivity.class);
		WorkMienDetailActivity mien = Robolectric.buildActivity(WorkMienDetailActivity.class).setup().get();
		assertEquals("市场部季度表彰", ((TextView) mien.findViewById(R.id.work_detail_title_textView)).getText().toString());
		assertEquals(2, ((LinearLayout) mien.findViewById(R.id.work_detail_image_LinearLayout)).getChildCount());
		shot(mien, "work_mien_detail");

		main.findViewById(R.id.work_main_experience_text).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return count(R.id.ll_main_img) > 0;
			}
		});
		card(0).performClick();
		opened(WorkExperienceDetailActivity.class);
		assertEquals(((TextView) card(0).findViewById(R.id.work_main_new_title)).getText().toString(),
				WorkExperienceDetailActivity.currentExperience.getTitle());
	}

	@Test
	public void anEarlyScrollEndDoesNotBlockThePolicyList() throws Exception {
		final WorkNewView policy = new WorkNewView(main, new ImageLoader(main), 1);
		policy.loadMore(); // the scroll view's end, before the page node is known
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((LinearLayout) policy.findViewById(R.id.ll_main_img)).getChildCount() == 2;
			}
		});
	}
}
