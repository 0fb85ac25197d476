/*
 * Lets the user pick group members for a multi-person voice call, either to start a new call or to
 * add people to one already running. onCreate reads the mode and group id from the intent and
 * builds the views, then loadMembers fills allMembers from the group and marks who is already in.
 * Tapping a row goes through toggleMember, which keeps selectedMembers, pickedMembers, each row's
 * selected flag and a strip of avatar views in step, and updates the confirm button. The search
 * box filters allMembers into displayedMembers. The confirm button either sends a push command
 * listing the picked ids or opens MultAudioChatActivity with a fresh call id.
 */
package com.ralnozo.zcgbim.customserver.audio;

import android.content.Intent;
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
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.support.AppUtils;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.customserver.audio.adapter.MemberAdapter;
import com.ralnozo.zcgbim.customserver.audio.view.MultAudioQuickAlphabeticBar;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.group.GroupAvatarLoader;
import com.ralnozo.zcgbim.group.GroupManager;
import com.ralnozo.zcgbim.group.holder.GroupInfo;
import com.ralnozo.zcgbim.push.PushService;
import com.ralnozo.zcgbim.utils.ImageUtils;
import com.ralnozo.zcgbim.utils.KeyboardUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class MultAudioSelectMemberActivity extends BaseActivity {

	private LinearLayout headPhotoLayout;
	private TextView confirmButton;
	private ListView listView;
	private MultAudioQuickAlphabeticBar alphabeticBar;
	private MemberAdapter adapter;
	private ImageView leftButton;
	private EditText searchEdit;
	private ImageLoader photoLoader;
	// 选择的当前群聊列表
	private List<UserInfo> selectedMembers = new ArrayList<UserInfo>();
	// 从自由语音邀请增加的人员
	private List<UserInfo> pickedMembers = new ArrayList<UserInfo>();
	/**
	 * Entries built from the group's members by loadMembers; the search filter and onDestroy both
	 * work on this list.
	 */
	private List<UserInfo> allMembers;
	/**
	 * The list the current adapter shows, either allMembers itself or a filtered subset, so a row
	 * position indexes into it.
	 */
	private List<UserInfo> displayedMembers = new ArrayList<UserInfo>();
	private GroupInfo group;
	private boolean addFriendMode = false; // 追加成员
	private String groupId;
	/**
	 * Avatar views in the header strip, keyed by the member's user id parsed as an int, so
	 * removeHeadView can find the view added for the same member.
	 */
	private HashMap<Integer, ImageView> headViews = new HashMap<Integer, ImageView>();
	/**
	 * Cleared at the end of the worker thread's run, so a second tap while a request is in
	 * progress starts nothing.
	 */
	private boolean submitting = false;
	private GroupPhotoCallback groupPhotoCallback = new GroupPhotoCallback();

	/**
	 * Called when a member's avatar download finishes. For each selected member whose remote head
	 * image equals oldpath and whose cache holds newpath, it stores newpath as the local image,
	 * tags the view with it and loads it, so photoLoadCallback's tag check accepts the bitmap.
	 */
	public class GroupPhotoCallback extends GroupAvatarLoader {

		@Override
		public void loadAvatar(String oldpath, ImageView imageView,
				String newpath) {
			try {
				for (int i = 0; i < selectedMembers.size(); i++) {
					UserInfo ui = selectedMembers.get(i);
					if (ui.getHeadImg().equals(oldpath)
							&& ImageUtils.isCached(ui.getHeadImg(),
									newpath)) {
						ui.setLocalHeadImg(newpath);
						imageView.setTag(newpath);
						photoLoader.loadImage(imageView, "", newpath,photoLoadCallback);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mult_audio_select_list_activity);
		photoLoader = new ImageLoader(this);
		// True means a call is already running and this screen adds people to it; false means a
		// new call is started.
		addFriendMode = getIntent().getBooleanExtra("isAddFriend", false);
		groupId = getIntent().getStringExtra("groupid");
		group = GroupManager.findGroup(groupId);
		// Views must exist before loadMembers, because showMembers sets the adapter on listView
		// and binds alphabeticBar.
		initViews();
		loadMembers();
	}

	private void loadMembers() {
		try {
			allMembers = new ArrayList<UserInfo>();
			for (int i = 0; i < group.getUnlinkedMembers().size(); i++) {
				// The current user's entry in the group is marked selected before it is added to
				// allMembers.
				if (TextUtils.equals(
						group.getUnlinkedMembers().get(i).getUserId(),
						AccountManager.getCurrentAccount()
								.getUserId()))
					group.getUnlinkedMembers().get(i).setSelected(true);
				allMembers.add(group.getUnlinkedMembers().get(i).copy());
			}
			// For a new call, the current account is selected up front, so it counts toward the
			// size checks in toggleMember.
			if (!addFriendMode) {
				// 默认发起人必须在里面
				UserInfo sender = AccountManager.getCurrentAccount().copy();
				sender.setSelected(true);
				selectedMembers.add(sender);
			} else {
				// In add mode everyone already in the call counts as selected and matching rows
				// are ticked by user id; pickedMembers stays empty, so only newly chosen people
				// are sent later.
				selectedMembers.addAll(MultAudioChatActivity.participants);
				for (int i = 0; i < selectedMembers.size(); i++) {
					for (int j = 0; j < allMembers.size(); j++) {
						if (allMembers.get(j).getUserId()
								.equals(selectedMembers.get(i).getUserId()))
							allMembers.get(j).setSelected(true);
					}
				}
			}

			// No new list is made here: with an empty search, displayedMembers and allMembers are
			// the same list.
			displayedMembers = allMembers;
			showMembers(displayedMembers);
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	private void initViews() {
		headPhotoLayout = (LinearLayout) findViewById(R.id.group_select_headphoto_linearLayout);
		searchEdit = (EditText) findViewById(R.id.forward_search_edittext);
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					String searchName = s.toString().trim();
					if (!TextUtils.isEmpty(searchName)) {
						displayedMembers = new ArrayList<UserInfo>();
						for (int i = 0; i < allMembers.size(); i++) {
							if (allMembers.get(i)
									.matchesKeyword(searchName))
								displayedMembers.add(allMembers.get(i));
						}
					} else
						displayedMembers = allMembers;
					showMembers(displayedMembers);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		leftButton = (ImageView) findViewById(R.id.left_bnt);
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		confirmButton = (TextView) findViewById(R.id.group_select_confirm_textview);

		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// 不能连着点
				if (!submitting) {
					submitting = true;
					// The work runs on a new thread; startChatActivity returns to the UI thread
					// through runOnUiThread.
					new Thread(new Runnable() {

						@Override
						public void run() {
							if (addFriendMode)
								sendGroupCall();
							else
								startChatActivity();
							submitting = false;
						}

						// Joins ids with commas: each picked id, then the current user, each
						// prefixed by a comma, and then the first comma is dropped. For picked ids
						// 7 and 9 and current user 3, ",7,9,3" becomes "7,9,3". The list is sent
						// with the running call's remoteUserId and handed back through setResult
						// as the "ids" extra.
						private void sendGroupCall() {
							try {
								String userIds = "";
								for (int i = 0; i < pickedMembers.size(); i++) {
									userIds = userIds
											+ ","
											+ pickedMembers.get(i).getUserId();
								}
								userIds = userIds
										+ ","
										+ AccountManager
												.getCurrentAccount().getUserId();
								userIds = userIds.replaceFirst(",","");
						
								PushService.sendAudioCommand(
										"0454",
										AccountManager.getCurrentAccount()
												.getUserId(), userIds, groupId,
										"", userIds,
										MultAudioChatActivity.remoteUserId);
								
								Intent data = new Intent();
										data.putExtra("ids", userIds);
			            		 	setResult(RESULT_OK,data);
			            		 	MultAudioSelectMemberActivity.this.finish();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						// Builds the id list from selectedMembers, which includes the current
						// user, keeping the leading comma (ids 3, 7 and 9 give ",3,7,9"). This
						// becomes localUserId. A UUID with its dashes removed, 32 hex characters,
						// becomes remoteUserId before the chat screen opens.
						private void startChatActivity() {
							try {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										String userIds = "";
										for (int i = 0; i < selectedMembers
												.size(); i++) {
											userIds = userIds
													+ ","
													+ selectedMembers.get(i)
															.getUserId();
										}
										MultAudioChatActivity.remoteUserId = UUID
												.randomUUID().toString()
												.replace("-", "");;
										MultAudioChatActivity.localUserId = userIds;
										Intent intent = new Intent(
												MultAudioSelectMemberActivity.this,
												MultAudioChatActivity.class);
										intent.putExtra("isSendVideo", true);
										intent.putExtra("multID",
												group.getGroupId());
										startActivity(intent);
										finish();
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
			}
		});

		listView = (ListView) findViewById(R.id.contact_list);
		alphabeticBar = (MultAudioQuickAlphabeticBar) findViewById(R.id.fast_scroller);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				try {
					// The position indexes displayedMembers, the list the current adapter was
					// built from.
					UserInfo member = displayedMembers.get(position);
					toggleMember(member);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		});

	}

	/**
	 * In add mode, members already in the call cannot be toggled, and the current user never can.
	 * Adding checks the limit, updates both lists and the avatar strip, and clears any search
	 * text; removing reverses this. The flag flips only after the lists change, so isSelected()
	 * inside the branch is the old state.
	 */
	public void toggleMember(UserInfo member) {

		try {
			if (addFriendMode) {
				for (int i = 0; i < MultAudioChatActivity.participants
						.size(); i++) {
					if (member
							.getUserId()
							.equals(MultAudioChatActivity.participants
									.get(i).getUserId())) {
						return;
					}
				}
			}
			if (!TextUtils.equals(member.getUserId(), AccountManager
					.getCurrentAccount().getUserId())) {

				if (!member.isSelected()) {
					// Adding is refused once the selection size reaches AppUtils.maxRetryCount; if
					// that were 9, the tenth member would be rejected.
					if (selectedMembers.size() > AppUtils.maxRetryCount - 1) {
						showToastOnActivity("超过语音成员上限");
						return;
					}
					selectedMembers.add(member);
					pickedMembers.add(member);
					addHeadView(member);
					// Clearing the text fires afterTextChanged, which restores the full list.
					if (!TextUtils.isEmpty(searchEdit.getText().toString()
							.trim()))
						searchEdit.setText("");
				} else {
					selectedMembers.remove(member);
					pickedMembers.remove(member);
					removeHeadView(member);
				}
				member.setSelected(!member.isSelected());
				if (adapter != null)
					adapter.notifyDataSetChanged();
				// Add mode enables confirm once at least one new person is picked. A new call
				// needs at least 3 selected, counting the current user, which means two others.
				if (addFriendMode) {
					if (pickedMembers.size() < 1) {
						confirmButton.setEnabled(false);
						confirmButton.setTextColor(getResources().getColor(
								R.color.detail_gray));
						confirmButton.setText("确定");
					} else {
						confirmButton.setEnabled(true);
						confirmButton.setTextColor(getResources().getColor(
								R.color.white));
						confirmButton.setText("确定("
								+ (pickedMembers.size()) + ")");
					}
				} else {
					if (selectedMembers.size() < 3) {
						confirmButton.setEnabled(false);
						confirmButton.setTextColor(getResources().getColor(
								R.color.detail_gray));
						confirmButton.setText("确定");
					} else {
						confirmButton.setEnabled(true);
						confirmButton.setTextColor(getResources().getColor(
								R.color.white));
						confirmButton.setText("确定("
								+ selectedMembers.size() + ")");
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void finish() {
		try {
			// Runs for every path that closes this screen, including the back button and the
			// confirm actions.
			KeyboardUtil.hideKeyboard(this, searchEdit);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.finish();
	}

	/**
	 * Sorts the given list in place by name, so with an empty search allMembers itself is
	 * reordered. It then builds a new adapter and rebinds the alphabet bar to the list view.
	 */
	private void showMembers(List<UserInfo> m) {
		Collections.sort(m, UserInfo.NAME_COMPARATOR);
		adapter = new MemberAdapter(this, m, alphabeticBar);
		listView.setAdapter(adapter);
		TextView tv = (TextView) findViewById(R.id.fast_position);
		alphabeticBar.setHintView(tv);
		alphabeticBar
				.setListView(listView);
		alphabeticBar.setHight(alphabeticBar.getHeight());
		alphabeticBar.setVisibility(View.VISIBLE);

	}

	@Override
	protected void onDestroy() {
		try {
			// Resets every entry's selected flag when the screen goes away.
			for (int i = 0; i < allMembers.size(); i++) {
				allMembers.get(i).setSelected(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Adds a 50dp avatar with 10dp left, top and bottom margins to the header strip and registers
	 * it. A cached local image is loaded directly. Otherwise the default picture is shown and, if
	 * a remote image exists, ImageUtils.loadAvatar fetches it and reports to groupPhotoCallback.
	 */
	private void addHeadView(UserInfo member) {
		try {
			ImageView head = new ImageView(this);
			int headSize = AppUtils.dpToPx(this, 50.0F);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(headSize, headSize);
			lp.leftMargin = AppUtils.dpToPx(this, 10.0F);
			lp.topMargin = AppUtils.dpToPx(this, 10.0F);
			lp.bottomMargin = AppUtils.dpToPx(this, 10.0F);
			head.setLayoutParams(lp);
			headPhotoLayout.addView(head);
			// The key is the user id parsed as an int; removeHeadView parses it the same way to
			// find this view.
			headViews.put(Integer.valueOf(member.getUserId()), head);
			if (!TextUtils.isEmpty(member.getLocalHeadImg())
					&& ImageUtils.isCached(member.getHeadImg(),
							member.getLocalHeadImg())) {
				head.setTag(member.getLocalHeadImg());
				photoLoader.loadImage(head, "", member.getLocalHeadImg(),photoLoadCallback);

			} else {
				head.setImageResource(R.drawable.touxiang);
				if (!TextUtils.isEmpty(member.getHeadImg()))
					ImageUtils.loadAvatar(head,member.getHeadImg(),groupPhotoCallback);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the view stored under the member's parsed id from both the layout and the map.
	 */
	private void removeHeadView(UserInfo member) {
		try {
			Integer key = Integer.valueOf(member.getUserId());
			ImageView image = headViews.get(key);
			headPhotoLayout.removeView(image);
			headViews.remove(key);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 加载人员头像
	ImageLoader.LoadCallback photoLoadCallback = new ImageLoader.LoadCallback() {

		// Sets the bitmap only when params[0] equals the view's tag, which holds the path set just
		// before loading, so a result for a different path is ignored.
		@Override
		public void onImageLoaded(ImageView imageView, Bitmap bitmap,
				Object... params) {
			if (imageView != null) {
				if (bitmap != null) {
					String uid = (String) params[0];
					if (uid != null && uid.equals((String) imageView.getTag())) {
						imageView.setImageBitmap(bitmap);
					}
				}
			}
		}
	};

}
