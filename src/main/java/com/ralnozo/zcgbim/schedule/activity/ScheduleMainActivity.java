/*
 * Hosts a two-page ViewPager where page 0 is the reminder list and page 1 the recycle bin, each a
 * custom view whose rootView becomes a pager page. One edit flag is shared by both pages: the
 * top-right text toggles it, showing check boxes and a bottom bar, and resetEditMode clears it
 * whenever the tab changes, an item is added or the activity is destroyed. Header taps and swipes
 * both reach switchTab through the page-change listener, which also clears the other page's
 * selection. Results from child screens are routed by request and result code to reload, add,
 * update or remove list items.
 */
package com.ralnozo.zcgbim.schedule.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.schedule.adapter.ScheduleViewPagerAdapter;
import com.ralnozo.zcgbim.schedule.model.ScheduleBaseInfo;
import com.ralnozo.zcgbim.schedule.view.DingListView;
import com.ralnozo.zcgbim.schedule.view.DingRecycleView;

import java.util.ArrayList;
import java.util.List;

/**
 * 备忘录主界面：用viewpager管理提醒列表ding view和回收站recycler view，viewpager绑定监听器实现界面切换
 */

public class ScheduleMainActivity extends BaseActivity implements View.OnClickListener {
    private ViewPager mViewPager;
    private List<View> mainPages;
    private DingListView reminderView;
    private DingRecycleView recycleView;
    // title bar
    private TextView tv_title;
    private LinearLayout ll_title_1;
    private LinearLayout ll_title_2;
    private TextView tv_title_1;
    private TextView tv_title_2;
    private View mView_1;
    private View mView_2;
    private ImageView iv_add;
    private ImageView iv_back;
    // top_right btn
    private TextView tv_search;
    // bottom_bar - recycler bin
    private LinearLayout layout_recycler_bottom_btn;
    private Button btn_recovery;
    private Button btn_del;

    // 标题title
    private final String[] title = new String[]{"事项提醒", "回收站"};
    /**
     * One flag for whichever page is showing; switchTab resets it on every page change, so edit
     * mode never carries over from one page to the other.
     */
    private boolean isEdit = false;// 编辑状态
    private Context _mContext;

    /* 活动周期：创建界面，获取提醒列表控件和回收站控件的实例，初始化各个页面控件 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.avtivity_main_schedule);
        // 初始化上下文、提醒和回收站控件
        _mContext = this;
        // Both list views are built before initViews because initViews adds their rootView objects
        // as the pager pages.
        reminderView = new DingListView(_mContext);
        recycleView = new DingRecycleView(_mContext);
        // 初始化各个页面控件
        initViews();
    }


    /* 页面暂停时，清除两个列表的选择效果 */
    @Override
    protected void onPause() {
        super.onPause();
        // Clears the selections in both lists so the screen returns without highlighted rows; edit
        // mode is not reset here.
        reminderView.clearSelection();
        recycleView.clearSelection();
    }

