/*
 * Lets the user pick contacts for a schedule from the visible friends plus the current account,
 * shown in a searchable, name-sorted list with a strip of avatars for the picks. The static
 * selectedMembers list is both input and output. On load, its user ids mark the matching contacts
 * as chosen, and the confirm button overwrites it with the current picks before finishing with
 * RESULT_OK. Tapping a row goes through toggleContact, which keeps the chosen list, the avatar
 * strip, each contact's selected flag and the confirm button in step. In edit mode the members
 * already in selectedMembers are locked and cannot be unpicked.
 */
package com.ralnozo.zcgbim.schedule.activity;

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
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.friend.FriendCache;
import com.ralnozo.zcgbim.group.GroupAvatarLoader;
import com.ralnozo.zcgbim.schedule.adapter.ScheduleSelectAdapter;
import com.ralnozo.zcgbim.friend.view.FriendQuickAlphabeticBar;
import com.ralnozo.zcgbim.utils.ImageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ScheduleSelectListActivity extends BaseActivity {

	// 记录选中的成员
	public static List<UserInfo> selectedMembers = new ArrayList<UserInfo>();

	private ListView contactListView; // 联系人listView
	private EditText searchEditText;
	private List<UserInfo> allContacts; // 所有联系人
	private ScheduleSelectAdapter adapter;
	private FriendQuickAlphabeticBar quickBar; // 侧边滑动
	private TextView confirmButton;
	private ImageView backButton;
	/**
	 * Holds the same UserInfo objects as allContacts, so toggleContact can remove an entry by the
	 * tapped object.
	 */
	private List<UserInfo> chosenMembers = new ArrayList<UserInfo>(); // 已选择成员
	/**
	 * Filled only in edit mode; its size is the threshold the chosen count must exceed before
	 * confirm is enabled.
	 */
	private List<UserInfo> originalMembers = new ArrayList<UserInfo>(); // 初始成员
	/**
	 * Either allContacts itself or a filtered list of the same objects; row click positions index
	 * into this list, so it must be the list the adapter is showing.
	 */
	private List<UserInfo> displayedMembers = new ArrayList<UserInfo>(); // 显示的联系人列表

	private LinearLayout headPhotoLayout;

	/**
	 * Keyed by numeric user id so removeAvatarView can find the view that addAvatarView created
	 * for a contact.
	 */
	private HashMap<Integer, ImageView> avatarViews = new HashMap<Integer, ImageView>();

	private ImageLoader photoLoader;

	private boolean isEdit = false;// 判断是否修改
	private boolean dirty = false;

	private AvatarUpdater avatarUpdater = new AvatarUpdater();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedule_select_list_activity);
		try {
			isEdit = getIntent().getBooleanExtra("isEdit", false);
			photoLoader = new ImageLoader(this);
			initViews();
			loadContacts();
		} catch (Exception e) {
			finish();
			e.printStackTrace();
		}

	}

	private void loadContacts() {
		// The current account is added so the user can pick themself, and the whole list is sorted
		// by name before preselection.
		allContacts = FriendCache.getVisibleFriendSnapshots();
		allContacts.add(AccountManager.getCurrentAccount().copy());
		Collections.sort(allContacts, UserInfo.NAME_COMPARATOR);
		// Matches by user id rather than by object, since entries in selectedMembers can be
		// different objects from the loaded contacts; each match is flagged, recorded and given an
		// avatar.
		for (int i = 0; i < selectedMembers.size(); i++) {
			UserInfo info = selectedMembers.get(i);
			for (int j = 0; j < allContacts.size(); j++) {
				if (TextUtils.equals(info.getUserId(), allContacts.get(j).getUserId())) {
					allContacts.get(j).setSelected(true);
					chosenMembers.add(allContacts.get(j));
					addAvatarView(allContacts.get(j));
				}
		}
	}
		// Only edit mode records the starting members; otherwise originalMembers stays empty, so
		// confirm is enabled from the first pick.
		if (isEdit) {
			originalMembers.addAll(selectedMembers);
		}
		displayedMembers = allContacts;
		showContacts(displayedMembers);
	}

	private void initViews() {
		headPhotoLayout = (LinearLayout) findViewById(R.id.group_select_headphoto_linearLayout);
		searchEditText = (EditText) findViewById(R.id.forward_search_edittext);
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				try {
					String keyword = editable.toString().trim();
					// A non-blank keyword builds a new filtered list, and a blank one restores the
					// full list; both hold the same contact objects, so selection flags show
					// either way.
					if (!TextUtils.isEmpty(keyword)) {
						displayedMembers = new ArrayList<UserInfo>();
						for (int i = 0; i < allContacts.size(); i++) {
							if (allContacts.get(i).matchesKeyword(keyword)) {
								displayedMembers.add(allContacts.get(i));
							}
						}
					} else {
						displayedMembers = allContacts;
					}
					showContacts(displayedMembers);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		backButton = (ImageView) findViewById(R.id.left_bnt);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		confirmButton = (TextView) findViewById(R.id.group_select_confirm_textview);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Replaces the contents in place so the caller, which reads the same static list,
				// sees the picks.
				selectedMembers.clear();
				selectedMembers.addAll(chosenMembers);
				setResult(RESULT_OK);
				finish();
			}
		});
		contactListView = (ListView) findViewById(R.id.contact_list);
		quickBar = (FriendQuickAlphabeticBar) findViewById(R.id.fast_scroller);
		contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// The position refers to the currently shown list, which may be the filtered
					// one.
					UserInfo item = displayedMembers.get(position);
					toggleContact(item);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	public void toggleContact(UserInfo item) {
		try {
			// In edit mode a contact already in the incoming selection is ignored, so original
			// members cannot be removed.
			if (isEdit) {
				for (int i = 0; i < selectedMembers.size(); i++) {
					if (item.getUserId().equals(selectedMembers.get(i).getUserId())) {
						return;
					}
				}
			}
			if (!item.isSelected()) {

				chosenMembers.add(item);
				addAvatarView(item);
				// After a pick from search results the box is cleared, and the text watcher then
				// restores the full list.
				if (!TextUtils.isEmpty(searchEditText.getText().toString().trim())) {
					searchEditText.setText("");
				}
			} else {
				chosenMembers.remove(item);
				removeAvatarView(item);
			}
			// The flag is flipped only after the lists and avatars are updated, because the branch
			// above reads the old value.
			item.setSelected(!item.isSelected());
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			// Example: editing with 3 original members, one more pick gives 4 > 3, so the button
			// is enabled and reads 确定(4); going back to 3 disables it again.
			if (chosenMembers.size() <= originalMembers.size()) {
				confirmButton.setEnabled(false);
				confirmButton.setTextColor(getResources().getColor(R.color.detail_gray));
				confirmButton.setText("确定");
			} else {
				confirmButton.setEnabled(true);
				confirmButton.setTextColor(getResources().getColor(R.color.white));
				confirmButton.setText("确定" + "(" + chosenMembers.size() + ")");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showContacts(List<UserInfo> contacts) {
		try {
			// A new adapter is built on each call, because the filtered list is a different object
			// each time, and the alphabetic bar is rewired to the list view.
			adapter = new ScheduleSelectAdapter(this, contacts, quickBar);
			contactListView.setAdapter(adapter);
			quickBar.setHintView((TextView) findViewById(R.id.fast_position));
			quickBar.setListView(contactListView);
			quickBar.setHight(quickBar.getHeight());
			quickBar.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		try {
			// Clears the selected flags set on these contact objects so they do not carry over
			// after this screen closes.
			for (int i = 0; i < allContacts.size(); i++) {
				allContacts.get(i).setSelected(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	private void addAvatarView(UserInfo user) {
		try {
			ImageView avatar = new ImageView(this);
			int len = AppUtils.dpToPx(this, 50);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(len, len);
			params.leftMargin = AppUtils.dpToPx(this, 10);
			params.topMargin = AppUtils.dpToPx(this, 10);
			params.bottomMargin = AppUtils.dpToPx(this, 10);
			avatar.setLayoutParams(params);
			headPhotoLayout.addView(avatar);
			avatarViews.put(Integer.valueOf(user.getUserId()), avatar);

			// 将当前旧的缓存值绑定到imageView上
			if (!TextUtils.isEmpty(user.getLocalHeadImg())
					&& ImageUtils.isCached(user.getHeadImg(), user.getLocalHeadImg())) {
				avatar.setTag(user.getLocalHeadImg());
				photoLoader.loadImage(avatar, "", user.getLocalHeadImg(), avatarCallback);
			} else {
				// 设置默认头像
				avatar.setImageResource(R.drawable.touxiang);
				if (!TextUtils.isEmpty(user.getHeadImg())) {
					ImageUtils.loadAvatar(avatar, user.getHeadImg(), avatarUpdater);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void removeAvatarView(UserInfo user) {
		try {
			ImageView imageView = avatarViews.get(Integer.valueOf(user.getUserId()));
			headPhotoLayout.removeView(imageView);
			avatarViews.remove(Integer.valueOf(user.getUserId()));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Receives a downloaded avatar's url and local path, records the path on every chosen member
	 * with that url, and shows it through the same tag-checked callback.
	 */
	public class AvatarUpdater extends GroupAvatarLoader {
		@Override
		public void loadAvatar(String url, ImageView imageView, String localAvatarPath) {
			try {
				for (int i = 0; i < chosenMembers.size(); i++) {
					UserInfo user = chosenMembers.get(i);
					if (user.getHeadImg().equals(url) && ImageUtils.isCached(user.getHeadImg(), localAvatarPath)){
						user.setLocalHeadImg(localAvatarPath);
						imageView.setTag(localAvatarPath);
						photoLoader.loadImage(imageView, "", localAvatarPath, avatarCallback);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 加载图片回调
	ImageLoader.LoadCallback avatarCallback = new ImageLoader.LoadCallback() {
		@Override
		public void onImageLoaded(ImageView imageView, Bitmap bitmap, Object... params) {
			// The bitmap is applied only when the path passed back as the first extra matches the
			// view's tag, so a late result for another path does not replace the current image.
			if (imageView != null && bitmap != null) {
				String url = (String) params[0];
				if (url != null && url.equals((String) imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	};
}
