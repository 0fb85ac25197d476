/*
 * Shows the work-experience home screen: a strip of highlighted entries on top and a paged list
 * below, both filled from the GetWorkExperienceAllList service. The constructor builds the views
 * and starts the first load. requestList fetches a page on a background thread, puts the first
 * five entries of page 1 into topItems and the rest into items, and posts the merge to the UI
 * thread. updateList then rebuilds the top strip and creates or refreshes the adapter, which
 * shares the items list. pageIndex, totalItems and the loading flag decide whether loadNextPage
 * and refresh start a request.
 */
package com.ralnozo.zcgbim.work.workexperience;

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
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.support.ListViewForScrollView;
import com.ralnozo.zcgbim.utils.ImageLoadListener;
import com.ralnozo.zcgbim.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 服务体会首页view
 */
public class WorkExperienceMainView extends RelativeLayout {
    private Context context;
    private ImageLoader imageLoader;

    private ImageView imageView;
    private TextView titleView;
    private TextView contentView;
    private ListViewForScrollView listView;
    private LinearLayout imageContainer;
    private WorkExperienceAdapter2 adapter;
    /**
     * After the top strip is built, this holds the last entry of topItems, and the top area's
     * click handler opens that entry.
     */
    private WorkExperience topItem;
    /**
     * This list is handed to the adapter by reference, so entries added here appear after
     * notifyDataSetChanged.
     */
    private List<WorkExperience> items = new ArrayList<>();
    private List<WorkExperience> topItems = new ArrayList<>();