    // 初始化各个页面控件：选择键、添加键、ViewPager、标题栏和底部按钮
    private void initViews() {
        // 初始化右上角选择按钮，点击时切换提醒列表或回收站的编辑状态
        tv_search = (TextView) findViewById(R.id.btn_search);
        tv_search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The current page decides which list the toggle acts on. An empty list shows a
                // toast and returns before the flag changes, so check-box mode is never entered
                // with nothing to check.
                if (mViewPager.getCurrentItem() == 0) {
                    if (reminderView.getScheduleBaseInfos().isEmpty()) {
                        Toast.makeText(_mContext, "暂无事项提醒...", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (isEdit) {
                        resetEditMode();
                        iv_add.setVisibility(View.VISIBLE);
                    } else {
                        // Entering edit mode on the reminder page hides the add icon so no new
                        // item is opened mid-selection; the recover button stays GONE from
                        // switchTab(0), which leaves only delete in the bottom bar.
                        isEdit = true;
                        reminderView.setVisibleCheckBox(isEdit);
                        layout_recycler_bottom_btn.setVisibility(View.VISIBLE);
                        iv_add.setVisibility(View.GONE);
                        tv_search.setText("完成");
                    }
                } else {
                    if (recycleView.getLists().isEmpty()) {
                        Toast.makeText(_mContext, "暂无删除内容...", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (isEdit) {
                        resetEditMode();
                    } else {
                        // On the recycle page both bottom buttons are shown, since items there can
                        // be restored as well as deleted.
                        isEdit = true;
                        recycleView.setVisibleCheckBox(isEdit);
                        layout_recycler_bottom_btn.setVisibility(View.VISIBLE);
                        btn_recovery.setVisibility(View.VISIBLE);
                        tv_search.setText("完成");
                    }
                }
            }
        });

        // 初始化添加控件，绑定点击事件
        iv_add = (ImageView) findViewById(R.id.activity_main_schedule_add);
        iv_add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {// 提醒列表添加事项
                try {
                    // Only the reminder page opens a new item, but resetEditMode runs on either
                    // page; any exception is printed and the tap is otherwise ignored.
                    if (mViewPager.getCurrentItem() == 0) {
                        reminderView.openNewDing();
                    }
                    resetEditMode();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // 搜索提醒和备忘录，返回时刷新提醒列表
        findViewById(R.id.activity_main_schedule_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request 10 is handled in onActivityResult by reloading the reminder list, but
                // only when the result is RESULT_OK.
                startActivityForResult(new Intent(_mContext, SearchScheduleActivity.class), 10);
            }
        });

        // 初始化viewPager，设置监听器、adapter，初始界面：提醒列表
        mViewPager = (ViewPager) findViewById(R.id.activity_main_schedule_viewPager);
        mViewPager.addOnPageChangeListener(pageChangeListener);
        mainPages = new ArrayList<View>();
        // The order of these two adds fixes the page indices used throughout the activity: 0 for
        // reminders, 1 for the recycle bin.
        mainPages.add(reminderView.rootView); // 绑定提醒列表控件根视图
        mainPages.add(recycleView.rootView);  // 绑定回收站控件根视图
        mViewPager.setAdapter(new ScheduleViewPagerAdapter(mainPages));
        mViewPager.setCurrentItem(0);

        mView_1 = findViewById(R.id.activity_main_schedule_view_1);
        mView_2 = findViewById(R.id.activity_main_schedule_view_2);
        ll_title_1 = (LinearLayout) findViewById(R.id.ll_activity_main_schedule_title_1);
        ll_title_2 = (LinearLayout) findViewById(R.id.ll_activity_main_schedule_title_2);

        // header title
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setGravity(Gravity.LEFT);

        tv_title_1 = (TextView) findViewById(R.id.activity_main_schedule_title_1);
        tv_title_2 = (TextView) findViewById(R.id.activity_main_schedule_title_2);

        iv_back = (ImageView) findViewById(R.id.btn_left);
        iv_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ScheduleMainActivity.this.finish();
            }
        });

        // init two view click listener, together provide bind the viewpager item
        ll_title_1.setOnClickListener(this);
        ll_title_2.setOnClickListener(this);

        // bottom bar init: including recover btn and del btn
        layout_recycler_bottom_btn = (LinearLayout) findViewById(R.id.ll_recycle_bottom_btn);
        btn_del = (Button) findViewById(R.id.btn_recycle_del);
        btn_del.setOnClickListener(this);
        btn_recovery = (Button) findViewById(R.id.btn_recycle_recover);
        btn_recovery.setOnClickListener(this);

        // Runs last because switchTab and resetEditMode touch iv_add, btn_recovery, the bottom bar
        // and tv_search, all found above; it gives the title bar its page-0 look.
        switchTab(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy and relies on initViews having set the bottom bar and
        // tv_search, which resetEditMode uses without null checks.
        resetEditMode();
        super.onDestroy();
    }

    /* 底部删除/恢复点击事件，设置标题点击监听 */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_activity_main_schedule_title_1:// 提醒列表标题
                if (mViewPager.getCurrentItem() == 1) {// 若当前视图为回收站，点击时，清除选择效果，切换到提醒列表
                    recycleView.clearSelection();
                    mViewPager.setCurrentItem(0);
                }
                break;
            case R.id.ll_activity_main_schedule_title_2:
                if (mViewPager.getCurrentItem() == 0) {// 若当前视图为提醒列表，点击时，清除选择效果，设置viewpager为回收站
                    reminderView.clearSelection();
                    mViewPager.setCurrentItem(1);
                }
                break;
            case R.id.btn_recycle_del:
                // Delete acts on the visible page; on page 0 it also shows the add icon again,
                // which entering edit mode had hidden.
                if (mViewPager.getCurrentItem() == 0) {
                    reminderView.deleteSelected();
                    iv_add.setVisibility(View.VISIBLE);
                } else
                    recycleView.deleteSelected();
                break;
            case R.id.btn_recycle_recover:
                // The recover button is made visible only by the recycle-page paths, so this
                // always targets the recycle bin.
                recycleView.restoreSelected();
                break;
        }
    }

    /**
     * 判断事项位置，切换选项卡
     *
     * @param position
     */
    private void switchTab(int position) {
        // Positions other than 0 and 1 fall through and change nothing. Both cases end in
        // resetEditMode, so every page change leaves edit mode and resets tv_search to its select
        // label.
        switch (position) {
            case 0:
                tv_title.setText(title[0]);
                tv_title_1.setTextColor(getResources().getColor(R.color.blue));
                mView_1.setVisibility(View.VISIBLE);
                tv_title_2.setTextColor(getResources().getColor(R.color.black));
                mView_2.setVisibility(View.INVISIBLE);
                iv_add.setVisibility(View.VISIBLE);
                btn_recovery.setVisibility(View.GONE);
                resetEditMode();
                break;
            case 1:
                tv_title.setText(title[1]);
                tv_title_2.setTextColor(getResources().getColor(R.color.blue));
                mView_2.setVisibility(View.VISIBLE);
                tv_title_1.setTextColor(getResources().getColor(R.color.black));
                mView_1.setVisibility(View.INVISIBLE);
                iv_add.setVisibility(View.GONE);
                btn_recovery.setVisibility(View.VISIBLE);
                resetEditMode();
                break;
        }
    }

    /**
     * 退出编辑模式
     */
    public void resetEditMode() {
        {
            // The two list views are null-checked but the bottom bar and tv_search are not, so
            // this method must run only after initViews.
            isEdit = false;
            if (null != reminderView)
                reminderView.setVisibleCheckBox(isEdit); // 隐藏勾选框
            if (null != recycleView) {
                recycleView.setVisibleCheckBox(isEdit);
            }
            layout_recycler_bottom_btn.setVisibility(View.GONE);
            tv_search.setText("选择");
        }
    }

    /**
     * 重载回收站数据列表
     */
    public void refreshRecycleView() {
        recycleView.loadRecycleList();
    }

    /**
     * 重载提醒列表数据
     */
    public void refreshReminderView() {
        reminderView.loadDingList();
    }

    /**
     * 空实现
     */
    public void onDeleteResult() {

    }

    /* 各种动作请求返回结果事件实现 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Result code 1000 is tested apart from RESULT_OK and before the request switch, so it
            // reloads the reminder list whatever the request code.
            if (resultCode == 1000) {
                reminderView.loadDingList();
            }
            if (resultCode == RESULT_OK) {
                ScheduleBaseInfo info;
                switch (requestCode) {
                    // Request 5 reloads the whole recycle list only when type is 6; any other type
                    // does nothing.
                    case 5:
                    {
                        info = (ScheduleBaseInfo) data.getSerializableExtra("schedule_info");
                        int type = data.getIntExtra("type", 0);
                        if (type == 6) {
                            recycleView.loadRecycleList();
                        }
                        break;
                    }
                    // Request 7 carries the item itself: type 8 inserts it into the recycle list
                    // and type 9 replaces the matching entry, so no full reload is needed.
                    case 7:
                        info = (ScheduleBaseInfo) data.getSerializableExtra("schedule_info");
                        int type = data.getIntExtra("type", 0);
                        if (type == 8) {// 添加到回收站
                            recycleView.addItem(info);
                        } else if (type == 9) {
                            recycleView.updateItem(info);
                        }
                        break;
                    case 10: // 返回刷新
                        reminderView.loadDingList();
                        break;
                    // A missing data intent or an empty id skips the removal and the recycle
                    // reload, but refreshList still runs for every request-11 result.
                    case 11: // 从提醒列表移除后刷新
                        if (data != null) {
                            String id = data.getStringExtra("id");
                            if (!TextUtils.isEmpty(id)) {
                                reminderView.removeItemById(id);
                                recycleView.loadRecycleList();
                            }
                        }
                        reminderView.refreshList();
                        break;
                    case 12: // 从回收站移除后刷新
                        if (data != null) {
                            String id = data.getStringExtra("id");
                            if (!TextUtils.isEmpty(id)) {
                                recycleView.removeItemById(id);
                            }
                            // state defaults to -1 when absent, so only an explicit 0 reloads the
                            // reminder list; the recycle list is refreshed either way.
                            int state = data.getIntExtra("state", -1); // state 为 0 时刷新提醒列表
                            if (state == 0) {
                                reminderView.loadDingList();
                            }
                        }
                        recycleView.refreshList();
                        break;
                    case 13:
                        refreshReminderView();
                        onDeleteResult();
                        break;
                }
            }
        } catch (Exception e) {
            // Any exception from the branches above, for example a null data intent in request 5
            // or 7, is printed and the lists are left as they were.
            e.printStackTrace();
        }
    }

    /* 页面切换时更新标题栏，并清除另一页的选择效果 */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // Fires for swipes and for the setCurrentItem calls made by the header taps, so the
            // title bar, edit state and selections update on one path.
            switch (position) {// position 从0开始
                case 0:
                    switchTab(0);
                    recycleView.clearSelection(); // 从回收站跳到提醒列表时，清除回收站选择效果
                    break;
                case 1:
                    switchTab(1);
                    reminderView.clearSelection(); // 从提醒列表跳转到回收站时，清除提醒选择效果
                    break;
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };

}
