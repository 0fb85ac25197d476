/*
 * Fetches, on a worker thread, which users have not read and which have read the item named by the
 * intent's token, and shows them in two lists switched by tabs. loadData parses notReadList and
 * AlreadyReadList on the UI thread into unreadMembers and readMembers, refreshes each adapter and
 * tab title, and sets loaded. Leaving by the back key or back button returns the token and unread
 * count, with result code -1 only if parsing finished. Tapping a row puts that member into
 * FriendPersinalInformation.friend before opening that screen.
 */
package com.ralnozo.zcgbim.customserver.unreadcount;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.friend.FriendPersinalInformation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUnreadMemberListActivity extends BaseActivity {
	private TextView unreadTab;
	private ListView unreadList;
	private List<UserInfo> unreadMembers = new ArrayList<UserInfo>();
	private UnreadMemberAdapter unreadAdapter;
	private TextView readTab;
	private ListView readList;
	private List<UserInfo> readMembers = new ArrayList<UserInfo>();
	private UnreadMemberAdapter readAdapter;
	private RelativeLayout loadingLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_unread_member_list);
		// A missing extra makes token null, which TextUtils.isEmpty treats like an empty string,
		// so nothing is parsed.
		token=this.getIntent().getStringExtra("token");
		initViews();
		loadData();
	}
	
	private String token="";
	
	private void loadData(){
		new Thread(new Runnable() {
			public void run() {
				// The request runs before the token check, on this worker thread because it is
				// network I/O.
				final String response = HttpHelper
						.getAppApi("Chat/GetGroupLyReadUserInfo?token="+token+"&userid="+AccountManager.getCurrentAccount().getUserId());
				if (!TextUtils.isEmpty(token)) {
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								// getString throws on any missing key, so one incomplete entry
								// ends all parsing here and loaded stays false.
								JSONObject json=new JSONObject(response);
								JSONArray unreadArr=json.getJSONArray("notReadList");
								for(int i=0;i<unreadArr.length();i++){
									JSONObject item=unreadArr.getJSONObject(i);
									UserInfo user=new UserInfo();
									user.setUserId(item.getString("UserID"));
									user.setHeadImg(item.getString("FHeadImg"));
									user.setNickname(item.getString("FNickName"));
									user.setRemark(item.getString("Remark"));
									user.setAccount(item.getString("Account"));
									user.setSignature(item.getString("Signature"));
									// optInt yields 0 when Display is absent, unlike the getString
									// fields above.
									user.setDisplay(item.optInt("Display"));
									unreadMembers.add(user);
								}
								// The unread tab is filled before the read list is parsed, so it
								// shows even if the read part fails.
								refreshUnreadList();
								
								JSONArray readArr=json.getJSONArray("AlreadyReadList");
								for(int i=0;i<readArr.length();i++){
									JSONObject item=readArr.getJSONObject(i);
									UserInfo user=new UserInfo();
									user.setUserId(item.getString("UserID"));
									user.setHeadImg(item.getString("FHeadImg"));
									user.setNickname(item.getString("FNickName"));
									user.setRemark(item.getString("Remark"));
									user.setAccount(item.getString("Account"));
									user.setSignature(item.getString("Signature"));
									user.setDisplay(item.optInt("Display"));
									readMembers.add(user);
								}
								refreshReadList();
								// Reached only when both arrays parsed, which turns the returned
								// result code into -1.
								loaded=true;
								
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
				// Posted after the parse runnable, so the UI thread hides the overlay only once
				// parsing has run.
				hideLoading();
			}
		}).start();
	}
	
	/**
	 * Callable from any thread because the change is posted to the UI thread.
	 */
	private void hideLoading(){
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					loadingLayout.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	// Set once both member lists were parsed; decides the result code returned to the caller.
	private boolean loaded=false;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The result is set here, but super still handles the key, so the default back behaviour
		// finishes the activity.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			Intent intent=new Intent();
			intent.putExtra("token", token);
			intent.putExtra("count", unreadMembers.size());
			// -1 and 0 are Activity.RESULT_OK and RESULT_CANCELED; for example, 3 parsed unread
			// members give count 3 with code -1.
			setResult(loaded?-1:0, intent);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void initViews(){
		loadingLayout=(RelativeLayout)this.findViewById(R.id.RelativeLayoutJiazai);
		loadingLayout.setVisibility(View.VISIBLE);
		// Tapping the overlay only hides it; the request keeps running and still fills the lists.
		loadingLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideLoading();
			}
		});
		
		ImageView btn_left=(ImageView)this.findViewById(R.id.btn_left);
		btn_left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.putExtra("token", token);
				intent.putExtra("count", unreadMembers.size());
				setResult(loaded?-1:0, intent);
				finish();
			}
		});
		
		unreadTab=(TextView)this.findViewById(R.id.chat_unread_textview);
		unreadTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				unreadList.setVisibility(View.VISIBLE);
				readList.setVisibility(View.GONE);
				unreadTab.setTextColor(ChatUnreadMemberListActivity.this.getResources().getColor(R.color.blue));
				readTab.setTextColor(ChatUnreadMemberListActivity.this.getResources().getColor(R.color.black));
			}
		});
		readTab=(TextView)this.findViewById(R.id.chat_read_textview);
		readTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				unreadList.setVisibility(View.GONE);
				readList.setVisibility(View.VISIBLE);
				unreadTab.setTextColor(ChatUnreadMemberListActivity.this.getResources().getColor(R.color.black));
				readTab.setTextColor(ChatUnreadMemberListActivity.this.getResources().getColor(R.color.blue));
			}
		});
		
		unreadList=(ListView)this.findViewById(R.id.chat_unread_listView);
		unreadList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				try {
					// The member is handed over through a static field, which must be set before
					// startActivity.
					FriendPersinalInformation.friend = unreadMembers.get(position);
					Intent intent = new Intent(ChatUnreadMemberListActivity.this, FriendPersinalInformation.class);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		readList=(ListView)this.findViewById(R.id.chat_read_listView);
		readList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				try {
					FriendPersinalInformation.friend = readMembers.get(position);
					Intent intent = new Intent(ChatUnreadMemberListActivity.this, FriendPersinalInformation.class);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	private void refreshUnreadList(){
		try {
			// The adapter keeps a reference to unreadMembers itself, so later additions only need
			// notifyDataSetChanged.
			if(unreadAdapter==null){
				unreadAdapter=new UnreadMemberAdapter(this, unreadMembers);
				unreadList.setAdapter(unreadAdapter);
			}else{
				unreadAdapter.notifyDataSetChanged();
			}
			// The tab title carries the count, for example 3 members give the label with (3).
			unreadTab.setText("未读("+unreadMembers.size()+")");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void refreshReadList(){
		try {
			if(readAdapter==null){
				readAdapter=new UnreadMemberAdapter(this, readMembers);
				readList.setAdapter(readAdapter);
			}else{
				readAdapter.notifyDataSetChanged();
			}
			readTab.setText("已读("+readMembers.size()+")");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
