package com.ralnozo.zcgbim.customserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.customserver.allchat.MultAllSelectMemberActivity;
import com.ralnozo.zcgbim.customserver.allchat.MultAllVideoChatActivity;
import com.ralnozo.zcgbim.customserver.audio.SingleAudioChatActivity;
import com.ralnozo.zcgbim.customserver.video.MultDealVideoRequestActivity;
import com.ralnozo.zcgbim.customserver.video.MultSelectMemberActivity;
import com.ralnozo.zcgbim.customserver.video.MultVidoeChatActivity;
import com.ralnozo.zcgbim.customserver.video.SingleDealVideoRequestActivity;
import com.ralnozo.zcgbim.customserver.video.SingleVidoeChatActivity;
import com.ralnozo.zcgbim.friend.FriendCache;
import com.ralnozo.zcgbim.group.GroupManager;
import com.ralnozo.zcgbim.push.PushPacketBuilder;
import com.ralnozo.zcgbim.push.PushService;
import com.ralnozo.zcgbim.support.AppUtils;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.support.HttpHelper2;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.ImServer;
import stubserver.Store;
import stubserver.StubServer;

/** Jobs: 1:1 voice and video calls, group and company-wide calls, with 李娜 (user 2) online on her own phone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallTest.DeviceSleep.class)
public class CallTest {

	/** The call timers' threads tick with SystemClock.sleep: off the main thread it waits, as on a device. */
	@Implements(SystemClock.class)
	public static class DeviceSleep extends ShadowPausedSystemClock {
		@Implementation
		protected static void sleep(long millis) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				ShadowPausedSystemClock.sleep(millis);
			} else {
				try {
					Thread.sleep(millis);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	private static StubServer server;

	/** Another user's phone on the IM socket: what it hears, and what it sends. */
	static final class Phone {
		final List<String> heard = new CopyOnWriteArrayList<String>();
		final Writer out;
		final String id;

		Phone(final String id) throws Exception {
			this.id = id;
			final Socket socket = new Socket("127.0.0.1", server.im.port());
			out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			new Thread(new Runnable() {
				public void run() {
					try {
						Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
						char[] buf = new char[4096];
						for (int n; (n = in.read(buf)) > 0;) {
							for (String p : new String(buf, 0, n).split(ImServer.DELIMITER)) {
								if (!p.isEmpty()) heard.add(p);
							}
						}
					} catch (Exception e) {
						// closed
					}
				}
			}).start();
			send("0000" + ImServer.f20(id) + server.store.user(id).token);
			for (int i = 0; i < 100 && !server.im.isOnline(id); i++) Thread.sleep(20);
		}

		void send(String packet) throws Exception {
			out.write(ImServer.DELIMITER + packet);
			out.flush();
		}

		/** The first packet heard with this code, running the app's main looper meanwhile. */
		String await(String code) throws Exception {
			for (int i = 0; i < 300; i++) {
				for (String p : heard) {
					if (p.startsWith(code)) return p;
				}
				idle();
				Thread.sleep(50);
			}
			throw new AssertionError(id + " heard no " + code + " in " + heard + "; server took " + server.im.received);
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start();
		AppUtils.BASE_URL = server.baseUrl();
		Store.User su = server.store.users.get(3);
		UserInfo me = new UserInfo();
		me.setUserId(su.uid());
		me.setNickname(su.nickName);
		me.setToken(su.token);
		AccountManager.setCurrentAccount(me);
		PushPacketBuilder.serverPort = server.im.port(); // what Login keeps of the company's settings
		AppUtils.maxRetryCount = server.store.company.vCount;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The app's phone: 王强 (user 3) logged in, the push service on the IM socket, camera and microphone allowed. */
	private static void signIn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		Robolectric.buildService(PushService.class).create().startCommand(0, 1);
		for (int i = 0; i < 100 && !server.im.isOnline("3"); i++) Thread.sleep(50);
		assertTrue(server.im.isOnline("3"));
	}

	/** The next activity of this class that the screen starts. */
	static Intent nextStarted(Activity activity, Class<?> c) throws Exception {
		for (int i = 0; i < 100; i++) {
			idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(c.getName())) return next;
			Thread.sleep(50);
		}
		throw new AssertionError("nothing started");
	}

	/** The next activity the app starts on its own (from the push service). */
	private static Intent appStarted() throws Exception {
		Intent intent = null;
		for (int i = 0; i < 100 && intent == null; i++) {
			idle();
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			Thread.sleep(50);
		}
		return intent;
	}

	private static CustomServiceListDetail openChat(int userId, String name) {
		Intent intent = new Intent().putExtra("userid", userId).putExtra("toNickName", name);
		return Robolectric.buildActivity(CustomServiceListDetail.class, intent).setup().get();
	}

	/** What user `to` reads of what user `from` posted in call gid. */
	private static JSONArray posted(String gid, String from, String to) throws Exception {
		return new JSONObject(HttpHelper.getAppApi("Home/SelectGroupVideoInfoListByUseridAndFuserid?gid=" + gid
				+ "&userid=" + from + "&fuserid=" + to)).getJSONArray("list");
	}

	/** What one side of a 1:1 call posts for the other (as WebRtcSession and VideoPeer do). */
	private static void post(String gid, String from, String to, String type, String text) throws Exception {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("gid", gid));
		form.add(new BasicNameValuePair("userid", from));
		form.add(new BasicNameValuePair("fuserid", to));
		form.add(new BasicNameValuePair("type", type));
		form.add(new BasicNameValuePair("strtext", Uri.encode(text)));
		assertTrue(new JSONObject(HttpHelper2.postForm("Home/DoInsertGroupVideoInfo", form)).getBoolean("flag"));
	}

	@Test
	public void outgoingVoiceCallConnectsAndHangsUp() throws Exception {
		signIn();
		Phone li = new Phone("2");
		befriendLi();
		CustomServiceListDetail chat = openChat(2, "李娜");
		chat.findViewById(R.id.custom_service_detail_bottom_audio_chat_image).performClick();
		Intent intent = nextStarted(chat, SingleAudioChatActivity.class);
		ActivityController<SingleAudioChatActivity> screen = Robolectric.buildActivity(SingleAudioChatActivity.class, intent).setup();
		SingleAudioChatActivity call = screen.get();

		// 李娜's phone rings, reads 王强's offer from the server, posts her answer and accepts
		String ring = li.await("1350");
		String gid = ring.substring(44).trim();
		JSONArray offer = posted(gid, "3", "2");
		assertEquals(1, offer.length());
		assertTrue(Uri.decode(offer.getJSONObject(0).getString("strText")).startsWith("{\"type\":\"OFFER\""));
		String answer = new JSONObject().put("type", "answer").put("sdp", "v=0\r\nm=audio 9 RTP/AVP 0\r\na=sendrecv\r\n").toString();
		post(gid, "2", "3", "1", answer);
		li.send("0351" + ImServer.f20("2") + ImServer.f20("3") + gid);

		TextView time = (TextView) call.findViewById(R.id.time_text);
		for (int i = 0; i < 200 && !time.getText().toString().startsWith("00:0"); i++) {
			idle();
			Thread.sleep(50);
		}
		assertTrue(time.getText().toString(), time.getText().toString().startsWith("00:0"));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the hang-up button is armed after 3 s
		call.findViewById(R.id.single_video_close).performClick();
		li.await("1353");
		closes(screen);

		// the call's length is kept in the chat: reopened, it shows
		ListView list = null;
		for (int i = 0; i < 100 && !shows(list, "语音交流时长00:0"); i++) {
			list = (ListView) openChat(2, "李娜").findViewById(R.id.custom_service_detail_listView);
			Thread.sleep(50);
		}
		assertTrue(shows(list, "语音交流时长00:0"));
	}

	/** 李娜 in the friends list, as the friends tab keeps her. */
	private static void befriendLi() {
		if (FriendCache.findFriend("2") == null) {
			UserInfo friend = new UserInfo();
			friend.setUserId("2");
			friend.setNickname("李娜");
			FriendCache.addFriend(friend);
		}
	}

	/** The screen finishes; the host then destroys it. */
	private static void closes(ActivityController<?> screen) throws Exception {
		for (int i = 0; i < 100 && !screen.get().isFinishing(); i++) {
			idle();
			Thread.sleep(50);
		}
		assertTrue(screen.get().isFinishing());
		screen.pause().stop().destroy();
	}

	private static boolean shows(ListView list, String text) {
		for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (((CustomServiceMessage) list.getAdapter().getItem(i)).getContent().startsWith(text)) return true;
		}
		return false;
	}

	@Test
	public void incomingVideoCallRefused() throws Exception {
		signIn();
		Thread.sleep(2000); // ChatSessionManager drops a call request within 2 s of the last (an earlier test's hang-up)
		Phone li = new Phone("2");
		String gid = "0123456789abcdef0123456789abcdef";
		li.send("0310" + ImServer.f20("2") + ImServer.f20("3") + gid);
		Intent intent = appStarted();
		assertEquals(SingleVidoeChatActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<SingleVidoeChatActivity> call = Robolectric.buildActivity(SingleVidoeChatActivity.class, intent).setup();
		Intent ask = nextStarted(call.get(), SingleDealVideoRequestActivity.class);
		ActivityController<SingleDealVideoRequestActivity> deal = Robolectric.buildActivity(SingleDealVideoRequestActivity.class, ask).setup();
		deal.get().findViewById(R.id.deal_video_refuse_linearLayout).performClick();
		assertEquals(gid, li.await("1312").substring(44).trim());
		closes(deal);
		call.pause().resume(); // back on the call screen, which closes
		closes(call);
	}

	@Test
	public void companyMeetingRingsWhoIsPicked() throws Exception {
		signIn();
		Phone li = new Phone("2");
		befriendLi();
		// the main screen's top popup: 视频会议
		ActivityController<MultAllSelectMemberActivity> pick = Robolectric.buildActivity(MultAllSelectMemberActivity.class,
				new Intent().putExtra("isAudioChat", false)).setup();
		TextView confirm = (TextView) pick.get().findViewById(R.id.group_select_confirm_textview);
		assertFalse(confirm.isEnabled()); // nobody picked but me
		assertEquals("确定", confirm.getText().toString());
		ListView members = (ListView) pick.get().findViewById(R.id.contact_list);
		int at = 0;
		while (!((UserInfo) members.getAdapter().getItem(at)).getUserId().equals("2")) at++;
		members.performItemClick(null, at, 0);
		assertTrue(confirm.isEnabled());
		assertEquals("确定(2)", confirm.getText().toString());

		confirm.performClick();
		ActivityController<MultAllVideoChatActivity> meeting = Robolectric.buildActivity(MultAllVideoChatActivity.class,
				nextStarted(pick.get(), MultAllVideoChatActivity.class)).setup();
		String ring = li.await("1510");
		assertEquals("3", ring.substring(4, 24).trim());
		assertEquals(MultAllVideoChatActivity.meetingId, ring.substring(24, 56));
		// the server keeps the ring for members who are offline
		boolean kept = false;
		for (JSONObject m : server.store.table("groupvideomessages")) kept |= m.getString("remark").startsWith(ring.substring(0, 56));
		assertTrue(kept);

		meeting.get().findViewById(R.id.single_video_close).performClick();
		li.await("1513");
		closes(meeting);
	}

	/** 李娜's room client in a group call: in the call's room, her camera published; the room's events she gets. */
	static final class Room implements b.a.a.b.d_2 {
		final List<String> events = new CopyOnWriteArrayList<String>();
		final b.a.a.b.b_2 client;

		Room(String callId) throws Exception {
			b.a.a.c.a_2 thread = new b.a.a.c.a_2();
			thread.a();
			client = new b.a.a.b.b_2(thread, System.getProperty("zcgbim.server") + "room", this);
			client.a();
			for (int i = 0; i < 100 && !client.b(); i++) Thread.sleep(20);
			client.a("2", callId, true, 1);
			client.a("v=0\r\nm=video 9 RTP/AVP 96\r\na=sendonly\r\n", false, 2);
		}

		public void a(b.a.a.b.f response) {
		}

		public void a(b.a.a.b.c_2 error) {
		}

		public void a(b.a.a.b.e event) {
			events.add(event.b() + " " + event.a());
		}

		public void d() {
		}

		public void e() {
		}

		/** Waits for an event holding this text, running the app's main looper meanwhile. */
		void await(String text) throws Exception {
			for (int i = 0; i < 200; i++) {
				for (String e : events) {
					if (e.contains(text)) return;
				}
				idle();
				Thread.sleep(50);
			}
			throw new AssertionError("no " + text + " in " + events);
		}
	}

	@Test
	public void outgoingGroupVideoCall() throws Exception {
		signIn();
		Phone li = new Phone("2");
		Phone zhang = new Phone("1");
		GroupManager.fetchGroups(null); // as the main screen does
		for (int i = 0; i < 100 && GroupManager.findGroup("1001") == null; i++) Thread.sleep(50);
		Intent group = new Intent().putExtra("userid", 1001).putExtra("toNickName", "项目组").putExtra("isGroupChat", true);
		CustomServiceListDetail chat = Robolectric.buildActivity(CustomServiceListDetail.class, group).setup().get();
		chat.findViewById(R.id.custom_service_detail_bottom_video_chat_image).performClick();
		MultSelectMemberActivity pick = Robolectric.buildActivity(MultSelectMemberActivity.class,
				nextStarted(chat, MultSelectMemberActivity.class)).setup().get();
		TextView confirm = (TextView) pick.findViewById(R.id.group_select_confirm_textview);
		assertFalse(confirm.isEnabled()); // nobody picked yet
		ListView members = (ListView) pick.findViewById(R.id.contact_list);
		for (int i = 0; i < members.getCount(); i++) members.performItemClick(null, i, i); // 张伟, 李娜 (and himself)
		assertEquals("确定(3)", confirm.getText().toString());
		confirm.performClick();
		Thread.sleep(200);
		confirm.performClick(); // a second tap starts no second call
		ActivityController<MultVidoeChatActivity> screen = Robolectric.buildActivity(MultVidoeChatActivity.class,
				nextStarted(pick, MultVidoeChatActivity.class)).setup();
		idle();
		for (Intent next; (next = shadowOf(pick).getNextStartedActivity()) != null;) {
			assertFalse(next.toString(), next.getComponent() != null
					&& next.getComponent().getClassName().equals(MultVidoeChatActivity.class.getName()));
		}
		MultVidoeChatActivity call = screen.get();
		String ring = li.await("1410");
		assertEquals(ring, zhang.await("1410"));
		assertTrue(ring, ring.matches("1410 +3 +1001\\w{32},3,[12],[12]"));

		// 李娜 joins the room: her circle shows, and a tap on it mutes her, through the room
		Room room = new Room(ring.substring(44, 76));
		LinearLayout strip = (LinearLayout) call.findViewById(R.id.mult_video_layout_h_scrollview_linear);
		View her = null; // beside the renderers and 张伟's "invited" circle
		for (int i = 0; i < 100 && (her == null || strip.getChildCount() < 3); i++) {
			idle();
			for (int c = 0; c < strip.getChildCount(); c++) {
				if (strip.getChildAt(c).hasOnClickListeners()) her = strip.getChildAt(c);
			}
			Thread.sleep(50);
		}
		her.performClick();
		room.await("message=2_1_0_1");

		// 张伟 refuses; invited again, he rings again
		zhang.send("0412" + ImServer.f20("1") + ImServer.f20("1001") + ring.substring(44));
		li.await("1412");
		for (int i = 0; i < 100 && strip.getChildCount() > 2; i++) {
			idle();
			Thread.sleep(50);
		}
		call.findViewById(R.id.single_video_invite).performClick();
		ActivityController<MultSelectMemberActivity> invite = Robolectric.buildActivity(MultSelectMemberActivity.class,
				nextStarted(call, MultSelectMemberActivity.class)).setup();
		members = (ListView) invite.get().findViewById(R.id.contact_list);
		for (int i = 0; i < members.getCount(); i++) members.performItemClick(null, i, i); // only 张伟 can be picked
		invite.get().findViewById(R.id.group_select_confirm_textview).performClick();
		assertTrue(zhang.await("1414").endsWith(ring.substring(44, 76) + ",1"));
		closes(invite);

		call.findViewById(R.id.single_video_close).performClick();
		li.await("1413");
		closes(screen);
	}

	@Test
	public void incomingGroupVideoCall() throws Exception {
		signIn();
		Phone li = new Phone("2");
		String callId = "fedcba9876543210fedcba9876543210";
		Room room = new Room(callId); // 李娜 calls group 1001: she is in the room and rings 张伟 and 王强
		li.send("0410" + ImServer.f20("2") + ImServer.f20("1001") + callId + ",2,1,3");
		Intent intent = appStarted();
		assertEquals(MultVidoeChatActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<MultVidoeChatActivity> screen = Robolectric.buildActivity(MultVidoeChatActivity.class, intent).setup();
		ImageView audio = (ImageView) screen.get().findViewById(R.id.enable_audio);
		audio.performClick(); // a tap on his microphone before the call is up does nothing
		ActivityController<MultDealVideoRequestActivity> deal = Robolectric.buildActivity(MultDealVideoRequestActivity.class,
				nextStarted(screen.get(), MultDealVideoRequestActivity.class)).setup();
		assertEquals("李娜", ((TextView) deal.get().findViewById(R.id.deal_video_nickname)).getText().toString());
		deal.get().findViewById(R.id.deal_video_agree_linearLayout).performClick();
		closes(deal);
		screen.pause().resume(); // back on the call screen, which joins the room
		room.await("participantJoined {id=3}");

		// he publishes, and 4 s later takes her stream: the call's timer runs
		room.await("participantPublished");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		TextView time = (TextView) screen.get().findViewById(R.id.time_text);
		for (int i = 0; i < 100 && !time.getText().toString().startsWith("00:0"); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // his 4 s wait may start after the idle above
			Thread.sleep(50);
		}
		assertTrue(time.getText().toString(), time.getText().toString().startsWith("00:0"));

		// she mutes him: his microphone goes off
		room.client.b(callId, "2", "3_1_0_1", 3);
		for (int i = 0; i < 100 && shadowOf(audio.getDrawable()).getCreatedFromResId() != R.drawable.un_enable_audio; i++) {
			idle();
			Thread.sleep(50);
		}
		assertEquals(R.drawable.un_enable_audio, shadowOf(audio.getDrawable()).getCreatedFromResId());
		audio.performClick(); // he turns it back on himself
		assertEquals(R.drawable.enable_audio, shadowOf(audio.getDrawable()).getCreatedFromResId());

		screen.get().findViewById(R.id.single_video_close).performClick();
		assertEquals(callId + ",3,2,1", li.await("1413").substring(44));
		room.await("name=3");
		closes(screen);
	}
}
