package com.ralnozo.zcgbim.group.assistant;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.customserver.ChatSession;
import com.ralnozo.zcgbim.customserver.ChatSessionManager;
import com.ralnozo.zcgbim.customserver.CustomServiceMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the stored group-send records from GroupAssistantStorage in a GroupAssistantAdapter. A
 * long press on a row confirms through a dialog, removes the row and saves the storage. The
 * confirm button opens GroupAssistantSelectListActivity for a result and closes this screen when
 * that returns RESULT_OK. On creation it also ensures the chat session list holds a
 * group-assistant session (type 2) built from the latest record.
 */
public class GroupAssistantListActivity extends BaseActivity{

	
	private ListView listView;
	private List<GroupAssistantInfo> assistants = new ArrayList<GroupAssistantInfo>();
	private GroupAssistantAdapter adapter;
	private TextView confirmButton;
	private ImageView backButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_assistant_list_activity);
		initViews();
		// The adapter is created later, in onResume, with this same list reference, so removals
		// from assistants show in the list after notifyDataSetChanged.
		this.assistants = GroupAssistantStorage.getItems();
		this.addAssistantIfMissing();
	}
	
	@Override
	protected void onPause(){
		try{
			// Stops any selection left in the adapter; adapter is null only if onResume never ran,
			// and that case is caught.
			this.adapter.stopAll();
		}catch (Exception e1) {
			e1.printStackTrace();
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy(){
		// Releases the adapter's shared MediaPlayer; the adapter exists only after the first
		// onResume.
		if( adapter != null )
			adapter.player.release();
		super.onDestroy();
	}
	
	/**
	 * 如果没有群发助手则添加一个
	 */
	private void addAssistantIfMissing(){
		// Returns without adding anything when there are no sessions at all, when any session
		// already has type 2, or when storage holds no records.
		try{
			List<ChatSession> sessions = ChatSessionManager.getSessions();
			if( sessions == null || sessions.size() == 0 )
				return;
			
			for( int i = 0; i < sessions.size(); i++ )
				if( sessions.get(i).getType() == 2 )
					return;
			
			
			List<GroupAssistantInfo> assistants = GroupAssistantStorage.getItems();
			if( assistants == null || assistants.size() == 0 )
				return;
			
			// The session preview is built from the last stored record.
			GroupAssistantInfo info = assistants.get(assistants.size()-1);
			ChatSession assistantSession = new ChatSession(false);
			assistantSession.setType(2);
			assistantSession.setTitle("群发助手");
			
			List<CustomServiceMessage> list = new ArrayList<CustomServiceMessage>();
			CustomServiceMessage msg = new CustomServiceMessage();
			msg.setServerDate(info.getGroupName());
			// A photo path takes precedence over a voice path. For example, an empty photo path
			// with a voice path set gives type 3, and neither path gives type 1.
			if( !TextUtils.isEmpty( info.getPhotoPath() ))
				msg.setType(2);
			else if( !TextUtils.isEmpty( info.getVoicePath() ))
				msg.setType(3);
			else
				msg.setType(1);
			
			list.add(msg);
			assistantSession.setMessages(list);
			
			// The new session is appended to the list object returned by getSessions.
			sessions.add(assistantSession);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void initViews(){
		backButton = (ImageView)findViewById(R.id.left_bnt);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GroupAssistantListActivity.this.finish();
			}
		});
		confirmButton = (TextView)findViewById(R.id.group_select_confirm_textview);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent( GroupAssistantListActivity.this, GroupAssistantSelectListActivity.class);
				startActivityForResult(intent, 1);
			}
		});
		
		listView = (ListView)findViewById(R.id.group_assistant_listView);
		// The position is captured when the press happens, and the delete callback removes that
		// index from assistants before refreshing and saving.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				try{
					LongClickDeleteDialog dialog = new LongClickDeleteDialog(GroupAssistantListActivity.this, new DeleteListener() {
						@Override
						public void onDelete() {
							try{
								GroupAssistantListActivity.this.assistants.remove(position);
								refreshList();
								GroupAssistantStorage.saveItems(GroupAssistantListActivity.this);
							}catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					dialog.show();
				}catch (Exception e) {
					e.printStackTrace();
				}
				// Returning false leaves the long-press event unconsumed.
				return false;
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Request code 1 matches the startActivityForResult call in the confirm listener; a
		// successful selection closes this list too.
		if( resultCode == RESULT_OK && requestCode == 1 ){
			this.finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onResume(){
		this.refreshList();
		// Scrolls to the last record, the newest one since addAssistantIfMissing treats the last
		// item as the latest.
		listView.setSelection(this.assistants.size()-1);
		super.onResume();
	}
	
	private void refreshList(){
		try{
			// The first call creates the adapter over assistants; later calls only redraw it.
			if( adapter == null ){
				adapter = new GroupAssistantAdapter(GroupAssistantListActivity.this, this.assistants);
				this.listView.setAdapter(adapter);
			}else{
				adapter.notifyDataSetChanged();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
}
