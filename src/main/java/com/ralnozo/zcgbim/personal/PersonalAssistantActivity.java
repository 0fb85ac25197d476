/*
 * A personal-assistant menu screen whose back button closes it and whose two rows each start
 * another screen. The notepad row is hidden as soon as it is looked up. When tapped, it opens a
 * non-group chat screen aimed at the signed-in account's own user id, titled with the
 * file-transfer string. The group-send row opens the group assistant list and closes this screen.
 */
package com.ralnozo.zcgbim.personal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.customserver.CustomServiceListDetail;
import com.ralnozo.zcgbim.group.assistant.GroupAssistantListActivity;

public class PersonalAssistantActivity extends BaseActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_assistant_activity);
		initViews();
	}

	private void initViews() {
		
		((ImageView)findViewById(R.id.left_bnt)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				PersonalAssistantActivity.this.finish();
			}
		});
		
		RelativeLayout pa_notepad_rl = (RelativeLayout)findViewById(R.id.personal_assistant_notepad_relativeLayout);
		// The row is hidden right after lookup, so its click listener below only fires if
		// something makes the row visible again.
		pa_notepad_rl.setVisibility(View.GONE);
		pa_notepad_rl.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(PersonalAssistantActivity.this, CustomServiceListDetail.class);
				intent.putExtra("isGroupChat", false);
				// The extras describe a non-group chat whose target id is the signed-in account's
				// own user id.
				intent.putExtra("userid", Integer.valueOf(AccountManager.getCurrentAccount().getUserId()));
				intent.putExtra("toNickName", getResources().getString(R.string.file_transfer));
				startActivity(intent);
			}
		});
		
		RelativeLayout pa_group_send_rl = (RelativeLayout)findViewById(R.id.personal_assistant_group_send_relativeLayout);
		pa_group_send_rl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PersonalAssistantActivity.this, GroupAssistantListActivity.class);
				startActivity(intent);
				// Finishing after the start call drops this screen from the back stack, so
				// pressing back in the list does not return here.
				PersonalAssistantActivity.this.finish();
			}
		});
		
	}
}
