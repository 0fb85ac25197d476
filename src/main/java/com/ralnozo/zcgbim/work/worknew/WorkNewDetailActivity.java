/*
 * Shows one news item's title, publish date and HTML body, fetched by the infoId passed in the
 * launching intent. onCreate binds the views and closes the screen at once when no id was given.
 * Otherwise it puts the intent's title in the header and starts loadDetail, whose background
 * thread parses the response and posts showDetail to the UI thread.
 */
package com.ralnozo.zcgbim.work.worknew;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.work.WorkUtils;

import org.json.JSONObject;

/*
* 新闻详情界面
* */
public class WorkNewDetailActivity extends BaseActivity {
    private WorkNewInfo info;
    private TextView titleView;
    private TextView timeView;
    private WebView contentView;
    private String infoId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work_new_detail_activity);
        // Views are bound before anything can call showDetail, which writes to them.
        initViews();
        infoId = getIntent().getStringExtra("infoId");
        // Without an id there is nothing to request, so the screen closes before any network call.
        if (TextUtils.isEmpty(infoId)) {
            finish();
        } else {
            String title = getIntent().getStringExtra("title");
            if (!TextUtils.isEmpty(title)) {
                ((TextView) findViewById(R.id.tv_title)).setText(title);
            }
            loadDetail();
        }
    }

    private void loadDetail() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append("AttendanceInfo/queryInfoByInfoId?infoId=");
                    sb.append(infoId);
                    String action = sb.toString();
                    String response = HttpHelper.getAppApi(action);
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject jsonObject = new JSONObject(response);
                        // When the response has no data object, optJSONObject returns null and the
                        // next line throws. The catch below prints it and the screen stays empty.
                        JSONObject data = jsonObject.optJSONObject("data");
                        info = new WorkNewInfo();
                        info.setInfoId(data.optString("infoId"));
                        info.setText(data.optString("text"));
                        info.setPublishDate(data.optString("publishDate"));
                        info.setTitle(data.optString("title"));
                        // The fields are filled on this worker thread; only the view updates go to
                        // the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showDetail();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void finish() {
        super.finish();
        // Clearing info makes a showDetail still queued from loadDetail return without touching
        // views after the screen closes.
        this.info = null;
    }

    private void showDetail() {
        if (info == null) {
            return;
        }
        titleView.setText(info.getTitle());
        // The charset is given in the MIME type and the encoding argument is null, so the HTML
        // body is read as UTF-8 text, not as base64.
        contentView.loadData(info.getText(), "text/html; charset=UTF-8", null);
        timeView.setText(WorkUtils.toDateOnly(info.getPublishDate()));
    }

    private void initViews() {
        ImageView backView = (ImageView) findViewById(R.id.btn_left);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        titleView = (TextView) findViewById(R.id.work_detail_title_textView);
        timeView = (TextView) findViewById(R.id.work_detail_time_textView);
        contentView = (WebView) findViewById(R.id.work_detail_content_textView);
    }
}
