/*
 * Lets the user pick friends and groups and send them one share message built from the "content"
 * and "remark" extras. onCreate builds that template message, then turns contacts and groups into
 * target items for the list. Tapping a row toggles its selection, adds or removes an avatar in the
 * top strip and updates the confirm button, and typing in the search box filters the list. Confirm
 * snapshots the selection and runs the sends on a background thread. For each target it saves a
 * copy of the message into that target's chat session and pushes it, then finishes. The sending
 * flag blocks a second send while one is running.
 */
package com.ralnozo.zcgbim.work.workshare;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.support.AppUtils;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.customserver.ChatSession;
import com.ralnozo.zcgbim.customserver.ChatSessionManager;
import com.ralnozo.zcgbim.customserver.CustomServiceMessage;
import com.ralnozo.zcgbim.customserver.forward.ForwardListAdapter;
import com.ralnozo.zcgbim.customserver.forward.ForwardTargetItem;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.database.MessageStore;
import com.ralnozo.zcgbim.friend.FriendCache;
import com.ralnozo.zcgbim.group.GroupAvatarLoader;
import com.ralnozo.zcgbim.group.GroupManager;
import com.ralnozo.zcgbim.group.holder.GroupInfo;
import com.ralnozo.zcgbim.push.PushInfo;
import com.ralnozo.zcgbim.push.PushService;
import com.ralnozo.zcgbim.utils.ImageUtils;
import com.ralnozo.zcgbim.utils.NameUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@SuppressLint("NewApi")
public class WorkShareMessageActivity extends BaseActivity{
	private LinearLayout selectedAvatarLayout;			//转发目标LinearLayout
	private RelativeLayout loadingLayout;				//加载中的界面
	private TextView confirmButton;//确定按钮
	private ImageView backButton;//退出按钮
	private ListView contactList;//转发目标列表
	private EditText searchEdit;			//搜索联系人
	
	/**
	 * Contacts first, then groups; this list is searched whenever the search box holds text.
	 */
	private List<ForwardTargetItem> allItems=new ArrayList<ForwardTargetItem>();
	/**
	 * Groups first, then contacts; this list is shown while the search box is empty.
	 */
	private List<ForwardTargetItem> defaultItems=new ArrayList<ForwardTargetItem>();
	/**
	 * The list the current adapter was built from. The row click handler indexes into it by
	 * position, so it must always be swapped together with a refreshAdapter call.
	 */
	private List<ForwardTargetItem> displayItems=new ArrayList<ForwardTargetItem>();
	/**
	 * Targets in the order they were tapped; the send thread only reads a copy of this list.
	 */
	private List<ForwardTargetItem> selectedItems=new ArrayList<ForwardTargetItem>();
	/**
	 * Keyed by the id joined with the group flag, such as "42true" versus "42false", so a user and
	 * a group sharing an id keep separate avatar views.
	 */
	private HashMap<String, ImageView> selectedViews = new HashMap<String, ImageView>();
	private ForwardListAdapter contactAdapter;
	private ShareAvatarCallback avatarCallback=new ShareAvatarCallback();
	
	private ImageLoader photoLoader;//加载图片
	
	/**
	 * The template copied for each target; it stays null when either extra is missing.
	 */
	private CustomServiceMessage shareMessage;
	private MessageStore messageStore;
	
	/**
	 * Set on the UI thread when confirm starts, and cleared only through resetSending.
	 */
	private boolean sending = false;
	
	@Override
	public void finish() {
		super.finish();//关掉一个Activity
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forward_message_activity);
        
        // When the extras are missing, finish is requested here, but onCreate still goes on to
        // bind views and load contacts.
        initShareMessage();
        photoLoader = new ImageLoader(this);
        bindViews();
        loadContacts();
        
