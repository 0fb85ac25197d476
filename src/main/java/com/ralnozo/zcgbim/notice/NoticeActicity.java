/*
 * Shows the current user's notices in a list. onCreate clears notifications when the screen is
 * opened from one, builds the views, then fetches the notice list from the app API on a worker
 * thread. The parsed items are appended on the UI thread to the notices list, which the adapter
 * also reads, and are shown through refreshList. Tapping a row opens the notice's URL in
 * WebViewActivity. For an unread row it also sets the local read flag, redraws the list and
 * reports the read to the server in the background.
 */
package com.ralnozo.zcgbim.notice;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.push.PushService;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.webView.WebViewActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeActicity extends BaseActivity {

    private ListView listView;
    /**
     * Backing list shared with NoticeAdapter. It is changed only on the UI thread, both during
     * parsing and when a row is tapped, so the adapter always sees a consistent list.
     */
    private List<NoticeItem> notices = new ArrayList<NoticeItem>();
    /**
     * Stays null until the first refreshList call creates it.
     */
    private NoticeAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice_activity);
        // The extra defaults to false, so notifications are cleared only when the launching intent
        // sets it.
        if(getIntent().getBooleanExtra("isFromNotify", false))
        {
            PushService.cancelAllNotifications();
        }
        initViews();
        loadNotices();

    }

    private void initViews() {
        ImageView backButton = (ImageView) findViewById(R.id.left_bnt);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                NoticeActicity.this.finish();

            }
        });


        listView = (ListView) findViewById(R.id.notice_listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try
                {
                    // The position maps straight to an index in notices because the adapter is
                    // built over that same list.
                    NoticeItem item = notices.get(position);
                    Intent intent = new Intent(NoticeActicity.this, WebViewActivity.class);
                    intent.putExtra("title", item.getTitle());
                    String url = item.getUrl();
                    intent.putExtra("url", url);
                    startActivity(intent);
                    // Already-read notices skip the redraw and the server call, so repeated taps
                    // on a row send no further requests.
                    if(!item.isRead())
                    {
                        //未读的才“标记为已读，并刷新界面
                        item.setRead(true);
                        // The flag is set and the list redrawn before the request starts, so the
                        // row turns grey even if the server call later fails.
                        refreshList();
                        markAsRead(item.getId());
                    }


                }catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * The request runs on its own thread; its response is ignored and any failure is only logged.
     */
    private void markAsRead(final String id)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {

                try
                {
                    HttpHelper.getAppApi("Home/NoticeIsReadInsertDate?ggid=" + id + "&uid="
                            + AccountManager.getCurrentAccount().getUserId());
                }catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * The network call runs off the UI thread, and parsing and list changes are posted back to it.
     * An empty or null response leaves the list untouched. New items are appended to whatever
     * notices already holds.
     */
    private void loadNotices()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run() {

                try
                {
                    final String response = HttpHelper.getAppApi("Home/NoticeReadList?uid=" + AccountManager.getCurrentAccount().getUserId());
                    if(!TextUtils.isEmpty(response))
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    JSONObject object = new JSONObject(response);
                                    // Expects an object whose option array holds entries with
                                    // date, id, isread, title and pathurl. A missing key throws,
                                    // which skips the remaining entries and the refresh but keeps
                                    // the items already added.
                                    JSONArray array = object.getJSONArray("option");
                                    for(int i=0; i<array.length(); i++)
                                    {
                                        JSONObject nObject = array.getJSONObject(i);
                                        NoticeItem item = new NoticeItem();
                                        item.setDate(nObject.getString("date"));
                                        item.setId(nObject.getString("id"));
                                        item.setRead(nObject.getBoolean("isread"));
                                        item.setTitle(nObject.getString("title"));
                                        item.setUrl(nObject.getString("pathurl"));
                                        notices.add(item);
                                    }


                                    //刷新列表
                                    refreshList();


                                }catch(Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        });

                    }

                }catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //刷新列表
    private void refreshList()
    {
        try
        {
            // The first call creates the adapter over notices and attaches it. Later calls only
            // notify it, since the adapter reads the same list object.
            if(adapter == null)
            {
                adapter = new NoticeAdapter(this, notices);
                listView.setAdapter(adapter);
            }else
            {
                adapter.notifyDataSetChanged();
            }

        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
