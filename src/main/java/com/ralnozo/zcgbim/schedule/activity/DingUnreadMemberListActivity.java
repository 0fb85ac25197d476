package com.ralnozo.zcgbim.schedule.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.schedule.adapter.ScheduleUnreadAdapter;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 提醒的接收人阅读情况：每个接收人和阅读时间（未读显示"已发送提醒"），标题给出已读人数
 */
public class DingUnreadMemberListActivity extends BaseActivity {
    private final List<UserInfo> members = new ArrayList<UserInfo>();
    private ScheduleUnreadAdapter adapter;
    private TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ding_unread_list_activity);
        titleText = (TextView) findViewById(R.id.tv_title);
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        adapter = new ScheduleUnreadAdapter(this, members);
        ((ListView) findViewById(R.id.ding_unread_listView)).setAdapter(adapter);
        loadMembers(getIntent().getStringExtra("id"));
    }

    private void loadMembers(final String id) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String response = HttpHelper.getAppApi("Ding/SelectDingUserIsRead?id=" + id);
                if (TextUtils.isEmpty(response)) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONArray view = new JSONObject(response).getJSONArray("view");
                            members.clear();
                            int read = 0;
                            for (int i = 0; i < view.length(); i++) {
                                JSONObject o = view.getJSONObject(i);
                                UserInfo user = new UserInfo();
                                user.setUserId(o.optString("id"));
                                user.setNickname(o.optString("nickname"));
                                user.setHeadImg(o.optString("headimg"));
                                user.setReadTime(o.optString("readtime"));
                                if (!TextUtils.isEmpty(user.getReadTime())) {
                                    read++;
                                }
                                members.add(user);
                            }
                            titleText.setText("已读 " + read + "/" + members.size());
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(DingUnreadMemberListActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }
}
