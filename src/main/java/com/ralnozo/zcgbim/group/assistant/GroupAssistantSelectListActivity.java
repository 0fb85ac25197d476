package com.ralnozo.zcgbim.group.assistant;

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
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.support.AppUtils;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.friend.FriendCache;
import com.ralnozo.zcgbim.group.GroupAvatarLoader;
import com.ralnozo.zcgbim.friend.view.FriendQuickAlphabeticBar;
import com.ralnozo.zcgbim.utils.ImageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lets the user pick contacts for a group send from a snapshot of visible friends. The picked
 * contacts are passed on to GroupAssistantSendActivity. displayedContacts is always the list
 * behind the current adapter: either allContacts itself or a keyword-filtered copy rebuilt on each
 * search edit. Selection is kept on each UserInfo and mirrored in selectedContacts and in a strip
 * of avatar views keyed by user id. Next is enabled only from two selected contacts. On submit the
 * activity sends comma-joined nicknames and ids, sets RESULT_OK and finishes; onDestroy clears the
 * selected flags.
 */
public class GroupAssistantSelectListActivity extends BaseActivity {

	
	private List<UserInfo> selectedContacts = new ArrayList<UserInfo>();
	private List<UserInfo> displayedContacts = new ArrayList<UserInfo>();
	private List<UserInfo> allContacts;
	private ListView contactList;
	private LinearLayout avatarLayout;
	private GroupAssistantSelectAdapter contactAdapter;
	private ImageView backButton;
	/**
	 * Avatar views in the selected strip, keyed by user id so removeSelectedAvatar can find the
	 * view to drop.
	 */
	private HashMap<String, ImageView> avatarViews = new HashMap<String, ImageView>();
	private EditText searchEdit;
	/**
	 * Guards the confirm button against a second tap while the send screen is being started.
	 */
	private boolean submitting = false;
	private TextView confirmButton;
	private FriendQuickAlphabeticBar alphabetBar;
	private ImageLoader photoLoader;
	
	private SelectAvatarCallback avatarCallback = new SelectAvatarCallback();
	