    public WorkExperienceMainView(Context context, ImageLoader loader) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.work_main_new_view, this, true);

        this.context = context;
        this.imageLoader = loader;

        initViews();
        // Loads page 1 right away, because pageIndex is 0 and totalItems is 1000 at this point, so
        // the guard passes.
        loadNextPage();
    }

    private void initViews() {
        RelativeLayout topView = (RelativeLayout) findViewById(R.id.work_main_new_top_relative);
        topView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The detail screen reads the entry from a static field, not from the intent.
                    WorkExperienceDetailActivity.currentExperience = topItem;
                    Intent intent = new Intent(context, WorkExperienceDetailActivity.class);
                    intent.putExtra("title", "体会展示");
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        imageView = (ImageView) findViewById(R.id.work_main_new_image);
        titleView = (TextView) findViewById(R.id.work_main_new_title);
        contentView = (TextView) findViewById(R.id.work_main_new_content);

        listView = (ListViewForScrollView) findViewById(R.id.work_main_new_list);
        listView.setFocusable(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // position indexes items, which the adapter shows in the same order.
                    WorkExperienceDetailActivity.currentExperience = items.get(position);
                    Intent intent = new Intent(context, WorkExperienceDetailActivity.class);
                    intent.putExtra("title", "体会展示");
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        imageContainer = (LinearLayout) findViewById(R.id.ll_main_img);
    }

    /**
     * Posts to the UI thread because it is called from the request thread. The merge runnable was
     * posted earlier from that same thread, so it runs first and the adapter sees the new entries.
     */
    private void updateList() {
        ((BaseActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    showTopItems();
                    // The adapter is created on the first update and kept; later pages only notify
                    // it.
                    if (adapter == null) {
                        adapter = new WorkExperienceAdapter2(context, items, imageLoader);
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
     * 在顶部容器中显示第一页的前几条
     */
    private void showTopItems() {
        // pageIndex here is the value returned by the server, so the strip is rebuilt only after
        // page 1 has loaded, not when later pages arrive.
        if (pageIndex == 1) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clearing first keeps a second page-1 load, such as a refresh, from doubling
                    // the strip.
                    imageContainer.removeAllViews();
                    for (int i = 0; i < topItems.size(); i++) {
                        topItem = topItems.get(i);
                        View view = View.inflate(getContext(), R.layout.view_work_main_item, null);
                        imageView = (ImageView) view.findViewById(R.id.work_main_new_image);
                        titleView = (TextView) view.findViewById(R.id.work_main_new_title);
                        contentView = (TextView) view.findViewById(R.id.work_main_new_content);
                        // A cached image is loaded straight from its URL, with the URL as the view
                        // tag for the check in imageLoadCallback. Otherwise the placeholder is
                        // shown and the entry itself is stored as the tag, so imageCallback can
                        // record the downloaded path on it.
                        if (!TextUtils.isEmpty(topItem.getImageUrl()) && ImageUtils.isCached(topItem.getImagePrefix(), topItem.getImageUrl())) {
                            imageView.setTag(topItem.getImageUrl());
                            imageLoader.loadImage(imageView, "", topItem.getImageUrl(), imageLoadCallback);
                        } else {
                            imageView.setImageResource(R.drawable.work_experience_default_image);
                            imageView.setTag(topItem);
                            ImageUtils.downloadImage(imageView, topItem.getImagePrefix(), imageCallback);
                        }
                        titleView.setText(topItem.getTitle());
                        contentView.setText(topItem.getText());
                        // The index tag lets the click handler find its entry in topItems, since
                        // topItem changes on every pass.
                        view.setTag(i);
                        view.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                WorkExperienceDetailActivity.currentExperience = topItems.get(((int) view.getTag()));
                                Intent intent = new Intent(context, WorkExperienceDetailActivity.class);
                                intent.putExtra("title", "体会展示");
                                context.startActivity(intent);
                            }
                        });
                        imageContainer.addView(view, i);
                    }
                }
            });
        }
    }

    /**
     * Handles downloads started for the top strip; only the image case does any work.
     */
    private ImageLoadListener imageCallback = new ImageLoadListener() {
        @Override
        public void onImageDownloaded(ImageView imageView, String localPath) {
            try {
                ((WorkExperience) imageView.getTag()).setImageUrl(localPath);
                imageView.setTag(localPath);
                imageLoader.loadImage(imageView, "", localPath, imageLoadCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFileDownloaded(String localPath) {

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

    /**
     * A bitmap is applied only when the first extra argument equals the view's current tag. A load
     * that finishes after the view was retagged leaves the view unchanged.
     */
    private ImageLoader.LoadCallback imageLoadCallback = new ImageLoader.LoadCallback() {
        @Override
        public void onImageLoaded(ImageView imageView, Bitmap bitmap, Object... tag) {
            if (imageView != null && bitmap != null) {

                String url = (String) tag[0];
                String id = (String) imageView.getTag();
                if (url != null && url.equals(id)) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    };


    private final int pageSize = 10;
    private int pageIndex = 0;
    /**
     * Starts high so the first loadNextPage passes its guard before the server reports the real
     * total.
     */
    private int totalItems = 1000;
    /**
     * Set before a request starts and cleared on the request thread after updateList is posted, so
     * calls that overlap a running request are ignored.
     */
    boolean loading = false;

    public void loadNextPage() {
        try {
            // Example: after the server reports TotalItem 23, page 2 loads because 1*10 < 23, and
            // page 3 loads because 20 < 23. After page 3 the check 30 < 23 fails and no more pages
            // load.
            if (pageIndex * pageSize < totalItems && !loading) {
                loading = true;
                requestList(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restarts from page 1 and replaces both lists once the response arrives. The counters are
     * reset even when a request is already running, and in that case no new request starts.
     */
    public void refresh() {
        pageIndex = 0;
        totalItems = 1000;

        if (!loading) {
            loading = true;
            requestList(true);
            // The strip is emptied now, before the new page arrives; the list rows stay until the
            // clear runs on the UI thread.
            imageContainer.removeAllViews();
        }
    }

    private void requestList(final boolean clear) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // The requested page is pageIndex + 1, so a reset index of 0 asks for page 1.
                    final String methodName = "WorkExperience/GetWorkExperienceAllList?page=" + (pageIndex + 1)
                            + "&size=" + pageSize + "&uid=" + AccountManager.getCurrentAccount().getUserId();
                    String result = HttpHelper.getAppApi(methodName);
                    if (!TextUtils.isEmpty(result)) {

                        JSONObject jsonObject = new JSONObject(result);
                        // The server's values replace the local counters, and optInt yields 0 when
                        // a key is absent.
                        pageIndex = jsonObject.optInt("PageIndex");
                        totalItems = jsonObject.optInt("TotalItem");

                        final List<WorkExperience> newItems = new ArrayList<>();
                        final List<WorkExperience> newTopItems = new ArrayList<>();
                        JSONArray jsonArray = jsonObject.optJSONArray("list");
                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject item = jsonArray.getJSONObject(i);
                                WorkExperience experience = new WorkExperience();
                                experience.setExperienceId(item.optString("ID"));
                                experience.setText(item.optString("Content"));
                                experience.setInCompanyId(item.optString("InCompanyID"));
                                experience.setInCompanyName(item.optString("InCompanyName"));
                                experience.setOutCompanyId(item.optString("OutCompanyID"));
                                experience.setOutCompanyName(item.optString("OutCompanyName"));
                                experience.setPublishDate(item.optString("SubmitDate"));
                                experience.setTitle(item.optString("Title"));
                                experience.parseFileUrls(item.optString("Urls"));
                                experience.setCoverPath(item.optString("UserID"));
                                experience.setCoverUrl(item.optString("UserName"));
                                // 第一页前五条放到顶部显示
                                if (i < 5 && pageIndex == 1) {
                                    experience.updateCover();
                                    newTopItems.add(experience);
                                } else {
                                    newItems.add(experience);
                                }
                            }
                        }
                        ((BaseActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing inside the same runnable as the add swaps the old
                                // entries for the new ones in a single UI step.
                                if (clear) {
                                    items.clear();
                                    topItems.clear();
                                }
                                items.addAll(newItems);
                                topItems.addAll(newTopItems);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This runs even after an empty reply or an exception, so the views are refreshed
                // with whatever the lists hold and the loading flag is released.
                updateList();
                loading = false;
            }
        }).start();
    }
}
