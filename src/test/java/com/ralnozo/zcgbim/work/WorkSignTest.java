package com.ralnozo.zcgbim.work;

import static com.ralnozo.zcgbim.work.WorkTestSupport.shot;
import static com.ralnozo.zcgbim.work.WorkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.support.AppUtils;
import com.ralnozo.zcgbim.util.dialog.ResultDialog;
import com.ralnozo.zcgbim.work.worksign.WorkSignActivity;
import com.ralnozo.zcgbim.work.worksign.WorkSignMoreActivity;
import com.ralnozo.zcgbim.work.worksign.WorkSignMoreDetailActivity;
import com.ralnozo.zcgbim.work.worksign.WorkSignRemarkActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Attendance: sign-in by the company's range, out-of-range remark, GPS off, leave requests and the records. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorkSignTest {

	private StubServer server;
	private LocationManager location;

	@Before
	public void setUp() {
		server = WorkTestSupport.login();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setLocationEnabled(true);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@After
	public void clearPosition() {
		System.clearProperty("zcgbim.location");
	}

	/** Opens the sign-in screen at a position and waits for the fix and the company's range. */
	private static WorkSignActivity signScreenAt(String position) throws Exception {
		System.setProperty("zcgbim.location", position);
		final WorkSignActivity a = Robolectric.buildActivity(WorkSignActivity.class).setup().get();
		final Field range = WorkSignActivity.class.getDeclaredField("allowedRange");
		range.setAccessible(true);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return a.address.length() > 0 && range.getInt(a) > 0;
			}
		});
		return a;
	}

	private JSONObject clockAndWait(Activity a, Runnable action) throws Exception {
		final List<JSONObject> rows = server.store.table("attendance");
		final int before = rows.size();
		action.run();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows.size() > before;
			}
		});
		return rows.get(rows.size() - 1);
	}

	@Test
	public void signInInRangeOutOfRangeWithRemarkAndGpsOff() throws Exception {
		final WorkSignActivity inside = signScreenAt("39.9152,116.4042,北京市东城区示例大厦1号,北京");
		JSONObject row = clockAndWait(inside, new Runnable() {
			public void run() {
				inside.findViewById(R.id.work_main_clock).performClick();
			}
		});
		assertEquals(0, row.getInt("type"));
		assertEquals("北京市东城区示例大厦", row.getString("address"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof ResultDialog;
			}
		});

		final WorkSignActivity outside = signScreenAt("39.9600,116.4500,北京市朝阳区示例路8号,北京");
		outside.findViewById(R.id.work_main_clock).performClick();
		final Dialog remark = ShadowDialog.getLatestDialog();
		((EditText) remark.findViewById(R.id.work_sign_out_content)).setText("拜访客户");
		shot(outside, "work_sign");
		row = clockAndWait(outside, new Runnable() {
			public void run() {
				remark.findViewById(R.id.dialog_confirm_text).performClick();
			}
		});
		assertEquals(5, row.getInt("type"));
		assertEquals("拜访客户", row.getString("remarks"));
		assertEquals("北京市朝阳区示例路8号", row.getString("address"));

		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		outside.findViewById(R.id.work_main_clock).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof GpsDisabledDialog);
	}

	@Test
	public void clockInAfterAFailedRangeLoadWaitsForTheRange() throws Exception {
		AppUtils.BASE_URL = "http://127.0.0.1:1/"; // the company's range can't be loaded at first
		System.setProperty("zcgbim.location", "39.9152,116.4042,北京市东城区示例大厦1号,北京");
		final WorkSignActivity a = Robolectric.buildActivity(WorkSignActivity.class).setup().get();
		Thread.sleep(500);
		AppUtils.BASE_URL = server.baseUrl();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.address.length() > 0;
			}
		});
		a.findViewById(R.id.work_main_clock).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("正在获取打卡位置，请稍后重试", ShadowToast.getTextOfLatestToast());
		final Field range = WorkSignActivity.class.getDeclaredField("allowedRange");
		range.setAccessible(true);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return range.getInt(a) > 0;
			}
		});
		JSONObject row = clockAndWait(a, new Runnable() {
			public void run() {
				a.findViewById(R.id.work_main_clock).performClick();
			}
		});
		assertEquals(0, row.getInt("type"));
	}

	@Test
	public void leaveNeedsRemarkAndRecordsListEachKind() throws Exception {
		System.setProperty("zcgbim.location", "39.9152,116.4042,北京市东城区示例大厦1号,北京");
		final WorkSignRemarkActivity leave = Robolectric.buildActivity(WorkSignRemarkActivity.class,
				new Intent().putExtra("type", 1)).setup().get();
		assertEquals("请假", ((TextView) leave.findViewById(R.id.tv_title)).getText().toString());
		leave.findViewById(R.id.work_commit_text).performClick();
		assertEquals("备注内容不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) leave.findViewById(R.id.work_sign_content_editText)).setText("病假一天");
		shot(leave, "work_sign_leave");
		JSONObject row = clockAndWait(leave, new Runnable() {
			public void run() {
				leave.findViewById(R.id.work_commit_text).performClick();
			}
		});
		assertEquals(1, row.getInt("type"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return leave.isFinishing();
			}
		});

		final WorkSignMoreActivity records = Robolectric.buildActivity(WorkSignMoreActivity.class).setup().get();
		records.findViewById(R.id.work_sign_more_leave_text).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) records.findViewById(R.id.work_sign_more_list);
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		shot(records, "work_sign_records");
		ListView list = (ListView) records.findViewById(R.id.work_sign_more_list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent open = shadowOf(records).getNextStartedActivity();
		WorkSignMoreDetailActivity detail = Robolectric.buildActivity(WorkSignMoreDetailActivity.class, open).setup().get();
		assertEquals("病假一天", ((TextView) detail.findViewById(R.id.work_sign_more_detail_remark)).getText().toString());
		shot(detail, "work_sign_detail");
	}
}