	/**
	 * A bitmap is applied only when the view's tag still equals the loaded path, so a view
	 * retagged for another image is not overwritten by an older load.
	 */
	ImageLoader.LoadCallback imageCallback = new ImageLoader.LoadCallback(){

		@Override
		public void onImageLoaded(ImageView imageView, Bitmap bitmap,
				Object... params) {
			if (imageView == null || bitmap == null)
				return;
			String path = (String) params[0];
			if (path != null && path.equals((String) imageView.getTag())) {
				imageView.setImageBitmap(bitmap);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_select_list_activity);
		
		photoLoader = new ImageLoader(this);
		
		initViews();
		loadContacts();
	}
	
	private void loadContacts() {
		this.allContacts = FriendCache.getVisibleFriendSnapshots();
		// Both fields refer to the same list until a non-empty keyword creates a filtered copy.
		this.displayedContacts = this.allContacts;
		showContacts(this.displayedContacts);
	}

	private void initViews(){
		avatarLayout = (LinearLayout)findViewById(R.id.group_select_headphoto_linearLayout);
		backButton = (ImageView)findViewById(R.id.left_bnt);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		searchEdit = (EditText)findViewById(R.id.forward_search_edittext);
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
				try{
					// A non-empty keyword builds a new list of matching contacts; clearing it
					// restores the full list, and either way the adapter is rebuilt.
					String keyword = s.toString().trim();
					if( !TextUtils.isEmpty(keyword)){
						displayedContacts = new ArrayList<UserInfo>();
						for( int i = 0; i < allContacts.size(); i++ ){
							if( allContacts.get(i).matchesKeyword(keyword)){
								displayedContacts.add(allContacts.get(i));
							}
						}
					}else{
						displayedContacts = allContacts; 
					}
					showContacts(displayedContacts);
				}catch( Exception e ){
					e.printStackTrace();
				}
			}
		});
		
		
		confirmButton = (TextView)findViewById(R.id.group_select_confirm_textview);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( submitting )
					return;
				submitting = true;
				
				// Each entry gets a leading comma, and replaceFirst then drops the first one. For
				// example, nicknames A and B give ",A,B", then "A,B"; an empty selection yields
				// "".
				String ids = "";
				String nicknames = "";
				for( int i = 0; i < selectedContacts.size(); i++ ){
					nicknames += "," + selectedContacts.get(i).getNickname();
					ids +=  "," + selectedContacts.get(i).getUserId();
				}
				nicknames = nicknames.replaceFirst(",", "");
				ids = ids.replaceFirst(",", "");
				
				Intent intent = new Intent(GroupAssistantSelectListActivity.this, GroupAssistantSendActivity.class);
				intent.putExtra("count", selectedContacts.size());
				intent.putExtra("nicknames", nicknames);
				intent.putExtra("userids", ids);
				GroupAssistantSelectListActivity.this.startActivity(intent);
				
				// RESULT_OK tells GroupAssistantListActivity to finish, so back from the send
				// screen skips both lists.
				GroupAssistantSelectListActivity.this.setResult(RESULT_OK);
				GroupAssistantSelectListActivity.this.finish();
				submitting = false;
			}
		});
		
		contactList = (ListView)findViewById(R.id.contact_list);
		alphabetBar = (FriendQuickAlphabeticBar)findViewById(R.id.fast_scroller);
		
		contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try{
					// The position indexes displayedContacts because showContacts always receives
					// that same list for the adapter.
					UserInfo user = displayedContacts.get(position);
					toggleContact(user);
				}catch( Exception e){
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 点击联系人
	 * @param contact
	 */
	public void toggleContact(UserInfo contact){
		try{
			// Selecting clears any search text, which runs afterTextChanged and shows the full
			// list again.
			if( !contact.isSelected() ){
				selectedContacts.add(contact);
				addSelectedAvatar( contact );
				if( !TextUtils.isEmpty(this.searchEdit.getText().toString().trim())){
					this.searchEdit.setText("");
				}
			}else{
				selectedContacts.remove(contact);
				removeSelectedAvatar( contact );
			}
			// The flag is flipped only after the list and the avatar strip have been updated from
			// its old value.
			contact.setSelected( contact.isSelected() ? false : true );
			if( this.contactAdapter != null )
				this.contactAdapter.notifyDataSetChanged();
			
			// Fewer than two selected disables Next and shows the plain label; two or more enable
			// it with the count, e.g. three selected gives "下一步(3)".
			if( selectedContacts.size() < 2 ){
				confirmButton.setEnabled(false);
				confirmButton.setTextColor(getResources().getColor(R.color.detail_gray));
				confirmButton.setText("下一步");
			}else{
				confirmButton.setEnabled(true);
				confirmButton.setTextColor(getResources().getColor(R.color.white));
				confirmButton.setText("下一步("+ selectedContacts.size() + ")");
			}
		}catch( Exception e){
			e.printStackTrace();
		}
	}
	
	private void showContacts( List<UserInfo> contacts ){
		try{
			// Each call creates a new adapter and rewires the alphabet bar to the list.
			this.contactAdapter = new GroupAssistantSelectAdapter( this, contacts, this.alphabetBar );
			this.contactList.setAdapter(contactAdapter);
			alphabetBar.setHintView((TextView) findViewById(R.id.fast_position));
			alphabetBar.setListView( this.contactList );
			alphabetBar.setHight( alphabetBar.getHeight());
			alphabetBar.setVisibility( View.VISIBLE );
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		try{
			// Selection lives on the UserInfo objects themselves, so it is reset on every contact
			// in the full list.
			for( int i=0; i<this.allContacts.size(); i++ ){
				this.allContacts.get(i).setSelected( false );
			}
		}catch( Exception e ){
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
	private void addSelectedAvatar( UserInfo contact){
		try{
			ImageView imgView = new ImageView(this);
			// Each avatar is 50 dp square with 10 dp left, top and bottom margins, converted to
			// pixels for this device.
			int size = AppUtils.dpToPx(this, 50);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size );
			params.leftMargin = AppUtils.dpToPx(this, 10);
			params.topMargin = AppUtils.dpToPx(this, 10);
			params.bottomMargin = AppUtils.dpToPx(this, 10);
			imgView.setLayoutParams( params );
			this.avatarLayout.addView(imgView);
			avatarViews.put(contact.getUserId(), imgView);
			
			// A cached local head image is loaded straight away; the tag is set first so
			// imageCallback accepts the result. Otherwise the default picture shows while the
			// remote image is fetched through avatarCallback.
			if (!TextUtils.isEmpty(contact.getLocalHeadImg()) && ImageUtils.isCached( contact.getHeadImg(), contact.getLocalHeadImg())){
				imgView.setTag(contact.getLocalHeadImg());
				photoLoader.loadImage(imgView, "", contact.getLocalHeadImg(), imageCallback);
			}else {
				imgView.setImageResource(R.drawable.touxiang);
				if (!TextUtils.isEmpty(contact.getHeadImg())) {
					ImageUtils.loadAvatar(imgView, contact.getHeadImg(), avatarCallback);
				}
			}
		}catch( Exception e){
			e.printStackTrace();
		}
	}
	
	private void removeSelectedAvatar( UserInfo contact){
		try{
			ImageView imgView = avatarViews.get(contact.getUserId());
			avatarLayout.removeView(imgView);
			avatarViews.remove(contact.getUserId());
		}catch( Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs when a remote head image finishes downloading. For each selected contact whose head
	 * image URL matches, if the file is cached it stores the local path on the contact and loads
	 * it into the given view, tagging the view first so imageCallback accepts it.
	 */
	public class SelectAvatarCallback extends GroupAvatarLoader {
		@Override
		public void loadAvatar(String url, ImageView img, String fileLocalPath) {
			try {
				for (int i = 0; i < GroupAssistantSelectListActivity.this.selectedContacts
						.size(); i++) {
					UserInfo contact = selectedContacts.get(i);
					if (contact.getHeadImg().equals(url)) {
						if (ImageUtils.isCached(
								contact.getHeadImg(), fileLocalPath)) {
							contact.setLocalHeadImg(fileLocalPath);
							img.setTag(fileLocalPath);
							photoLoader.loadImage(img, "", fileLocalPath,imageCallback);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