        messageStore = new MessageStore(this);
    }
	
	@SuppressLint("SimpleDateFormat")
	private void initShareMessage() {
		String sendString=getIntent().getStringExtra("content");
		String shareRemark=getIntent().getStringExtra("remark");
		// Both extras must be non-empty; otherwise the activity finishes and no template is built.
		if (!TextUtils.isEmpty(sendString) && !TextUtils.isEmpty(shareRemark)) {
			  SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
              shareMessage=new CustomServiceMessage();
              shareMessage.setValid(true);
              shareMessage.setServerDate(formatter.format(new Date()));
              shareMessage.setTimestamp(System.currentTimeMillis());
              shareMessage.setFromUserId(AccountManager.getCurrentAccount().getUserId());
              shareMessage.setContent(sendString);
              shareMessage.setRemark(shareRemark);
              shareMessage.setType(1);
		}else {
			finish();
		}
	}
	
	@SuppressWarnings("unchecked")
    private void loadContacts() {
	      try {//加载联系人列表
	  		List<GroupInfo> groups=GroupManager.getGroups();
	  		List<UserInfo> contacts=FriendCache.getVisibleFriends();
	  		boolean hasItem=false;
	  		// Checks whether the current user already appears among the visible friends.
	  		for (int i = 0; i < contacts.size(); i++) {
	  			if (TextUtils.equals(contacts.get(i).getUserId(), AccountManager.getCurrentAccount().getUserId())) {
	  				hasItem=true;
	  				break;
	  			}
			}
	  		// If not, a copy of the current account named 文件传输助手 is added to the returned list so
	  		// the user can send to themselves. The list is then re-sorted by name.
	  		if (AccountManager.isLoggedIn() && !hasItem) {
	  			UserInfo userInfo=AccountManager.getCurrentAccount().copy();
				userInfo.setNickname("文件传输助手");
				
	  			contacts.add(userInfo);
	  			Collections.sort(contacts, UserInfo.NAME_COMPARATOR);
			}
	  		
	  		List<ForwardTargetItem> contactItems=new ArrayList<ForwardTargetItem>();
	  		List<ForwardTargetItem> groupItems=new ArrayList<ForwardTargetItem>();
	  		ForwardTargetItem contactItem;
	  		for(int i=0;i<contacts.size();i++){
	  			UserInfo info=contacts.get(i);
	  			contactItem=new ForwardTargetItem();
	  			contactItem.setId(info.getUserId());
	  			contactItem.setGroup(false);
	  			contactItem.setAvatarPath(info.getLocalHeadImg());
	  			contactItem.setAvatarUrl(info.getHeadImg());
	  			
	  			// The pinyin of the nickname is what matchesSearch compares against the typed key.
	  			contactItem.setSearchKey(NameUtils.getPinyin(info.getNickname()));
	  			contactItem.setName(info.getNickname());
	  			
	  			contactItems.add(contactItem);
	  		}
	  		ForwardTargetItem groupItem;
	  		for(int i=0;i<groups.size();i++){
	  			GroupInfo info=groups.get(i);
	  			groupItem=new ForwardTargetItem();
	  			groupItem.setId(info.getGroupId());
	  			groupItem.setGroup(true);
	  			groupItem.setAvatarPath(info.getPhotoUrl());
	  			groupItem.setName(info.getName());
	  			
	  			groupItem.setSearchKey(NameUtils.getPinyin(info.getName()));
	  			groupItem.setAvatarUrl(info.getAvatarUrl());
	  			// The member ids stored as the group's remark are passed on to
	  			// sendGroupCallCommand when sending to this group.
	  			groupItem.setRemark(info.getMemberIds());
	  			
	  			groupItems.add(groupItem);
	  		}
	  		
	  		
	  		defaultItems.addAll(groupItems);
	  		defaultItems.addAll(contactItems);
	  		allItems.addAll(contactItems);
	  		allItems.addAll(groupItems);
	  		// displayItems becomes the same list object as defaultItems, not a copy.
	  		displayItems=defaultItems;
	  		refreshAdapter();
      	} catch (Exception e) {
      		e.printStackTrace();
      	}
        
    }
	
	private void bindViews(){
		selectedAvatarLayout=(LinearLayout) findViewById(R.id.forward_select_headphoto_linearLayout);
		loadingLayout=(RelativeLayout) findViewById(R.id.RelativeLayoutJiazai);
		// The overlay starts hidden. Tapping it hides it again, but an ongoing send continues and
		// sending stays true.
		loadingLayout.setVisibility(View.GONE);
		loadingLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadingLayout.setVisibility(View.GONE);
			}
		});
	        
		backButton=(ImageView) findViewById(R.id.left_bnt);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				WorkShareMessageActivity.this.finish();
			}
		});		
		
		confirmButton=(TextView) findViewById(R.id.group_select_confirm_textview);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Blocks repeated taps while the background send is still running.
				if (sending){//如果正在发送中，则不执行任何功能
					return;
				}
				sending = true;
				loadingLayout.setVisibility(View.VISIBLE);
				// A snapshot, so selections toggled during the send do not change the loop.
				final List<ForwardTargetItem> targets = new ArrayList<ForwardTargetItem>(selectedItems);
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							ForwardTargetItem item;
							CustomServiceMessage message;
							
							for(int i=0;i<targets.size();i++){
								item=targets.get(i);
								
								/**将消息指定的信息保存到本地*/
								message=prepareMessage(item,shareMessage);
								
								/**发送指定消息内容到当前选择的好友*/
								sendTo(item, message, shareMessage);
							}
							// The flag is cleared and the overlay hidden before the activity
							// finishes. If one target throws, the remaining targets are skipped,
							// the activity stays open, and the user can press confirm again.
							resetSending();
							
							WorkShareMessageActivity.this.finish();
						} catch (Exception e) {
							e.printStackTrace();
							resetSending();
						}
					}
				}).start();
			}
		});
		contactList=(ListView) findViewById(R.id.contact_list);
		contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// The position refers to displayItems, the list the current adapter shows.
					ForwardTargetItem item = displayItems.get(position);
					toggleSelection(item);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		searchEdit=(EditText) findViewById(R.id.forward_search_edittext);
		searchEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				try {
					// A trimmed non-empty key builds a new filtered list from allItems. An empty
					// key restores defaultItems. Either way the adapter is rebuilt.
					String key=s.toString().trim();
					if (!TextUtils.isEmpty(key)) {
						displayItems=new ArrayList<ForwardTargetItem>();
						for (int i = 0; i < allItems.size(); i++) {
							if (allItems.get(i).matchesSearch(key)) {
								displayItems.add(allItems.get(i));
							}
						}
					}else {
						displayItems=defaultItems;
					}
					refreshAdapter();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * 重置发送状态并隐藏加载界面
	 * */
	private void resetSending(){
		// Posted to the UI thread because the send thread calls this method.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					sending = false;
					loadingLayout.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	 /**
	  * Group targets also pass the member ids held in the item's remark. The message passed in is
	  * the same object prepareMessage appended to the session, so the status changes below apply
	  * to that stored entry.
	  */
	 private void sendTo(ForwardTargetItem item, CustomServiceMessage message, CustomServiceMessage shareMessage) {
		 String content=shareMessage.getContent();
		 String info=shareMessage.getRemark();
		 String me=AccountManager.getCurrentAccount().getUserId();
		 PushInfo pushInfo=new PushInfo();
		 if(item.isGroup()){
			pushInfo=PushService.sendGroupCallCommand("0100", me, item.getId(), content, info, item.getRemark());
		 }else{
			pushInfo=PushService.sendCallCommand("0100", me, item.getId(), content, info);
		 }
		 
		 /**发送结束 & 发送失败*/
		 if(pushInfo.isEnabled()){
			 showToastOnActivity("发送完成！");
			 message.setStatus(3);// 发送成功
			 message.setToken(pushInfo.getTitle());
			 message.setServerDate(pushInfo.getIcon());
			 message.setTimestamp(pushInfo.getTime());
			 if(message.getType()==4){
				 message.setTitle(pushInfo.getType());
			 }
		 }else{
			 message.setStatus(2);// 发送失败
			 message.setToken(pushInfo.getLink());
			 // A "DELETE" content marks the message as not sent and removes the stored messages
			 // for the result's link.
			 if("DELETE".equals(pushInfo.getContent())){
				 message.setSent(false);
				 messageStore.removeMessages(pushInfo.getLink());
			 }
		 }
	 }
	
	/**
	 * The add or remove runs before the selected flag is flipped, so it must test the old value.
	 */
	public void toggleSelection(ForwardTargetItem item) {
		try {
			if(!item.isSelected()){
			    selectedItems.add(item);
			    addAvatarView(item);
			    // Clearing the search text triggers afterTextChanged, which switches the list back
			    // to defaultItems and rebuilds the adapter.
			    if(!TextUtils.isEmpty(searchEdit.getText().toString().trim())){
			    	searchEdit.setText("");
			    }
			}else{
				selectedItems.remove(item);
				removeAvatarView(item);
			}
			item.setSelected(!item.isSelected());
			
			if (contactAdapter != null) {
				contactAdapter.notifyDataSetChanged();
			}
			
			// With no selection the button is disabled, grey and reads "确定". With two selected it
			// is enabled, white and reads "确定(2)".
			if(selectedItems.size()<1){
		    	confirmButton.setEnabled(false);
		    	confirmButton.setTextColor(getResources().getColor(R.color.detail_gray));
		    	confirmButton.setText("确定");
		    }else{
		    	confirmButton.setEnabled(true);
		    	confirmButton.setTextColor(getResources().getColor(R.color.white));
		    	confirmButton.setText("确定(" + selectedItems.size() + ")");
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * A new adapter is built every time, over whichever list displayItems currently points to.
	 */
	private void refreshAdapter(){
		try {
			contactAdapter = new ForwardListAdapter(this, displayItems);
			contactList.setAdapter(contactAdapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 将待发送的消息指定信息保存到本地
	 * @param item ForwardTargetItem
	 * */
	@SuppressLint("SimpleDateFormat")
    private CustomServiceMessage prepareMessage(ForwardTargetItem item, CustomServiceMessage shareMessage){
		CustomServiceMessage message = shareMessage.copy();
		try {
			ChatSession session;
			
			List<ChatSession> sessions=ChatSessionManager.getSessions();
			int index=-1;
			for (int i = 0; i < sessions.size(); i++) {
				ChatSession chatSession = sessions.get(i);
				// Integer.valueOf throws for a non-numeric id. The catch below then returns the
				// copy with only part of its fields stamped, and it is still sent.
				if (chatSession.isSameSession(Integer.valueOf(item.getId()), item.isGroup())) {
					index=i;
					break;
				}
			}
			if (index>=0) {
				session=sessions.get(index);			
				sessions.remove(index);
			}else {
				session=new ChatSession(item.isGroup());
			}
			// Both branches leave the session at index 0; add(0, ...) also works on an empty list.
			if (sessions.size()>0) {
				sessions.add(0,session);
			}else {
				sessions.add(session);
			}
			if (message.getType()==3) {
				message.setType(31);
			}
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        String date = formatter.format(new Date());	                 
			message.setServerDate(date);
			message.setTimestamp(System.currentTimeMillis());
			// Status 1 marks the message as pending, until sendTo sets 3 for success or 2 for
			// failure.
			message.setStatus(1);
			message.setValid(true);
			message.setFromUserId(AccountManager.getCurrentAccount().getUserId());
			message.setUnreadCount(1);
			
			session.setDraft(item.getAvatarPath());
			session.setTitle(item.getName());
			session.setId(Integer.valueOf(item.getId()));
			session.setPreviewText(item.getAvatarUrl());
			List<CustomServiceMessage> messages=session.getMessages();
			messages.add(message);
			session.setMessages(messages);
			ChatSessionManager.setSessions(sessions);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return message;
	}
	
	/**
	 * Adds a 50dp square avatar with 10dp left, top and bottom margins to the selected strip, and
	 * stores it under the id plus group key used for removal.
	 */
	private void addAvatarView(ForwardTargetItem item){
		try {
			ImageView avatar=new ImageView(this);
			int size=AppUtils.dpToPx(WorkShareMessageActivity.this, 50.0F);
			LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(size, size);
			layoutParams.leftMargin=AppUtils.dpToPx(WorkShareMessageActivity.this, 10.0F);
			layoutParams.topMargin=AppUtils.dpToPx(WorkShareMessageActivity.this, 10.0F);
			layoutParams.bottomMargin=AppUtils.dpToPx(WorkShareMessageActivity.this, 10.0F);
			avatar.setLayoutParams(layoutParams);
			
			selectedAvatarLayout.addView(avatar);
			selectedViews.put(item.getId()+item.isGroup(), avatar);
			// The current user's own entry, which is never a group, shows the file-transfer icon
			// instead of a photo.
			if(TextUtils.equals(item.getId(), AccountManager.getCurrentAccount().getUserId()) && !item.isGroup()){
				avatar.setImageResource(R.drawable.file_transfer_headphoto);
			}else{
				// A cached local file is loaded asynchronously, and the tag lets photoListener
				// check that the view still expects this path. Otherwise a placeholder is shown,
				// and the URL, if present, is downloaded through avatarCallback.
				if(!TextUtils.isEmpty(item.getAvatarPath()) && ImageUtils.isCached(item.getAvatarUrl(), item.getAvatarPath())){
	        	    avatar.setTag(item.getAvatarPath());
	        	    photoLoader.loadImage(avatar, "", item.getAvatarPath(), photoListener);
	        	}else{
	        		avatar.setImageResource(R.drawable.touxiang);
	        		if (!TextUtils.isEmpty(item.getAvatarUrl())) {
	        			ImageUtils.loadAvatar(avatar, item.getAvatarUrl(), avatarCallback);
					}
	        	}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Called when an avatar download finishes. It matches selected items whose avatar URL equals
	 * the name it receives. If the file is cached, it records the path on the item and loads the
	 * image into the view.
	 */
	public class ShareAvatarCallback extends GroupAvatarLoader{
    	@Override
    	public void loadAvatar(String name, ImageView avatarImageView,
    			String avatarPath) {
    		try {
    			ForwardTargetItem item;
                for(int i=0;i<selectedItems.size();i++){
                	item=selectedItems.get(i);
                	if(item.getAvatarUrl().equals(name)){
                		if(ImageUtils.isCached(item.getAvatarUrl(), avatarPath)){
                			item.setAvatarPath(avatarPath);
                			avatarImageView.setTag(avatarPath);
                			photoLoader.loadImage(avatarImageView, "", avatarPath, photoListener);
                		}
                	}
                }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
	
	/**
	 * Uses the same id plus group key as addAvatarView, so a user and a group sharing an id are
	 * not confused.
	 */
	private void removeAvatarView(ForwardTargetItem item){
		try {
			ImageView avatar=this.selectedViews.get(item.getId()+item.isGroup());
			selectedAvatarLayout.removeView(avatar);
			selectedViews.remove(item.getId()+item.isGroup());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * params[0] is the path that was loaded. The bitmap is applied only when the view's tag still
	 * equals that path, so a late load cannot overwrite a view now waiting for a different image.
	 */
	ImageLoader.LoadCallback photoListener = new ImageLoader.LoadCallback() {
		/**
		 * 图片加载成功回调
		 * 
		 * @param imageView 加载图片的IMageView对象
		 * @param bitmap 加载的图片
		 * @param params 加载的图片路径
		 */
		@Override
		public void onImageLoaded(ImageView imageView, Bitmap bitmap, Object... params) {
			if (imageView != null && bitmap != null) {
					String url = (String) params[0];
					if (url != null && url.equals((String)imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	};

}
