/*
 * Builds the work log home screen: a strip of up to five highlighted logs with images at the top
 * and a paged list of the rest below, each opening WorkLogDetailActivity through its static
 * currentWorkLog. The constructor starts the first load; loadNextPage and refresh fetch a page on
 * a background thread, parse it into WorkLog objects, then post the merge into logs and topLogs to
 * the UI thread. updateList then rebuilds the strip after page one and creates or notifies the
 * list adapter. The loading flag allows one fetch at a time, and pageIndex and totalItems from the
 * server decide when paging stops.
 */
package com.ralnozo.app.work.worklog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.support.ListViewForScrollView;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.utils.ImageLoadListener;
import com.ralnozo.zcgbim.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkLogMainView extends RelativeLayout {
    /**
     * logs is the list adapter's backing list; it gets every item except the top five of page one.
     */
    private List<WorkLog> logs = new ArrayList<WorkLog>();
    /**
     * topLogs keeps only the first five items of page one, for the image strip.
     */
    private List<WorkLog> topLogs = new ArrayList<WorkLog>();
    private ImageLoader imageLoader;
    private Context context;

    private ImageView imageView; // 首条图片
    private TextView titleText, contentText; // 首条标题，内容
    private ListViewForScrollView logList; // 列表
    private WorkLogMainAdapter topAdapter;// 列表适配器

    private WorkLog currentLog;
    private LinearLayout imageLayout;// 存储5条日志的图片

    public WorkLogMainView(Context context, ImageLoader imageLoader) {
        super(context);
        // Children must be inflated before initViews looks them up.
        LayoutInflater.from(context).inflate(R.layout.work_main_new_view, this, true);
        this.context = context;
        this.imageLoader = imageLoader;
        initViews();
        // With pageIndex 0 and totalItems 1000, this first call passes the paging check.
        loadNextPage();
    }

    private void initViews() {
        RelativeLayout topRelative = (RelativeLayout) findViewById(R.id.work_main_new_top_relative);
        topRelative.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    if (logs.size() > 0) {
                        // logs leaves out the top five of page one, so this opens the first entry
                        // of the lower list.
                        WorkLogDetailActivity.currentWorkLog = logs.get(0);
                        Intent intent = new Intent(context, WorkLogDetailActivity.class);
                        intent.putExtra("title", "日志展示");
                        context.startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        imageView = (ImageView) findViewById(R.id.work_main_new_image);
        titleText = (TextView) findViewById(R.id.work_main_new_title);
        contentText = (TextView) findViewById(R.id.work_main_new_content);

        logList = (ListViewForScrollView) findViewById(R.id.work_main_new_list);
        logList.setFocusable(false);
        logList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {
                try {
                    // Positions match logs because the list adapter is built over that same list.
                    WorkLogDetailActivity.currentWorkLog = logs.get(position);
                    Intent intent = new Intent(context, WorkLogDetailActivity.class);
                    intent.putExtra("title", "日志展示");
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        imageLayout = (LinearLayout) findViewById(R.id.ll_main_img);  //存储View 对象
    }

    private void updateList() {
        // Called from the loading thread; both steps post their view work to the UI thread behind
        // the merge that loadLogs posted first, so they see the new items.
        showTopLogs();
        ((BaseActivity) context).runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // The adapter is created on the first load and reused afterwards, since it
                    // holds logs by reference.
                    if (topAdapter == null) {
                        topAdapter = new WorkLogMainAdapter(context, logs, imageLoader);
                        logList.setAdapter(topAdapter);
                    } else {
                        topAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void showTopLogs() {
        // The strip is rebuilt only after page one is loaded; later pages leave it as it is.
        if (pageIndex == 1) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {  //不在主线程 ，不能做UI 操作
                public void run() {
                    // Clearing first keeps repeated loads of page one from stacking duplicate
                    // strips.
                    imageLayout.removeAllViews();
                    for (int i = 0; i < topLogs.size(); i++) {
                        View view = null;
                        currentLog = topLogs.get(i);
                        view = View.inflate(getContext(), R.layout.view_work_main_item, null);
                        // These fields end up pointing at the last inflated strip item.
                        imageView = (ImageView) view.findViewById(R.id.work_main_new_image);
                        titleText = (TextView) view.findViewById(R.id.work_main_new_title);
                        contentText = (TextView) view.findViewById(R.id.work_main_new_content);
                        // Without a URL or a cached file, the default image shows while the image
                        // downloads by prefix; the log rides on a keyed tag so imageListener can
                        // find it.
                        if (TextUtils.isEmpty(currentLog.getImageUrl()) || !ImageUtils.isCached(currentLog.getImagePrefix(), currentLog.getImageUrl())) {
                            imageView.setImageResource(R.drawable.work_log_default_image);
                            imageView.setTag(R.id.work_main_new_image, currentLog);
                            ImageUtils.downloadImage(imageView, currentLog.getImagePrefix(), imageListener);
                        } else {
                            // The plain tag holds the URL that bitmapCallback compares before it
                            // sets a bitmap.
                            imageView.setTag(currentLog.getImageUrl());
                            imageLoader.loadImage(imageView, "", currentLog.getImageUrl(), bitmapCallback);
                        }
                        titleText.setText(currentLog.getTitle());
                        contentText.setText(currentLog.getContent());

                        // The index in the tag lets the shared click code pick the matching
                        // topLogs entry.
                        view.setTag(i);
                        view.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                WorkLogDetailActivity.currentWorkLog = topLogs.get((Integer) v.getTag());
                                Intent intent = new Intent(context, WorkLogDetailActivity.class);
                                intent.putExtra("title", "日志展示");
                                context.startActivity(intent);

                            }
                        });
                        imageLayout.addView(view, i);
                    }
                }
            });
        }
    }

    private ImageLoadListener imageListener = new ImageLoadListener() {
        @Override
        public void onFileDownloaded(String localPath) {

        }

        @Override
        public void onImageDownloaded(ImageView imageView, String localPath) {
            // Stores the local path as the log's image URL and as the view's plain tag, then loads
            // the bitmap from that path.
            try {
                ((WorkLog) imageView.getTag(R.id.work_main_new_image)).setImageUrl(localPath);
                imageView.setTag(localPath);
                imageLoader.loadImage(imageView, "", localPath, bitmapCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onVoiceDownloaded(String localPath) {

        }

        @Override
        public void onHeadPhotoDownloaded(ImageView imageView, String localPath) {

        }

        @Override
        public void onVideoThumbnailDownloaded(String localPath, ImageView imageView) {

        }
    };

    private ImageLoader.LoadCallback bitmapCallback = new ImageLoader.LoadCallback() {
        @Override
        public void onImageLoaded(ImageView imageView, Bitmap bitmap, Object... args) {
            if (imageView != null && bitmap != null) {
                String url = (String) args[0];  //此处回调URL 传递的是一个Object 数组
                // A late bitmap for a view whose tag now names another image is dropped.
                if (url != null && url.equals((String) imageView.getTag())) { //设置图片的tag与 Url相一致
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    };

    /**
     * Set before a fetch thread starts and cleared when it ends, so loadNextPage and refresh skip
     * while a fetch runs.
     */
    boolean loading = false;

    public void loadNextPage() {
        try {
            // Stops once the loaded pages cover the total. With TotalItem 23, pages 1 to 3 load
            // because 0, 10 and 20 are below 23; after page 3 the check is 30 < 23, which fails.
            if (pageIndex * pageSize < totalItems && !loading) {
                loading = true;
                loadLogs(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refresh() {
        // Returns to the first-load state, so the next request is page 1 and the paging check
        // passes.
        pageIndex = 0;
        totalItems = 1000;
        if (!loading) {
            loading = true;
            loadLogs(true);
            // The strip is emptied at once and rebuilt when page one arrives.
            imageLayout.removeAllViews();
        }
    }

    private int pageIndex = 0;
    private int totalItems = 1000;
    /**
     * pageSize is both the size sent to the server and the step in the paging check.
     */
    private final int pageSize = 10;

    private void loadLogs(final boolean reload) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Requests the page after the last loaded one, for the current account's user
                    // id.
                    String url = "WorkLog/GetWorkLogAllList?page=" + (pageIndex + 1) + "&size=" + pageSize + "&uid=" + AccountManager.getCurrentAccount().getUserId();
                    String result = HttpHelper.getAppApi(url);
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject object = new JSONObject(result);
                        // Paging state comes from the response; optInt gives 0 for a missing
                        // field, and totalItems 0 stops further loadNextPage calls.
                        pageIndex = object.optInt("PageIndex");
                        totalItems = object.optInt("TotalItem");
                        final List<WorkLog> newLogs = new ArrayList<WorkLog>();
                        final List<WorkLog> newTopLogs = new ArrayList<WorkLog>();

                        JSONArray array = object.optJSONArray("list");
                        if (array != null) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject logJson = array.getJSONObject(i);
                                WorkLog log = new WorkLog();
                                log.setId(logJson.optString("ID"));
                                log.setContent(logJson.optString("Content"));
                                log.setIcid(logJson.optString("InCompanyID"));
                                log.setInCompany(logJson.optString("InCompanyName"));
                                log.setOcid(logJson.optString("OutCompanyID"));
                                log.setOutCompany(logJson.optString("OutCompanyName"));
                                log.setSubmitDate(logJson.optString("SubmitDate"));
                                log.setTitle(logJson.optString("Title"));
                                log.parseFileUrls(logJson.optString("Urls"));
                                log.setUserId(logJson.optString("UserID"));
                                log.setReportPerson(logJson.optString("UserName"));
                                // pageIndex was just updated from the response, so this tests the
                                // page that was actually returned.
                                if (i < 5 && pageIndex == 1) {
                                    // 第一页的前五条单独展示图片
                                    log.useFirstImage();
                                    newTopLogs.add(log);
                                } else {
                                    newLogs.add(log);
                                }
                            }
                        }
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                if (reload) {
                                    logs.clear();
                                    topLogs.clear();
                                }
                                logs.addAll(newLogs);
                                topLogs.addAll(newTopLogs);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs even when the response is empty or parsing failed, so in those cases too
                // the loading flag is cleared afterwards.
                updateList();
                loading = false;
            }
        }).start();
    }
}
