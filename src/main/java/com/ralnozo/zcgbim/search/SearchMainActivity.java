/*
 * Filters the user's groups and visible friends while text is typed into a search box, and opens a
 * chat screen for a tapped result. onCreate wires the views first, then loadData copies the groups
 * and friends into SearchItem lists once. Each text change rebuilds the two result lists by
 * calling matches on every item, shows or hides each section, and binds fresh adapters to both
 * lists. The click handlers read the same result fields by position, so a list and the adapter
 * bound to it must stay in step.
 */
package com.ralnozo.zcgbim.search;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.ListViewForScrollView;
import com.ralnozo.zcgbim.customserver.CustomServiceListDetail;
import com.ralnozo.zcgbim.friend.FriendCache;
import com.ralnozo.zcgbim.group.GroupManager;
import com.ralnozo.zcgbim.group.holder.GroupInfo;
import com.ralnozo.zcgbim.utils.NameUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchMainActivity extends BaseActivity {

	private ListViewForScrollView friendListView;
	private ListViewForScrollView groupListView;
	private LinearLayout friendLayout;
	private LinearLayout groupLayout;
	private EditText searchEditText;

	/**
	 * Holds only the adapter bound most recently, because both bind methods overwrite it.
	 */
	private SearchResultAdapter adapter;
	private List<SearchItem> allFriends = new ArrayList<SearchItem>();
	private List<SearchItem> allGroups = new ArrayList<SearchItem>();

	/**
	 * Each text change assigns new lists here rather than clearing these ones. Rebinding the
	 * adapters is what makes the list views show them.
	 */
	private List<SearchItem> friendResults = new ArrayList<SearchItem>();
	private List<SearchItem> groupResults = new ArrayList<SearchItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_main_activity);
		initViews();
		loadData();
	}

	private void loadData() {
		try {
			List<GroupInfo> groups = GroupManager.getGroups();
			List<UserInfo> friends = FriendCache.getVisibleFriends();
			// Each result list keeps the order of its source list, because filtering walks these
			// lists from index 0.
			for (int i = 0; i < groups.size(); i++) {
				GroupInfo g = groups.get(i);
				SearchItem item = new SearchItem();
				item.setId(g.getGroupId());
				item.setGroupChat(true);
				item.setAvatar(g.getPhotoUrl());
				item.setName(g.getName());
				// The subtitle carries a second image URL. SearchResultHolder uses it as the
				// download source and as the key for its cache check.
				item.setSubtitle(g.getAvatarUrl());
				item.setRemark(g.getMemberIds());
				// The members let a group match when any of its members matches the query.
				item.setMembers(g.getUnlinkedMembers());
				item.setPinyin(NameUtils.getPinyin(g.getName()));
				this.allGroups.add(item);
			}

			for (int i = 0; i < friends.size(); i++) {
				UserInfo f = friends.get(i);
				SearchItem item = new SearchItem();
				item.setId(f.getUserId());
				item.setGroupChat(false);
				item.setAvatar(f.getLocalHeadImg());
				item.setName(f.getNickname());
				item.setSubtitle(f.getHeadImg());
				item.setPinyin(NameUtils.getPinyin(f.getNickname()));
				this.allFriends.add(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A new adapter is needed each time because afterTextChanged replaces groupResults, and the
	 * old adapter still holds the previous list.
	 */
	private void bindGroupAdapter() {
		try {
			adapter = new SearchResultAdapter(this, this.groupResults);
			this.groupListView.setAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void bindFriendAdapter() {
		try {
			adapter = new SearchResultAdapter(this, this.friendResults);
			this.friendListView.setAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initViews() {
		final ImageView left_bnt = (ImageView) findViewById(R.id.left_bnt);
		left_bnt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchMainActivity.this.finish();
			}
		});

		friendListView = (ListViewForScrollView) findViewById(R.id.serach_friend_list);
		// A row position maps straight to friendResults, which is the list bound to this view.
		friendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				try {
					SearchItem item = SearchMainActivity.this.friendResults
							.get(arg2);
					Intent intent = new Intent(SearchMainActivity.this,
							CustomServiceListDetail.class);
					// Friends are always loaded with groupChat false, so this extra is false for
					// every item in this list.
					intent.putExtra("isGroupChat", item.isGroupChat());
					// A non-numeric id makes Integer.valueOf throw. The catch swallows it, so the
					// tap opens nothing.
					intent.putExtra("userid", Integer.valueOf(item.getId()));
					intent.putExtra("toNickName", item.getName());
					SearchMainActivity.this.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		groupListView = (ListViewForScrollView) findViewById(R.id.serach_group_list);
		groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				try {
					SearchItem item = SearchMainActivity.this.groupResults
							.get(arg2);
					Intent intent = new Intent(SearchMainActivity.this,
							CustomServiceListDetail.class);
					intent.putExtra("isGroupChat", item.isGroupChat());
					intent.putExtra("userid", Integer.valueOf(item.getId()));
					intent.putExtra("toNickName", item.getName());
					SearchMainActivity.this.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		searchEditText = (EditText) findViewById(R.id.search_main_edittext);
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					// Trimming makes whitespace-only input count as empty, which takes the else
					// branch and hides both sections.
					String text = s.toString().trim();
					if (!TextUtils.isEmpty(text)) {
						friendResults = new ArrayList<SearchItem>();
						groupResults = new ArrayList<SearchItem>();
						for (int i = 0; i < allFriends.size(); i++)
							if (allFriends.get(i).matches(text))
								friendResults.add(allFriends.get(i));
						if (friendResults.size() > 0) {
							friendLayout.setVisibility(View.VISIBLE);
						}else{
							friendLayout.setVisibility(View.GONE);
						}

						for (int i = 0; i < allGroups.size(); i++)
							if (allGroups.get(i).matches(text))
								groupResults.add(allGroups.get(i));
						if (groupResults.size() > 0) {
							groupLayout.setVisibility(View.VISIBLE);
						}else{
							groupLayout.setVisibility(View.GONE);
						}
						// The toast appears only when both friends and groups come up empty. A hit
						// in either one suppresses it.
						if (friendResults.size() == 0
								&& groupResults.size() == 0)
							showToastOnActivity("没有搜索结果");
					} else {
						// An empty query clears the results and hides both sections instead of
						// listing everything.
						friendResults = new ArrayList<SearchItem>();
						groupResults = new ArrayList<SearchItem>();
						friendLayout.setVisibility(View.GONE);
						groupLayout.setVisibility(View.GONE);
					}
					// Both adapters are rebound in either branch, so the views always show the
					// lists that are current now.
					bindFriendAdapter();
					bindGroupAdapter();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// The watcher uses these layouts, and they are assigned here before any typing can fire
		// it. Both sections start hidden until a query finds matches.
		friendLayout = (LinearLayout) findViewById(R.id.serach_friend_list_linearLayout);
		groupLayout = (LinearLayout) findViewById(R.id.serach_group_list_linearLayout);
		friendLayout.setVisibility(View.GONE);
		groupLayout.setVisibility(View.GONE);
	}
}
