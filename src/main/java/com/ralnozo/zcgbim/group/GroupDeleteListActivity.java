/*
 * Screen for choosing members of a group and removing them. It reads the group id from the intent,
 * looks the group up and lists its members sorted by name. A search box filters them into
 * shownMembers, and tapping a row toggles selection, adds or removes an avatar in the header strip
 * and updates the confirm button. Confirm sends the removal request on a worker thread guarded by
 * the deleting flag. On a success flag it drops those members, notifies through PushService,
 * stores a notice in the group's chat session and closes with RESULT_OK. members and the selection
 * lists are read and changed by both the UI thread and that worker.
 */
package com.ralnozo.zcgbim.group;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.customserver.ChatSession;
import com.ralnozo.zcgbim.customserver.ChatSessionManager;
import com.ralnozo.zcgbim.customserver.CustomServiceMessage;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.database.MessageStore;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.group.adapter.GroupDeleteListAdapter;
import com.ralnozo.zcgbim.group.holder.GroupInfo;
import com.ralnozo.zcgbim.friend.view.FriendQuickAlphabeticBar;
import com.ralnozo.zcgbim.push.PushService;
import com.ralnozo.zcgbim.support.AppUtils;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.util.CallDurationTracker;
import com.ralnozo.zcgbim.utils.ImageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class GroupDeleteListActivity extends BaseActivity {
	private List<UserInfo> members;
	/**
	 * selectedMembers and removedMembers are added to and removed from together in
	 * onMemberSelected. The first drives the button count and the avatar callback; the second
	 * feeds the request.
	 */
	private List<UserInfo> selectedMembers = new ArrayList<>();
	private List<UserInfo> removedMembers = new ArrayList<>();
	/**
	 * Row clicks index this list, so it must be the list the current adapter shows. With no filter
	 * it is the same object as members, so sorting it sorts members too.
	 */
	private List<UserInfo> shownMembers = new ArrayList<>();
	private TextView confirmButton;
	private EditText searchEdit;
	private ListView contactList;
	private GroupDeleteListAdapter adapter;
	private FriendQuickAlphabeticBar quickBar;
	private LinearLayout headPhotoLayout;
	private ImageLoader photoLoader;
	private ImageView backButton;
	private String groupId;
	private GroupInfo group;
	/**
	 * Keyed by the member's user id as an Integer so removeAvatar can find the header view again.
	 */
	private HashMap<Integer, ImageView> avatarViews = new HashMap<>();
	private MessageStore localDatabase;
	private volatile boolean deleting = false;
	private MemberAvatarLoader avatarCallback = new MemberAvatarLoader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_delete_list_activity);
		this.photoLoader = new ImageLoader(this);
		// The group found here is used directly by loadMembers.
		this.groupId = this.getIntent().getStringExtra("groupid");
		this.group = GroupManager.findGroup(this.groupId);
		localDatabase = new MessageStore(this);
		initViews();
		loadMembers();
	}

	private void loadMembers() {
		this.members = this.group.getUnlinkedMembers();
		// No copy is made, so showMembers sorts members in place.
		this.shownMembers = this.members;
		showMembers(this.shownMembers);
	}

	private void initViews() {
		this.headPhotoLayout = (LinearLayout) findViewById(R.id.group_select_headphoto_linearLayout);
		this.searchEdit = (EditText) findViewById(R.id.forward_search_edittext);
		this.searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					String keyWord = s.toString().trim();
					if (!TextUtils.isEmpty(keyWord)) {
						// Filtering always starts from the full list. A blank or whitespace-only
						// keyword restores members itself.
						shownMembers = new ArrayList<>();
						for (int i = 0; i < members.size(); i++) {
							if (members.get(i).matchesKeyword(keyWord)) {
								shownMembers.add(members.get(i));
							}
						}
					} else {
						shownMembers = members;
					}
					// Each keystroke builds a fresh adapter over the new list.
					showMembers(shownMembers);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
		this.backButton = (ImageView) findViewById(R.id.left_bnt);
		this.backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		this.confirmButton = (TextView) findViewById(R.id.group_select_confirm_textview);
		this.confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						// The check and set happen under one lock, so a second tap while a removal
						// runs returns at once. The flag is cleared afterwards even on failure,
						// since removeSelectedMembers catches its own exceptions.
						synchronized (GroupDeleteListActivity.this) {
							if (deleting) {
								return;
							}
							deleting = true;
						}
						removeSelectedMembers();
						deleting = false;
					}

					private void removeSelectedMembers() {
						try {
							// Example: ids 7 and 12 build ",7,12", and replaceFirst strips the
							// leading comma to give "7,12".
							String memberIds = "";
							for (int i = 0; i < removedMembers.size(); i++) {
								memberIds += "," + String.valueOf(removedMembers.get(i).getUserId());
							}
							memberIds = memberIds.replaceFirst(",", "");
							// The response is read as JSON with a boolean "flag" and a string
							// "msg".
							String data = HttpHelper.getAppApi("Chat/RemoveGroupMemberInfo?gid=" + groupId + "&memberIds="
									+ memberIds + "&uid="
									+ String.valueOf(AccountManager.getCurrentAccount().getUserId()));
							if (!TextUtils.isEmpty(data)) {
								JSONObject dataObject = new JSONObject(data);
								boolean flag = dataObject.getBoolean("flag");
								String msg = dataObject.getString("msg");
								// The server message is shown whether or not the removal
								// succeeded. When flag is false nothing else happens and the
								// screen stays open.
								if (!TextUtils.isEmpty(msg)) {
									showToastOnActivity(msg);
								}
								if (flag && group != null) {
									// Removing through the iterator lets members be pruned while
									// it is being walked; members match removed entries by equal
									// user ids.
									for (Iterator<UserInfo> iter = members.iterator(); iter.hasNext();) {
										UserInfo member = iter.next();
										for (int i = 0; i < removedMembers.size(); i++) {
											if (member.getUserId()
													.equals(removedMembers.get(i).getUserId())) {
												iter.remove();
											}
										}
									}
									// The pruned list is handed to both the group and GroupManager
									// before notifying.
									group.setMembers(members);
									GroupManager.setContacts(members);
									// The first push goes to group.getMemberIds() after the
									// update; the second goes to the removed ids string built
									// above.
									PushService.sendMessage("0210", AccountManager.getCurrentAccount().getUserId(), group.getGroupId(), "",
											"", group.getMemberIds());
									PushService.sendMessage("0212", AccountManager.getCurrentAccount().getUserId(), group.getGroupId(), "",
											"", memberIds);
									// Names are joined with "、": "A", "B" builds "、A、B", and
									// replaceFirst makes it "A、B".
									String movedMemberNames = "";
									for (int i = 0; i < removedMembers.size(); i++) {
										movedMemberNames += "、" + removedMembers.get(i).getNickname();
									}
									movedMemberNames = movedMemberNames.replaceFirst("、", "");
									String movedTips = "您将" + movedMemberNames + "移出了工作组";
									CustomServiceMessage message = createMessage();
									message.setContent(movedTips);
									message.setType(6);
									saveGroupMessage(message, group, true);
									// The result and finish must run on the UI thread because this
									// code is on the worker thread.
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											setResult(RESULT_OK);
											finish();
										}
									});
								}
							} else {
								// An empty response counts as failure.
								showToastOnActivity("移除成员失败");
							}
						} catch (Exception e) {
							e.printStackTrace();
							showToastOnActivity("移除成员失败");
						}
					}
				}).start();
			}
		});
		this.contactList = (ListView) findViewById(R.id.contact_list);
		this.quickBar = (FriendQuickAlphabeticBar) findViewById(R.id.fast_scroller);

		this.contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				try {
					UserInfo member = shownMembers.get(arg2);
					onMemberSelected(member);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@SuppressLint("SimpleDateFormat")
	private CustomServiceMessage createMessage() {
        // The server date and timestamp are filled in only when the callback runs; the sender is
        // set right away.
        final CustomServiceMessage message = new CustomServiceMessage();
		message.setValid(true);
		CallDurationTracker.fetchServerTime(new CallDurationTracker.DurationCallback() {
            @Override
            public void onTime(String time, long millis) {
                message.setServerDate(time);
                message.setTimestamp(millis);
            }
        });

		message.setFromUserId(AccountManager.getCurrentAccount().getUserId());
		return message;
	}

	/**
	 * Finds the group's chat session, or creates one, and moves it to the front of the session
	 * list. It then appends the message, bumps the unread count and optionally persists the
	 * message. Any exception is only printed.
	 */
	private void saveGroupMessage(CustomServiceMessage message, GroupInfo conversation, boolean isSend) {
		try {
			List<ChatSession> chatSessions = ChatSessionManager.getSessions();
            ChatSession currentSession = null;
			int index = -1;
			for (int i = 0; i < chatSessions.size(); i++) {
				ChatSession session = chatSessions.get(i);
				if (session.isSameSession(Integer.valueOf(conversation.getGroupId()), true)) {
					index = i;
					break;
				}
			}
			// 将该群会话移到列表顶部
			if (index >= 0) {
                currentSession = chatSessions.get(index);
				chatSessions.remove(index);
			} else {
                currentSession = new ChatSession(true);
			}
			if (chatSessions.size() > 0) {
				chatSessions.add(0, currentSession);
			} else {
				chatSessions.add(currentSession);
			}
			if (conversation != null) {
				currentSession.setDraft(conversation.getPhotoUrl());
				currentSession.setPreviewText(conversation.getAvatarUrl());
			}
			currentSession.setTitle(conversation.getName());
			currentSession.setId(Integer.valueOf(conversation.getGroupId()));
			// The unread count rises before saving and is lowered again if the save fails.
			currentSession.increaseUnread();
			List<CustomServiceMessage> messages = currentSession.getMessages();
			if (messages == null) {
				messages = new ArrayList<>();
			}
			message.setFromUserId(AccountManager.getCurrentAccount().getUserId());
			// This overrides the valid flag from createMessage. The message is hidden and gets a
			// 32-character token, a UUID with its four dashes removed.
			message.setValid(false);
			String token = UUID.randomUUID().toString().replaceAll("-", "");
			message.setToken(token);
			message.setVisible(false);
			messages.add(message);
			currentSession.setMessages(messages);
			currentSession.setLastMessage(message);
			// Only persisted when isSend is true. On a failed save the message and unread bump are
			// undone, but the session stays moved to the front.
			if (isSend) {
				// 保存失败时撤回该消息
				boolean saved = localDatabase.saveMessage(currentSession);
				if (!saved) {
					messages.remove(message);
                    currentSession.decreaseUnread();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The current user can never be selected. The branch is chosen by the member's selected state
	 * before the toggle.
	 */
	public void onMemberSelected(UserInfo member) {
		try {
			if (!member.getUserId().equals(AccountManager.getCurrentAccount().getUserId())) {
				if (!member.isSelected()) {
					this.selectedMembers.add(member);
					this.removedMembers.add(member);
					addAvatar(member);
					// Clearing the search fires afterTextChanged, which restores the full list so
					// the selection stays visible.
					if (!TextUtils.isEmpty(this.searchEdit.getText().toString().trim())) {
						this.searchEdit.setText("");
					}
				} else {
					this.selectedMembers.remove(member);
					this.removedMembers.remove(member);
					removeAvatar(member);
				}
				member.setSelected(!member.isSelected());
				if (this.adapter != null) {
					this.adapter.notifyDataSetChanged();
				}
				// With nothing selected the button is disabled and gray; otherwise it shows the
				// count, e.g. "删除(2)".
				if (this.selectedMembers.size() < 1) {
					this.confirmButton.setEnabled(false);
					this.confirmButton.setTextColor(getResources().getColor(R.color.detail_gray));
					this.confirmButton.setText("删除");
				} else {
					this.confirmButton.setEnabled(true);
					this.confirmButton.setTextColor(getResources().getColor(R.color.white));
					this.confirmButton.setText("删除(" + this.selectedMembers.size() + ")");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sorts the given list in place and rebuilds the adapter. Each call also rewires the quick bar
	 * to the list and the hint view.
	 */
	private void showMembers(List<UserInfo> members) {
		try {
			Collections.sort(members, UserInfo.NAME_COMPARATOR);
			this.adapter = new GroupDeleteListAdapter(this, members, quickBar);
			this.contactList.setAdapter(adapter);
			this.quickBar.setHintView((TextView) findViewById(R.id.fast_position));
			this.quickBar.setListView(this.contactList);
			// getHeight can still be 0 here before layout; the bar re-reads its height on every
			// touch.
			this.quickBar.setHight(this.quickBar.getHeight());
			this.quickBar.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		try {
			// Clears the selected flag on every loaded member so it does not stay set on these
			// objects after the screen closes.
			for (int i = 0; i < this.members.size(); i++) {
				this.members.get(i).setSelected(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

    /**
     * Adds a 50 dp square avatar with 10 dp margins to the header strip and records it by user id.
     * It loads from the local copy when cached; otherwise it shows the default image and
     * downloads.
     */
    private void addAvatar(UserInfo member) {
		try {
			ImageView memberAvatar = new ImageView(this);
			int photoWidth = AppUtils.dpToPx(this, 50.0F);
			int photoHeight = photoWidth;
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(photoWidth, photoHeight);
			layoutParams.leftMargin = AppUtils.dpToPx(this, 10.0F);
			layoutParams.topMargin = AppUtils.dpToPx(this, 10.0F);
			layoutParams.bottomMargin = AppUtils.dpToPx(this, 10.0F);
			memberAvatar.setLayoutParams(layoutParams);
			this.headPhotoLayout.addView(memberAvatar);
			this.avatarViews.put(Integer.valueOf(member.getUserId()), memberAvatar);
			// 本地头像可用时直接加载，否则先显示默认头像再下载
			if (!TextUtils.isEmpty(member.getLocalHeadImg())
					&& ImageUtils.isCached(member.getHeadImg(), member.getLocalHeadImg())) {
				// The tag holds the path so photoCallback can check that the view still expects
				// this image.
				memberAvatar.setTag(member.getLocalHeadImg());
				this.photoLoader.loadImage(memberAvatar, "", member.getLocalHeadImg(),
						photoCallback);
			} else {
				memberAvatar.setImageResource(R.drawable.touxiang);
				if (!TextUtils.isEmpty(member.getHeadImg())) {
					ImageUtils.loadAvatar(memberAvatar, member.getHeadImg(), avatarCallback);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void removeAvatar(UserInfo member) {
		try {
			ImageView memberAvatar = this.avatarViews.get(Integer.valueOf(member.getUserId()));
			this.headPhotoLayout.removeView(memberAvatar);
			this.avatarViews.remove(Integer.valueOf(member.getUserId()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * args[0] must be the path the load was asked for. The bitmap is applied only if it still
     * equals the view's tag, so a late result cannot overwrite a newer image.
     */
    ImageLoader.LoadCallback photoCallback = new ImageLoader.LoadCallback() {

        @Override
        public void onImageLoaded(ImageView v, Bitmap bm, Object... args) {
            if (v != null && bm != null) {
                String photoUrl = (String) args[0];
                if (photoUrl != null && photoUrl.equals((String) v.getTag())) {
                    v.setImageBitmap(bm);
                }
            }
        }
    };

	/**
	 * When a download finishes, it finds the selected members whose head image URL equals
	 * photoSign, records the cached local path and loads it into the view. Members deselected
	 * meanwhile are skipped.
	 */
	public class MemberAvatarLoader extends GroupAvatarLoader {
		@Override
		public void loadAvatar(String photoSign, ImageView avatar, String photoUrl) {
			try {
				for (int i = 0; i < selectedMembers.size(); i++) {
					UserInfo member = selectedMembers.get(i);
					if (member.getHeadImg().equals(photoSign)) {
						if (ImageUtils.isCached(member.getHeadImg(), photoUrl)) {
							member.setLocalHeadImg(photoUrl);
							avatar.setTag(photoUrl);
							photoLoader.loadImage(avatar, "", photoUrl, photoCallback);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
