package com.ralnozo.zcgbim.customserver.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.search.core.PoiInfo;
import com.ralnozo.zcgbim.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Jobs: send a location (map, nearby places, search) and show a received one. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

	@Before
	public void setUp() {
		// the device's position (Baidu location stand-in) near Tiananmen, Beijing
		System.setProperty("zcgbim.location", "39.903182,116.397755,北京市东城区东长安街,北京市");
	}

	@After
	public void tearDown() {
		System.clearProperty("zcgbim.location");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static PoiInfo row(ListView list, int i) {
		return (PoiInfo) list.getAdapter().getItem(i);
	}

	@Test
	public void sendLocationWithSearch() {
		// the chat screen's location button: startActivityForResult(new Intent(this, SendLocation.class), 6)
		SendLocation send = Robolectric.buildActivity(SendLocation.class).setup().get();
		idle();
		ListView list = (ListView) send.findViewById(R.id.send_location_list);
		assertTrue(list.getAdapter().getCount() > 2);
		assertEquals("东城区东长安街", row(list, 0).name); // the fix's own address, selected first
		assertEquals("天安门广场", row(list, 1).name);

		send.findViewById(R.id.title_textview).performClick();
		Intent searchIntent = shadowOf(send).getNextStartedActivity();
		SearchLocation search = Robolectric.buildActivity(SearchLocation.class, searchIntent).setup().get();
		idle();
		EditText keyword = (EditText) search.findViewById(R.id.friend_add_search_edittext);
		search.findViewById(R.id.send_location_confirm_textview).performClick();
		assertEquals("请输入搜索内容!", ShadowToast.getTextOfLatestToast());
		keyword.setText("火星");
		search.findViewById(R.id.send_location_confirm_textview).performClick();
		idle();
		assertEquals("未找到结果", ShadowToast.getTextOfLatestToast());
		keyword.setText("王府井");
		search.findViewById(R.id.send_location_confirm_textview).performClick();
		idle();
		ListView found = (ListView) search.findViewById(R.id.send_location_list);
		assertEquals(1, found.getAdapter().getCount());
		assertEquals("王府井书店", row(found, 0).name);
		found.performItemClick(found.getChildAt(0), 0, 0);
		assertTrue(search.isFinishing());
		shadowOf(send).receiveResult(searchIntent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		idle();

		list.performItemClick(null, 1, 0); // the first place near the searched point
		PoiInfo chosen = row(list, 1);
		send.findViewById(R.id.send_location_confirm_textview).performClick();
		idle();
		assertTrue(send.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
		Intent data = shadowOf(send).getResultIntent();
		assertEquals(chosen.name, data.getStringExtra("name"));
		assertEquals(chosen.address, data.getStringExtra("address"));
		assertEquals(chosen.location.latitude, data.getDoubleExtra("lat", 0), 1e-9);
		assertEquals(chosen.location.longitude, data.getDoubleExtra("lon", 0), 1e-9);
		assertTrue(new File(data.getStringExtra("localUrl")).length() > 0);
	}

	@Test
	public void sendOwnAddress() {
		SendLocation send = Robolectric.buildActivity(SendLocation.class).setup().get();
		idle();
		send.findViewById(R.id.send_location_confirm_textview).performClick(); // the fix's own address, selected first
		idle();
		Intent data = shadowOf(send).getResultIntent();
		assertEquals("东城区东长安街", data.getStringExtra("name"));
		assertEquals("北京市东城区东长安街", data.getStringExtra("address"));
	}

	@Test
	public void showLocationAndAskForRoute() {
		// a location message tapped in the chat (ChatMessageViewHolder.showLocationListener)
		Intent intent = new Intent().putExtra("lat", 39.914870).putExtra("lon", 116.410433)
				.putExtra("name", "王府井书店").putExtra("address", "北京市东城区王府井大街218号");
		ShowLocation show = Robolectric.buildActivity(ShowLocation.class, intent).setup().get();
		assertEquals("王府井书店", ((TextView) show.findViewById(R.id.show_location_name)).getText().toString());
		assertEquals("北京市东城区王府井大街218号",
				((TextView) show.findViewById(R.id.show_location_address)).getText().toString());
		idle(); // the device's fix arrives
		show.findViewById(R.id.show_location_navigation).performClick();
		Dialog navigation = ShadowDialog.getLatestDialog();
		assertTrue(navigation instanceof NavigationDialog);
		navigation.findViewById(R.id.dialog_left_btn).performClick();
		// no map app on this device: the dialog offers to install it
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("您尚未安装百度地图app或app版本过低，点击确认安装？",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
