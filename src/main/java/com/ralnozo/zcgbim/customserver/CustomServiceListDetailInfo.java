/*
 * Shows the settings screen for a one-to-one custom-service chat, opened with a friend id, a group
 * flag and a has-data flag from the launching intent. It renders that friend in a grid and offers
 * actions that fetch server chat history, delete history on the server and locally, delete locally
 * only, open file records, or switch to intercom mode. Fetched records go through saveChatRecord,
 * which updates the matching entry in the list from ChatSessionManager.getSessions() and persists
 * it through MessageStore. Most actions finish the activity and report RESULT_OK so the caller can
 * refresh.
 */
package com.ralnozo.zcgbim.customserver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.customserver.filerecord.FileRecordActivity;
import com.ralnozo.zcgbim.database.MessageStore;
import com.ralnozo.zcgbim.friend.FriendCache;
import com.ralnozo.zcgbim.friend.FriendPersinalInformation;
import com.ralnozo.zcgbim.group.GroupManager;
import com.ralnozo.zcgbim.group.GroupSelectListActivity;
import com.ralnozo.zcgbim.group.adapter.GroupInformationAdapter;
import com.ralnozo.zcgbim.group.holder.GroupInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every action handler catches and prints its own exceptions, so a failure leaves the screen open
 * and sets no result.
 */
public class CustomServiceListDetailInfo extends BaseActivity {

	private GridView gridView;
	private GroupInformationAdapter adapter;
	/**
	 * Holds at most the one friend looked up in loadFriendInfo, and backs the grid adapter.
	 */
	private List<UserInfo> friends = new ArrayList<UserInfo>();
	private MessageStore messageStore;
	/**
	 * Searched and reordered by the delete handlers and saveChatRecord to find the session whose
	 * id is the numeric friendId.
	 */
	private List<ChatSession> sessionList;
	private String friendId;
	private TextView getMessageText,deleteMessageText,deleteLocalMessageText,fileRecordText,intercomText;
	/**
	 * hasData comes from the "isHasData" extra; when true, saveChatRecord still saves sessions and
	 * sets their last message but does not append fetched messages to the list.
	 */
	private boolean isGroupChat, hasData;
	
	/**
	 * Used as the request code for child activities and also checked as a result code in
	 * onActivityResult.
	 */
	private final int requestCode = 5; 

