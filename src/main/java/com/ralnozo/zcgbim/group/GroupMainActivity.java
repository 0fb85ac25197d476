/*
 * Lists the user's groups and opens a group chat when one is tapped. On each resume it either asks
 * GroupManager to fetch groups when needsRefresh is set, receiving them through dataListener, or
 * takes the stored list directly. Both paths replace groups and rebuild the adapter, so row
 * positions always index the list being shown.
 */
package com.ralnozo.zcgbim.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.customserver.CustomServiceListDetail;
import com.ralnozo.zcgbim.group.adapter.GroupMainListAdapter;
import com.ralnozo.zcgbim.group.holder.GroupInfo;

import java.util.ArrayList;
import java.util.List;

public class GroupMainActivity extends BaseActivity {

	private ListView groupList;
	private List<GroupInfo> groups = new ArrayList<>();
	private GroupMainListAdapter adapter;
    /**
     * The callback may arrive off the UI thread, so the update is posted with runOnUiThread. A
     * false argument leaves the list as it is.
     */
    private GroupsChangeListener dataListener = new GroupsChangeListener() {
        @Override
        public void onGroupsChanged(boolean groupChanged) {
            if (groupChanged) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        groups = GroupManager.getGroups();
                        showGroups();
                    }
                });
            }
        }
    };
    private ImageView backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_main_list_activity);
		initViews();
	}

    @Override
    protected void onResume() {
        // Reloads every time the screen comes back to the foreground, not just on creation.
        loadGroups();
        super.onResume();
    }

	private void loadGroups() {
		if (GroupManager.needsRefresh) {
			GroupManager.fetchGroups(this.dataListener);
		} else {
			this.groups = GroupManager.getGroups();
			showGroups();
		}
	}

	private void initViews() {
		this.backButton = (ImageView) findViewById(R.id.left_bnt);
		this.backButton.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						finish();
					}
				});
		groupList = (ListView) findViewById(R.id.group_main_list);
		groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				try {
					GroupInfo group = groups.get(arg2);
					Intent intent = new Intent(GroupMainActivity.this, CustomServiceListDetail.class);
					intent.putExtra("isGroupChat", true);
					// The group id is passed as an Integer under "userid" with isGroupChat true. A
					// non-numeric id throws here and the catch skips opening the chat.
					intent.putExtra("userid", Integer.valueOf(group.getGroupId()));
					intent.putExtra("toNickName", group.getName());
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void showGroups() {
        try {
            // A new adapter is built over the current groups list on every refresh.
            this.adapter = new GroupMainListAdapter(this, groups);
            groupList.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
		
	}

    public interface GroupsChangeListener {

        void onGroupsChanged(boolean groupChanged);
    }
}
