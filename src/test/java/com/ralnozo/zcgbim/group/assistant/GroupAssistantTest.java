package com.ralnozo.zcgbim.group.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.ralnozo.zcgbim.MainActivity;
import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.Login;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.friend.FriendCache;
import com.ralnozo.zcgbim.group.GroupManager;
import com.ralnozo.zcgbim.personal.PersonalMainSetting;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** The group assistant (send one message to several friends) through the app's screens against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class GroupAssistantTest {

	private static StubServer server;
	private static final List<ActivityController<MainActivity>> mains = new ArrayList<>();

	@BeforeClass
	public static void startServer() {
		server = StubServer.start();
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 300 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertTrue(done.call());
	}

	/** Login as a user runs it, then the main screen it opens. */
	private static void login(String name, String password) throws Exception {
		FriendCache.needsRefresh = true;
		GroupManager.needsRefresh = true;
		AccountManager.setCurrentAccount(new UserInfo());
		final Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.login_name_edittext)).setText(name);
		((EditText) login.findViewById(R.id.login_password_edittext)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
		final Intent[] next = new Intent[1];
		waitFor(() -> next[0] != null || (next[0] = shadowOf(login).getNextStartedActivity()) != null);
		mains.add(Robolectric.buildActivity(MainActivity.class, next[0]).setup());
	}

	/** The main screens end as the app's would (logout finishes them; the last one at the app's exit): their chat lists stop listening to the push socket. */
	@After
	public void destroyMainScreens() {
		for (ActivityController<MainActivity> main : mains) main.destroy();
		mains.clear();
	}

	private static <T extends Activity> T open(Activity from, Class<T> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	@Test
	public void sentMessageClosesTheListAndStaysWithItsAccount() throws Exception {
		login("13800000001", "pass1");
		waitFor(() -> FriendCache.getVisibleFriends().size() == 2);

		// 张伟 picks both friends on the list's "new" screen and goes on to write the message
		GroupAssistantListActivity list = Robolectric.buildActivity(GroupAssistantListActivity.class).setup().get();
		list.findViewById(R.id.group_select_confirm_textview).performClick();
		Intent forSelect = shadowOf(list).getNextStartedActivity();
		GroupAssistantSelectListActivity select = Robolectric.buildActivity(GroupAssistantSelectListActivity.class, forSelect).setup().get();
		ListView contacts = (ListView) select.findViewById(R.id.contact_list);
		for (int i = 0; i < 2; i++) {
			contacts.performItemClick(contacts.getAdapter().getView(i, null, contacts), i, i);
		}
		select.findViewById(R.id.group_select_confirm_textview).performClick();
		GroupAssistantSendActivity send = open(select, GroupAssistantSendActivity.class);
		// the select screen's result closes the list behind the message screen
		shadowOf(list).receiveResult(forSelect, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		assertTrue(list.isFinishing());

		((EditText) send.findViewById(R.id.custom_service_detail_bottom_edit)).setText("明天九点开会");
		send.findViewById(R.id.custom_service_detail_bottom_select).performClick();
		waitFor(send::isFinishing);
		assertEquals("明天九点开会", GroupAssistantStorage.getItems().get(0).getContent());

		// 张伟 logs out; 王强, who never used the assistant, logs in on the same phone: his list is empty
		Robolectric.buildActivity(PersonalMainSetting.class).setup().get().findViewById(R.id.personal_main_setting_exit).performClick();
		login("13800000003", "pass3");
		GroupAssistantListActivity his = Robolectric.buildActivity(GroupAssistantListActivity.class).setup().get();
		assertEquals(0, ((ListView) his.findViewById(R.id.group_assistant_listView)).getAdapter().getCount());
	}
}
