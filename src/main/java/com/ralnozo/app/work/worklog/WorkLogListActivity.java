/*
 * Lists the current user's work logs from the server, 20 per page, and loads the next page when
 * the list is scrolled to the end. Paging state (pageIndex, totalItems) and the loading flag are
 * changed only on the UI thread. fetchGeneration lets a refresh after creating a log discard any
 * page request that was started earlier. On each resume the recommendation count is fetched again
 * and the list is redrawn. Tapping a row passes that log to the editor through a static field.
 * Only a successful create reloads the list from the first page.
 */
package com.ralnozo.app.work.worklog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.support.HttpHelper2;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkLogListActivity extends BaseActivity {
    private ListView listView;
    private ImageView emptyImage;
    private TextView scoreText;
    private final int REQUEST_CREATE = 1;
    private final int REQUEST_EDIT = 2;
    private WorkLogAdapter adapter;
    private List<WorkLog> workLogs = new ArrayList<WorkLog>();
    /**
     * Set before a page request starts and cleared when it ends, so repeated scroll events cannot
     * start overlapping requests.
     */
    boolean loading = false;
    /**
     * Each request captures this value; if it has changed by the time the result arrives, the
     * result and its reset of the loading flag are dropped.
     */
    private int fetchGeneration = 0;
    /**
     * Last page number reported by the server; requests ask for pageIndex + 1, so 0 means nothing
     * has been loaded yet.
     */
    private int pageIndex = 0;
    /**
     * Starts high so the first check in loadNextPage passes (0 * 20 < 1000) before the server has
     * reported a real count.
     */
    private int totalItems = 1000;
    private final int pageSize = 20;

    @Override protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.work_log_list_activity);
        bindViews();
        loadNextPage();
    }
    private void loadScore() {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                    pairs.add(new BasicNameValuePair("uid", AccountManager.getCurrentAccount().getUserId()));
                    String data = HttpHelper2.postForm("WorkLog/GetWorkLogPoint", pairs);
                    if (!TextUtils.isEmpty(data)) {
                        JSONObject obj = new JSONObject(data);
                        // optInt yields 0 when the field is missing.
                        final int count = obj.optInt("WorkLogPoint");
                        runOnUiThread(new Runnable() {

                            @Override public void run() {
                                scoreText.setText("推荐次数: " + count + "次");
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    
    @Override protected void onResume() {
        super.onResume();
        // Only redraws the logs already in memory; it does not fetch again.
        refreshList();
        loadScore();
    }

    private void bindViews() {
        scoreText = (TextView) findViewById(R.id.work_detail_score_text);
        emptyImage = (ImageView) findViewById(R.id.work_log_noresult_image);
        emptyImage.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(WorkLogListActivity.this, WorkLogNewActivity.class);
                startActivityForResult(intent, REQUEST_CREATE);

            }
        });
        ImageView backBtn = (ImageView) findViewById(R.id.btn_left);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View arg0) {
                finish();
            }
        });
        ImageView newBtn = (ImageView) findViewById(R.id.btn_right);
        newBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View arg0) {
                Intent intent = new Intent(WorkLogListActivity.this, WorkLogNewActivity.class);
                startActivityForResult(intent, REQUEST_CREATE);
            }
        });
        listView = (ListView) findViewById(R.id.work_log_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                try {
                    // The list position indexes workLogs directly; an out-of-range position is
                    // caught by the try.
                    WorkLogNewActivity.currentLog = workLogs.get(arg2);
                    Intent intent = new Intent(WorkLogListActivity.this, WorkLogNewActivity.class);
                    intent.putExtra("isEdit", true);
                    startActivityForResult(intent, REQUEST_EDIT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fires only when scrolling stops with the last row visible; with 20 rows,
                // getCount() is 20 and the last visible position must be 19.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) {
                    // 到了底部了
                    loadNextPage();
                }

            }

            @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    public void loadNextPage() {
        try {
            // Example: after page 2 with TotalItem 45, 2 * 20 = 40 < 45 loads page 3; after that 3
            // * 20 = 60 is not below 45, so loading stops.
            if (pageIndex * pageSize < totalItems && !loading) {// 上次已经加载完了
                loading = true;
                fetchPage(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void fetchPage(final boolean refresh) {
        // Captured now so the callbacks can tell whether a refresh started after this request.
        final int generation = fetchGeneration;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Page numbers sent to the server start at 1: pageIndex 0 requests page=1.
                    String url = "WorkLog/GetWorkLogList?uid=" + AccountManager.getCurrentAccount().getUserId() + "&page=" + (pageIndex + 1)
                            + "&size=" + pageSize;
                    // With an empty response no result is posted, but the loading flag is still
                    // cleared below.
                    final String authStr = HttpHelper.getAppApi(url);
                    if (!TextUtils.isEmpty(authStr)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A result from before the latest refresh is thrown away, so
                                    // it cannot mix old pages into the new list.
                                    if (generation != fetchGeneration) {
                                        return;
                                    }
                                    JSONObject obj = new JSONObject(authStr);
                                    // The page number comes from the response, not from a local
                                    // increment; a missing field reads as 0.
                                    pageIndex = obj.optInt("PageIndex");
                                    totalItems = obj.optInt("TotalItem");
                                    // On refresh the old rows are removed only when the new page
                                    // arrives, so the list stays filled while waiting.
                                    if (refresh) {
                                        workLogs.clear();
                                    }
                                    JSONArray logsJson = obj.optJSONArray("list");
                                    if (logsJson != null) {
                                        for (int i = 0; i < logsJson.length(); i++) {
                                            JSONObject logJson = logsJson.getJSONObject(i);
                                            WorkLog workLog = new WorkLog();
                                            workLog.setId(logJson.optString("ID"));
                                            workLog.setContent(logJson.optString("Content"));
                                            workLog.setIcid(logJson.optString("InCompanyID"));
                                            workLog.setInCompany(logJson.optString("InCompanyName"));
                                            workLog.setOcid(logJson.optString("OutCompanyID"));
                                            workLog.setOutCompany(logJson.optString("OutCompanyName"));
                                            workLog.setSubmitDate(logJson.optString("SubmitDate"));
                                            workLog.setTitle(logJson.optString("Title"));
                                            workLog.parseFileUrls(logJson.optString("Urls"));
                                            workLog.setUserId(logJson.optString("UserID"));
                                            workLog.setReportPerson(logJson.optString("UserName"));
                                            // The server's Point value is stored as the kind and
                                            // MyRecommend as the state.
                                            workLog.setKind(logJson.optInt("Point"));
                                            workLog.setState(logJson.optInt("MyRecommend"));
                                            workLogs.add(workLog);
                                        }
                                    }
                                    refreshList();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Posted after success and after failure alike, and queued after the result
                // runnable, so the page is applied before loading becomes false.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An outdated request must not clear the flag that belongs to the newer
                        // request.
                        if (generation == fetchGeneration) {
                            loading = false;
                        }
                    }
                });
            }
        }).start();
    }

    private void refreshList() {
        // Posted through runOnUiThread so it can be called from any thread; on the UI thread it
        // runs at once.
        runOnUiThread(new Runnable() {

            @Override public void run() {
                try {
                    if (workLogs.size() == 0) {
                        emptyImage.setVisibility(View.VISIBLE);
                    } else {
                        emptyImage.setVisibility(View.GONE);
                    }
                    // The adapter is built once around the workLogs list; later changes to that
                    // list only need notifyDataSetChanged.
                    if (adapter == null) {
                        adapter = new WorkLogAdapter(WorkLogListActivity.this, workLogs);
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

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled or failed editor results change nothing here.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CREATE:
                    // 新建结束
                    pageIndex = 0;
                    totalItems = 1000;
                    fetchGeneration++;
                    loading = true;
                    fetchPage(true);
                    // Passes the success on to whichever screen opened this list.
                    setResult(Activity.RESULT_OK);
                    break;
                case REQUEST_EDIT:
                    // 编辑结束
                    setResult(Activity.RESULT_OK);
                    break;
                default:
                    break;
            }
        }
    }
}
