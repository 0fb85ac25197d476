/*
 * A screen for starting to add a friend. The back arrow finishes the activity, the search icon
 * opens FriendAddSearch, and a label shows the current account's login name after a fixed prefix.
 * Nothing is loaded over the network here; the whole screen is set up in initViews, which onCreate
 * calls once the layout has been inflated.
 */
package com.ralnozo.zcgbim.friend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.support.BaseActivity;

public class FriendAddActivity extends BaseActivity {
	
	private ImageView leftButton;
	private ImageView searchButton;
	private TextView loginNameView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_add_activity);
		// Must come after setContentView, because initViews looks up views in that layout.
		initViews();
	}
	
	private void initViews(){
		
		leftButton=(ImageView)findViewById(R.id.left_bnt);
		leftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FriendAddActivity.this.finish();
			}
		});
		
		searchButton = (ImageView)findViewById(R.id.friend_add_search_image);
		searchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(FriendAddActivity.this, FriendAddSearch.class);
				startActivity(i);
			}
		});
		
		loginNameView = (TextView)findViewById(R.id.friend_add_my_loginname);
		// Reads the login name once at creation, so the label does not update if the current
		// account changes while the screen is open.
		loginNameView.setText("我的工作号:"+AccountManager.getCurrentAccount().getAccount());
	}
}
