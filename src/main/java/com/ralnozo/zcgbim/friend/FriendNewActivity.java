/*
 * Shows the friend list returned by Admin/GetFriendsList. The list is reloaded on every resume,
 * and afterwards the user's read flag is cleared with Isflag=0. A long press opens a delete
 * dialog. Confirming it sends Admin/RemoveApplyFriendListUserInfo, and on any non-empty reply the
 * matching entry is removed from the list on screen. The friends field is replaced on the UI
 * thread and read there by the adapter and the long-press handler. The header buttons
 * open FriendAddSearch and FriendAddActivity.
 */
package com.ralnozo.zcgbim.friend;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.friend.adapter.FriendNewListAdapter;
import com.ralnozo.zcgbim.group.assistant.DeleteListener;
import com.ralnozo.zcgbim.group.assistant.LongClickDeleteDialog;
import com.ralnozo.zcgbim.push.PushService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendNewActivity extends BaseActivity{
	private ImageView leftButton;
	private ImageView searchButton;
	private TextView titleRightView;
	private TextView loginNameView;
	private ListView friendList;
	private List<UserInfo> friends;
	private FriendNewListAdapter friendAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_new_activity);
		boolean isFromNotify = getIntent().getBooleanExtra("isFromNotify", false);
		// Set when the screen is opened from a push notification, in which case all notifications
		// are cleared.
		if(isFromNotify){
			PushService.cancelAllNotifications();
		}
		initViews();
	}
	
	@Override
	protected void onResume() {
		// Reloading on every resume means returning from the search or add screens shows current
		// data.
		loadFriends();
		super.onResume();
	}
	
	private void initViews(){
		loginNameView = (TextView)findViewById(R.id.friend_add_my_loginname);
		loginNameView.setText("我的工作号:"+AccountManager.getCurrentAccount().getAccount());
		
		leftButton = (ImageView)findViewById(R.id.left_bnt);
		leftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FriendNewActivity.this.finish();
			}
		});
		
		searchButton = (ImageView)findViewById(R.id.friend_add_search_image);
		searchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(FriendNewActivity.this, FriendAddSearch.class);
				startActivity(i);
			}
		});
		
		titleRightView = (TextView)findViewById(R.id.title_right_textview);
		titleRightView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FriendNewActivity.this,FriendAddActivity.class);
				startActivity(intent);
			}
		});
		
		friendList= (ListView) findViewById(R.id.friend_new_list);
		friendList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {
				try {
					// The list position is used directly as an index into friends. A long press
					// before the first load finishes lands in the catch.
					final UserInfo userInfo = friends.get(i);
					LongClickDeleteDialog dialog = new LongClickDeleteDialog(FriendNewActivity.this, new DeleteListener() {
						@Override
						public void onDelete() {
							Thread t = new Thread(new Runnable() {
								@Override
								public void run() {
									String api = "Admin/RemoveApplyFriendListUserInfo?"
											+ "uid="+ AccountManager.getCurrentAccount().getUserId()
											+ "&fuid="+ userInfo.getUserId();
									String result = HttpHelper.getAppApi(api);
									// Any non-empty reply counts as success; the body is not
									// parsed.
									if(!TextUtils.isEmpty(result)){
										FriendNewActivity.this.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												try {
													// The entry is matched by id rather than by the
													// pressed position, because a reload can replace the
													// list between the long press and the reply.
													for(int i=0;i<friends.size();i++){
														if(userInfo.getUserId().equals(friends.get(i).getUserId())){
															friends.remove(i);
															break;
														}
													}
													refreshList();
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										});
									}
								}
							});
							t.start();
						}
					});
					dialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});
	}

	private void loadFriends(){
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String api = "Admin/GetFriendsList?userid="+AccountManager.getCurrentAccount().getUserId();
					String result = HttpHelper.getAppApi(api);
					if(!TextUtils.isEmpty(result)){
						JSONObject json = new JSONObject(result);
						// getJSONArray throws when "options" is missing, which leaves the current
						// friends list and adapter as they were.
						JSONArray optionsArray = json.getJSONArray("options");
						// A fresh list is built for each load and assigned on the UI thread before
						// binding reads it.
						final List<UserInfo> loaded = new ArrayList<>();
						for(int i=0;i<optionsArray.length();i++){
							JSONObject options = optionsArray.getJSONObject(i);
							UserInfo userInfo = new UserInfo();
							userInfo.setUserId(options.getString("FriendID"));
							userInfo.setAccount(options.getString("Account"));
							userInfo.setHeadImg(options.getString("FHeadImg"));
							userInfo.setNickname(options.getString("FNickName"));
							userInfo.setSignature(options.getString("Signature"));
							userInfo.setRemark(options.getString("Remark"));
							userInfo.setDisplay(options.optInt("Display"));
							loaded.add(userInfo);
						}
						FriendNewActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								friends = loaded;
								bindAdapter();
							}
						});
						
						// The read flag is cleared only after a successful parse, and its reply is
						// ignored.
						HttpHelper.getAppApi("Admin/DoChangeUserIsReadFlag?uid="+AccountManager.getCurrentAccount().getUserId()+"&Isflag=0");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		t.start();
		
	}
	
	/**
	 * Always builds a new adapter around the current list, so each reload replaces the old
	 * adapter.
	 */
	private void bindAdapter(){
		try {
			friendAdapter = new FriendNewListAdapter(this, friends);
			friendList.setAdapter(friendAdapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Reuses the existing adapter when there is one, so a deletion made by editing friends in
	 * place only needs notifyDataSetChanged.
	 */
	private void refreshList(){
		try {
			if(friendAdapter==null){
				friendAdapter = new FriendNewListAdapter(this, friends);
				friendList.setAdapter(friendAdapter);
			}else{
				friendAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
