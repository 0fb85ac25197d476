/*
 * Pages one user's attendance records of a given type into a ListView, twenty at a time, and opens
 * a detail screen when a row is tapped. The next page loads when scrolling stops at the last row.
 * loadMore checks the loading flag and the page count, and fetchPage runs the HTTP call on a
 * background thread. The parsed records are appended to the shared items list on the UI thread
 * before the adapter is created or notified. The context must be a BaseActivity, because results
 * are posted back through it.
 */
package com.ralnozo.zcgbim.work.worksign;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignListView extends RelativeLayout {
    // 1.加载更多数据（Page页数，PageSize，TotalItem）
    private int pageIndex = 0;
    private final int pageSize = 20;
    /**
     * Starts high so the first loadMore passes its check; after each response it holds the
     * server's TotalItem.
     */
    private int totalItems = 1000;
    // 2. 记录 列表内容
    private List<AttendanceRecord> items = new ArrayList<>();
    private Context context;
    private ListView listView;
    private WorkSignMoreAdapter adapter;
    /**
     * Set in loadMore and cleared by the worker thread, so a loadMore call made while a request is
     * running is ignored.
     */
    boolean loading = false;
    private int type = 0;

    public SignListView(Context context, int type) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.work_sign_more_view, this, true);
        this.context = context;
        this.type = type;
        init();
    }

    private void init() {
        listView = findViewById(R.id.work_sign_more_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    // The tapped record is handed to the detail screen through its static field
                    // before that screen is started.
                    WorkSignMoreDetailActivity.detail = items.get(position);
                    Intent intent = new Intent(context, WorkSignMoreDetailActivity.class);
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 停止滚动且最后一项可见时加载下一页
                if (scrollState == 0 && view.getLastVisiblePosition() == (view.getCount() - 1)) {
                    loadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        loadMore();
    }

    private void refreshAdapter() {
        BaseActivity baseActivity = (BaseActivity) context;
        baseActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (adapter == null) {
                        adapter = new WorkSignMoreAdapter(context, items);
                        listView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 加载下一页，配合滚动监听实现无限滚动的效果
     */
    public void loadMore() {
        try {
            // Example: with TotalItem 45, after page 2 the check is 40 < 45 and page 3 loads;
            // after page 3 it is 60 < 45, which is false, so no more pages load.
            if (pageIndex * pageSize < totalItems && !loading) {
                loading = true;
                fetchPage(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fetchPage(final boolean refresh) {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // Asks for the page after pageIndex, which is taken from the server's reply,
                    // so a reply reporting PageIndex 2 makes the next call ask for page 3.
                    String url = "AttendanceInfo/GetAttendanceInfoList?page=" + (pageIndex + 1) + "&size=" + pageSize + "&uid=" + AccountManager
                        .getCurrentAccount().getUserId() + "&type=" + type;
                    String body = HttpHelper.getAppApi(url);
                    if (!TextUtils.isEmpty(body)) {
                        JSONObject json = new JSONObject(body);
                        pageIndex = json.optInt("PageIndex");
                        totalItems = json.optInt("TotalItem");
                        final List<AttendanceRecord> fetched = new ArrayList<>();

                        JSONArray result = json.optJSONArray("list");
                        if (result != null) {
                            for (int i = 0; i < result.length(); i++) {
                                JSONObject object = result.getJSONObject(i);
                                AttendanceRecord record = new AttendanceRecord();
                                record.setId(object.optString("ID"));
                                record.setAddress(object.optString("Address"));
                                record.setTime(object.optString("InsertDate"));
                                record.setLatitude(object.optDouble("Lat"));
                                record.setLongitude(object.optDouble("Lng"));
                                record.setType(object.optInt("AttendanceType"));
                                record.setRemarks(object.optString("Remarks"));
                                fetched.add(record);
                            }
                        }
                        ((BaseActivity) context).runOnUiThread(new Runnable() {
                            @Override public void run() {
                                if (refresh) {
                                    items.clear();
                                }
                                items.addAll(fetched);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs even when the request failed or the body was empty, so the adapter still
                // gets created; loading is cleared afterwards so a later scroll can retry.
                refreshAdapter();
                loading = false;
            }
        }).start();
    }
}