	public CustomServiceListDetailInfo() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.custom_service_list_detail_info_layout);
		// These extras must be read before loadFriendInfo and initViews, which both depend on
		// friendId.
		this.hasData = this.getIntent().getBooleanExtra("isHasData", false);
		this.friendId = this.getIntent().getStringExtra("friendid");
		this.isGroupChat = this.getIntent().getBooleanExtra("isGroupChat", false);
		this.sessionList = ChatSessionManager.getSessions();
		this.messageStore = new MessageStore(this);
		// Loading the friend before initAdapter means the adapter is built with the list already
		// filled.
		this.loadFriendInfo();
		this.initViews();
		this.initAdapter();
	}

	private void loadFriendInfo() {
		try {
			// If the lookup throws, the exception is printed and the list stays empty.
			this.friends.add(FriendCache.findFriend(this.friendId));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void finish() {
		try {
			// Hides the keyboard using the window token of getMessageText, so that view must
			// already be bound; otherwise the exception is printed and finishing goes on.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getMessageText.getWindowToken(), 0);   
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.finish();
	}

	private void initViews() {
		((ImageView) findViewById(R.id.left_bnt)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CustomServiceListDetailInfo.this.finish();
			}
		});
		this.gridView = (GridView) findViewById(R.id.group_gridview);
		this.getMessageText = (TextView)findViewById(R.id.detail_info_get_message_text);
		this.getMessageText.setOnClickListener(this.getMessageListener);
		this.deleteMessageText = (TextView)findViewById(R.id.detail_info_delete_message_text);
		this.deleteMessageText.setOnClickListener(this.deleteMessageListener);
		this.deleteLocalMessageText = (TextView)findViewById(R.id.detail_info_delete_local_message_text);
		this.deleteLocalMessageText.setOnClickListener(this.deleteLocalMessageListener);
		this.fileRecordText = (TextView)findViewById(R.id.detail_info_file_record_text);
		this.fileRecordText.setOnClickListener(this.fileRecordListener);
		this.intercomText = (TextView)findViewById(R.id.detail_info_intercom_text);
		this.intercomText.setOnClickListener(this.intercomListener);
		
		UserInfo userInfo=FriendCache.findFriend(this.friendId);
		// hide the member grid for oneself and for a friend of type 1
		if(TextUtils.equals(this.friendId, AccountManager.getCurrentAccount().getUserId()) || userInfo!=null&&userInfo.getDisplay()==1){
			this.gridView.setVisibility(View.GONE);
		}
		
		
		
		this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// A position equal to the friend count is the cell after the last friend; with
					// one friend, tapping position 1 opens group selection seeded with this
					// friendId.
					if (position == CustomServiceListDetailInfo.this.friends.size()) {
						Intent intent = new Intent(CustomServiceListDetailInfo.this, GroupSelectListActivity.class);
						intent.putExtra("isAddFriend", false);
						intent.putExtra("singleChatAddFriend",true);
						intent.putExtra("singleChatFriendID",friendId);
						startActivityForResult(intent, requestCode);
					} else {
						// The chosen friend is handed over through a static field instead of an
						// intent extra, so it must be set before the activity starts.
						FriendPersinalInformation.friend = friends.get(position);
						Intent intent = new Intent(CustomServiceListDetailInfo.this, FriendPersinalInformation.class);
						intent.putExtra("isFromListDetail", true);
						CustomServiceListDetailInfo.this.startActivityForResult(intent, requestCode);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
	}
	
	private void initAdapter() {
		try {
			// The adapter is created once and bound to the grid; later calls only notify it of
			// changes to the same friends list.
			if (this.adapter == null) {
				this.adapter = new GroupInformationAdapter(this, this.friends, false);
				this.gridView.setAdapter(adapter);
			} else {
				this.adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private OnClickListener getMessageListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try {
				// The history fetch runs only after password verification succeeds; a rejection
				// does nothing.
				new PasswordVerifyDialog(CustomServiceListDetailInfo.this,new PasswordVerifyDialog.PasswordVerifyCallback() {
					
					@Override
					public void onVerified() {
						// Network and database work runs on a background thread, and only the
						// final result and finish go back to the UI thread.
						new Thread(new Runnable() {

							@Override
							public void run() {
								try {
									UserInfo myInfo = AccountManager.getCurrentAccount();
									// The stored token for this friend is sent with the request so
									// the server can tell which records to return.
									String messageToken=CustomServiceListDetailInfo.this.messageStore.findValue(CustomServiceListDetailInfo.this.friendId, false);
									String result = HttpHelper.getAppApi("Chat/GetChatRecord?userid=" + myInfo.getUserId() + "&friendid=" + friendId+"&token="+messageToken);
									// An empty response does nothing at all, so the activity stays
									// open.
									if(!TextUtils.isEmpty(result)){
										JSONObject resultJson=new JSONObject(result);
										final JSONArray options = resultJson.getJSONArray("options");
										String msg=resultJson.getString("msg");
										// Any non-empty msg from the server is shown as a toast
										// before the records are saved.
										if(!TextUtils.isEmpty(msg)){
											showToastOnActivity(msg);
										}
										JSONObject json=null;
										// Records are saved in the order the server lists them,
										// and each call to saveChatRecord moves the session to the
										// front again.
										for (int i = 0; i < options.length(); i++) {
											json=options.getJSONObject(i);
											CustomServiceListDetailInfo.this.saveChatRecord(json);
										}
										CustomServiceListDetailInfo.this.runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												// RESULT_OK is set only when at least one record
												// came back; with zero records the screen still
												// closes, but with no result.
												if(options.length()!=0){
													CustomServiceListDetailInfo.this.setResult(RESULT_OK);
												}
												CustomServiceListDetailInfo.this.finish();
											}
										});
										
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).start();
					}
					
					@Override
					public void onRejected() {
						
					}
				}).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private OnClickListener deleteMessageListener=new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try {
				new PasswordVerifyDialog(CustomServiceListDetailInfo.this,new PasswordVerifyDialog.PasswordVerifyCallback() {
					
					@Override
					public void onVerified() {
						try {
							
							// The server delete runs without waiting; the local clearing below
							// goes ahead at once, whatever the network outcome.
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									try {
										HttpHelper.getAppApi("Chat/DelChatRecord?userid=" + AccountManager.getCurrentAccount().getUserId() + "&friendid=" +friendId);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}).start();
							
							
							//clear message in database
							CustomServiceListDetailInfo.this.messageStore.setFlag(CustomServiceListDetailInfo.this.friendId, CustomServiceListDetailInfo.this.isGroupChat);
							//clear message in memory
							int position = -1;
							for (int i = 0; i < sessionList.size(); i++) {
								// A friendId that is not numeric makes Integer.valueOf throw, so
								// the outer catch skips clearing, setting the result and
								// finishing.
								if (sessionList.get(i).isSameSession(Integer.valueOf(friendId), isGroupChat)) {
									position = i;
									break;
								}
							}
							if (position >= 0) {
								// Only the first matching session is cleared; if none matches, the
								// list is left unchanged.
								sessionList.get(position).getMessages().clear();
							}
							//callback to previous
							CustomServiceListDetailInfo.this.setResult(RESULT_OK);
							CustomServiceListDetailInfo.this.finish();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					@Override
					public void onRejected() {
						
					}
				}).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Same local clearing as the server delete, but with no password check and no server call.
	 */
	private OnClickListener deleteLocalMessageListener=new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try {
				//clear message in database
				CustomServiceListDetailInfo.this.messageStore.setFlag(CustomServiceListDetailInfo.this.friendId, CustomServiceListDetailInfo.this.isGroupChat);
				//clear message in memory
				int position = -1;
				for (int i = 0; i < sessionList.size(); i++) {
					if (sessionList.get(i).isSameSession(Integer.valueOf(friendId), isGroupChat)) {
						position = i;
						break;
					}
				}
				if (position >= 0) {
					sessionList.get(position).getMessages().clear();
				}
				//callback to previous
				CustomServiceListDetailInfo.this.setResult(RESULT_OK);
				CustomServiceListDetailInfo.this.finish();	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	private OnClickListener fileRecordListener=new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try {
				Intent intent=new Intent(CustomServiceListDetailInfo.this,FileRecordActivity.class);
				// File records are always opened as a single chat, whatever isGroupChat holds.
				intent.putExtra("isGroupChat", false);
				intent.putExtra("friendid", CustomServiceListDetailInfo.this.friendId);
				CustomServiceListDetailInfo.this.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private OnClickListener intercomListener=new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try {
				// Sets a static flag on CustomServiceListDetail and closes this screen so that
				// screen can pick up the mode.
				CustomServiceListDetail.isIntercomMode=true;
				CustomServiceListDetailInfo.this.finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	@Override
	protected void onActivityResult(int request, int resultCode, Intent data) {
		super.onActivityResult(request, resultCode, data);
		// A child that returns result code 5 is passed straight back to this activity's caller,
		// and this screen closes.
		if(resultCode==requestCode){
			CustomServiceListDetailInfo.this.setResult(requestCode);
			CustomServiceListDetailInfo.this.finish();
		}else if(resultCode==RESULT_OK){
			switch(request){
			// A RESULT_OK from a child started with request code 5 closes this screen without
			// setting a result.
			case requestCode:
				CustomServiceListDetailInfo.this.finish();
				break;
			}
		}
	}
	
	/**
	 * Turns one server record into a CustomServiceMessage, attaches it to this friend's session,
	 * moves that session to the front of the list and saves it; any exception prints and skips the
	 * record.
	 */
	private void saveChatRecord(JSONObject json){
		try {
			String userId = json.getString("UserID");
			String typeString = json.getString("Type");
			String quoteResponse = json.getString("StrText");
			String voiceLength = json.getString("Length");
			String serverDate = json.getString("ServerDate");// 服务器时间
			String extraJson = "";
			if (json.has("yuantu")) {
				extraJson = json.getString("yuantu");
			}
			// Fields read with getString or getLong throw if missing, so a record without any of
			// them is skipped whole, while "yuantu" is optional and defaults to an empty string.
			long timeStamp = json.getLong("TimeStmp");// 服务器时间
			// A record counts as the user's own when its UserID matches the current account id;
			// the result is stored with setValid.
			boolean isSelf = userId.equals(AccountManager.getCurrentAccount().getUserId());
			int position = -1;
			for (int i = 0; i < sessionList.size(); i++) {
				if (sessionList.get(i).isSameSession(Integer.valueOf(friendId), isGroupChat)) {
					position = i;
					break;
				}
			}
			ChatSession session;
			// The session is taken out and put back at index 0, so whether it existed or is new it
			// ends up first; with an empty list, add and add(0) give the same result.
			if (position >= 0) {
				session = sessionList.get(position);
				sessionList.remove(position);
			} else {
				session = new ChatSession(isGroupChat);
			}

			// 调整会话位置
			if (sessionList.size() > 0) {
				sessionList.add(0, session);
			} else {
				sessionList.add(session);
			}
			// Session draft, preview text and title come from the group or friend lookup, and stay
			// unchanged when the lookup returns null.
			if (isGroupChat) {
				GroupInfo groupInfo = GroupManager.findGroup(friendId);
				if (groupInfo != null) {
					session.setDraft(groupInfo.getPhotoUrl());
					session.setPreviewText(groupInfo.getAvatarUrl());
					session.setTitle(groupInfo.getName());
				}
			} else {
				UserInfo info = FriendCache.findFriend(friendId);
				if (info != null) {
					session.setDraft(info.getLocalHeadImg());
					session.setPreviewText(info.getHeadImg());
					session.setTitle(info.getNickname());
				}
			}
			session.setId(Integer.valueOf(friendId));
			// The unread count rises before saving and is lowered again if the save fails.
			session.increaseUnread();

			List<CustomServiceMessage> messages = session.getMessages();
			// A null or empty message list is replaced by a fresh list, which setMessages then
			// attaches to the session.
			if (messages == null || messages.size() == 0) {
				messages = new ArrayList<CustomServiceMessage>();
			}

			CustomServiceMessage message = new CustomServiceMessage();
			// Each type code string selects a message type and decides which setter gets the
			// StrText value; a code not listed here leaves the type as the CustomServiceMessage
			// default, and the common fields below are still set.
			if (typeString.equals("5000")) {
				message.setType(CustomServiceMessage.TYPE_EVENT_VOICE);
				message.setContent(quoteResponse);

			} else if (typeString.equals("5001")) {
				message.setType(CustomServiceMessage.TYPE_EVENT_VIDEO);
				message.setContent(quoteResponse);

			} else if (typeString.equals("5002")) {
				message.setType(CustomServiceMessage.TYPE_EVENT_MEDIA);
				message.setContent(quoteResponse);

			} else if (typeString.equals("0105")) {
				message.setType(CustomServiceMessage.TYPE_TIPS);
				message.setContent(quoteResponse);
			} else if (typeString.equals("0100")) {

				message.setType(CustomServiceMessage.TYPE_TEXT);
				message.setContent(quoteResponse);
			}else if (typeString.equals("0315")) {
				
				message.setType(CustomServiceMessage.TYPE_CHAT_NEWS);
				message.setContent(quoteResponse);
			}else if (typeString.equals("0316")) {

				message.setType(CustomServiceMessage.TYPE_CHAT_ASKNEWS);
				message.setContent(quoteResponse);
			}else if (typeString.equals("0355")) {
				
				message.setType(CustomServiceMessage.TYPE_CHAT_MANDATORY);
				message.setContent(quoteResponse);
			}else if (typeString.equals("0356")) {
				
				message.setType(CustomServiceMessage.TYPE_CHAT_PATROL);
				message.setContent(quoteResponse);
			}
			
			else if (typeString.equals("0103")) {

				// 图片
				message.setType(CustomServiceMessage.TYPE_IMAGE);
				message.setFilePath(quoteResponse);
				message.setExtraJson(extraJson);

			} else if (typeString.equals("0101")) {

				// 名片
				message.setType(CustomServiceMessage.TYPE_CARD);
				message.setToUserId(quoteResponse);// 用户id
				// Length is parsed as an integer sort order here, so a non-numeric value skips the
				// record.
				message.setSortOrder(Integer.valueOf(voiceLength));

			}else if (typeString.equals("0108")) {

			    // 电经
			    message.setType(CustomServiceMessage.TYPE_CALL_RECORD);
			    message.setToUserId(quoteResponse);// 电经
			    message.setSortOrder(Integer.valueOf(voiceLength));

			} else if (typeString.equals("0104")) {

				// 语音
				message.setType(CustomServiceMessage.TYPE_VOICE);
				message.setTitle(quoteResponse);// 文件名
				message.parseFilePath(quoteResponse);// 文件路径
				message.setVoiceLength(voiceLength);

			} else if (typeString.equals("0102")) {

				// 引用
				message.setType(CustomServiceMessage.TYPE_QUOTE);
				message.setQuoteSender(quoteResponse);

			} else if (typeString.equals("0106")) {

				// 位置
				message.setType(CustomServiceMessage.TYPE_LOCATION);
				message.setImageUrl(quoteResponse);// 图片路径
				// Length holds comma-separated fields: "31.2,121.5,Main St" gives latitude 31.2,
				// longitude 121.5 and address "Main St" with no detail address, while fewer than
				// three fields throws and skips the record.
				String[] strings = voiceLength.split(",");
				message.setLatitude(Double.valueOf(strings[0]));
				message.setLongitude(Double.valueOf(strings[1]));
				message.setAddress(strings[2]);
				if (strings.length > 3) {
					message.setDetailAddress(strings[3]);
				}

			} else if (typeString.equals("0107")) {

				// 地图
				message.setType(CustomServiceMessage.TYPE_MAP);
				message.setContent(quoteResponse);
				message.setMark(voiceLength);

			} else if (typeString.equals("0150")) {
				// 文件
				message.setType(CustomServiceMessage.TYPE_FILE);
				message.setContent(quoteResponse);// 文件路径
				message.setFileSize(voiceLength);// 文件大小
			}
			message.setStatus(CustomServiceMessage.STATUS_IS_REMEMBER);
			// In a group the sender is the record's UserID; in a single chat the sender is always
			// recorded as friendId, even for the user's own messages.
			if (isGroupChat) {
				message.setFromUserId(userId);
			} else {
				message.setFromUserId(friendId);
			}
			message.setServerDate(serverDate);
			message.setTimestamp(timeStamp);
			message.setValid(isSelf);
			if (isGroupChat) {
				// Sender name fields are filled only when the group member is found; otherwise
				// they are left unset.
				UserInfo groupMember = GroupManager.findGroup(friendId).findMember(userId);
				if (groupMember != null) {
					message.setSenderName(groupMember.getLocalHeadImg());
					message.setSenderNickname(groupMember.getHeadImg());
				}
			} else {
				// For single chats the sender fields reuse the draft and preview text just copied
				// from the friend lookup.
				message.setSenderName(session.getDraft());
				message.setSenderNickname(session.getPreviewText());
			}
			message.setToken(json.getString("Token"));
			message.setRemark(json.optString("Remark"));
			message.applyScate(json);

			// With hasData set the message is not appended, but it still becomes the session's
			// last message and the session is saved.
			if (!hasData) {
				messages.add(message);
			}
			session.setMessages(messages);
			session.setLastMessage(message);
			// save message into database
			if (!messageStore.saveMessage(session)) {
				messages.remove(message);
				session.decreaseUnread();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
