/*
 * Shows a paged feed of mien items. Up to five items from the first page become a strip of header
 * cards, and the rest fill a list backed by WorkMienAdapter. Construction inflates the layout,
 * binds click handlers and starts loading the first page. loadMore and refresh both go through
 * fetchPage, which requests a page on a background thread and posts the parsed items to the UI
 * thread. The items and topItems lists are shared with the adapter and the header builder, and
 * fetchPage changes them only inside a UI-thread runnable. Tapping a header card or a list row
 * stores that item in WorkMienDetailActivity.current, then starts that activity.
 */
package com.ralnozo.zcgbim.work.workmien;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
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

public class WorkMienView extends RelativeLayout {
    private Context context;
    private ImageLoader photoLoader;
    private ImageView image;
    private TextView title;
    private TextView content;
    /**
     * Runs once a header card's image, which was not in the cache, has been downloaded. If the tag
     * is still the card's item, the item records the local path as its image URL. The view is then
     * retagged with that path and loaded through photoLoader, so photoCallback can match the tag.
     */
    private ImageLoadListener imageCallback = new ImageLoadListener() {
        @Override
        public void onImageDownloaded(ImageView view, String localPath) {
            try {
                Object tag = view.getTag();
                if (tag instanceof WorkMienInfo) {
                    ((WorkMienInfo) tag).setImageUrl(localPath);
                }
                view.setTag(localPath);
                photoLoader.loadImage(view, "", localPath, photoCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFileDownloaded(String localPath) {

        }

        @Override
        public void onVideoThumbnailDownloaded(String localPath, ImageView view) {

        }

        @Override
        public void onHeadPhotoDownloaded(ImageView view, String localPath) {

        }

        @Override
        public void onVoiceDownloaded(String localPath) {

        }
    };
    /**
     * Sets the bitmap only when the first extra argument equals the view's current tag, so a view
     * retagged for another image during loading keeps the newer one. A null view, bitmap or
     * argument is ignored.
     */
    private ImageLoader.LoadCallback photoCallback = new ImageLoader.LoadCallback() {
        @Override
        public void onImageLoaded(ImageView view, Bitmap bitmap, Object... objects) {
            if (view == null || bitmap == null) return;
            String url = (String) objects[0];
            if (url == null) return;
            if (url.equals((String) view.getTag())) {
                view.setImageBitmap(bitmap);
            }
        }
    };
    private ListViewForScrollView listView;
    private WorkMienAdapter adapter;
    /**
     * Rows below the header cards; this same list object is handed to the adapter.
     */
    private List<WorkMienInfo> items = new ArrayList<>();
    /**
     * Up to five items from the first page, shown as header cards.
     */
    private List<WorkMienInfo> topItems = new ArrayList<>();
    /**
     * Working variable for the header loop in addTopItems; after a rebuild it points at the last
     * header item.
     */
    private WorkMienInfo currentItem;
    private LinearLayout imageContainer;

    public WorkMienView(Context context, ImageLoader photoLoader) {
        super(context);
        inflate(context, R.layout.work_main_new_view, this);
        this.context = context;
        this.photoLoader = photoLoader;
        initViews();
        // Starts the first page at once, so the view fills itself without the caller asking.
        loadMore();
    }

    private void initViews() {
        RelativeLayout topRelative = (RelativeLayout) findViewById(R.id.work_main_new_top_relative);
        topRelative.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Until the first page arrives topItems is empty, so a tap does nothing.
                    if (topItems.isEmpty()) return;
                    // The detail activity gets the item through this static field rather than
                    // through the intent, so the field must be set before startActivity.
                    WorkMienDetailActivity.current = topItems.get(0);
                    Intent intent = new Intent(context, WorkMienDetailActivity.class);
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        image = (ImageView) findViewById(R.id.work_main_new_image);
        title = (TextView) findViewById(R.id.work_main_new_title);
        content = (TextView) findViewById(R.id.work_main_new_content);
        listView = (ListViewForScrollView) findViewById(R.id.work_main_new_list);
        listView.setFocusable(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // position indexes items, not topItems, because the header items are never
                    // added to the adapter's list.
                    WorkMienDetailActivity.current = items.get(position);
                    Intent intent = new Intent(context, WorkMienDetailActivity.class);
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        imageContainer = (LinearLayout) findViewById(R.id.ll_main_img);
    }

    /**
     * fetchPage's worker posts this after the runnable that merges the new items, so by the time
     * it runs the lists already hold the new page.
     */
    private void refreshAdapter() {
        ((BaseActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Header cards are rebuilt first; addTopItems does nothing unless the page
                    // just reported was page one.
                    addTopItems();
                    // The adapter is made on the first load with the shared items list; later
                    // loads only notify it.
                    if (adapter == null) {
                        adapter = new WorkMienAdapter(context, items, photoLoader);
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
     * Rebuilds the header strip from topItems only when pageIndex, as last reported by the server,
     * is 1. On later pages the cards built earlier stay as they are.
     */
    private void addTopItems() {
        if (pageIndex == 1) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clearing first keeps the strip from holding duplicate cards when refresh
                    // loads page one again.
                    imageContainer.removeAllViews();
                    for (int i = 0; i < topItems.size(); i++) {
                        currentItem = topItems.get(i);
                        View viewItem = View.inflate(getContext(), R.layout.view_work_main_item, null);
                        // Each card rebinds the image, title and content fields to its own child
                        // views. Once the loop ends, these fields point at the last card, not at
                        // the views found in initViews.
                        image = (ImageView) viewItem.findViewById(R.id.work_main_new_image);
                        title = (TextView) viewItem.findViewById(R.id.work_main_new_title);
                        content = (TextView) viewItem.findViewById(R.id.work_main_new_content);
                        // A cached image is loaded at once, with its URL as the tag. Otherwise the
                        // default image is shown and the item itself becomes the tag, which
                        // imageCallback uses to write back the downloaded path.
                        if (!TextUtils.isEmpty(currentItem.getImageUrl()) && ImageUtils.isCached(currentItem.getImagePrefix(), currentItem.getImageUrl())) {
                            image.setTag(currentItem.getImageUrl());
                            photoLoader.loadImage(image, "", currentItem.getImageUrl(), photoCallback);
                        } else {
                            image.setImageResource(R.drawable.work_mien_default_image);
                            image.setTag(currentItem);
                            ImageUtils.downloadImage(image, currentItem.getImagePrefix(), imageCallback);
                        }
                        title.setText(currentItem.getTitle());
                        content.setText(currentItem.getText());
                        // The card's index is its tag, so the click handler can look its item up
                        // in topItems.
                        viewItem.setTag(i);
                        viewItem.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                WorkMienDetailActivity.current = topItems.get((Integer) view.getTag());
                                Intent intent = new Intent(context, WorkMienDetailActivity.class);
                                context.startActivity(intent);
                            }
                        });
                        // Inserting at index i keeps the cards in the same order as topItems.
                        imageContainer.addView(viewItem, i);
                    }
                }
            });
        }
    }

    /**
     * Set before a fetch starts and cleared by the worker thread after it posts its results, so a
     * loadMore or refresh during a fetch starts no second request.
     */
    boolean loading = false;
    private int pageIndex = 0;
    /**
     * Starts high so the first loadMore passes the bound check before the server reports the real
     * total.
     */
    private int totalItems = 1000;
    private final int pageSize = 10;

    public void loadMore() {
        try {
            // Stops once the loaded pages cover the total. With totalItems 23, pageIndex 3 gives
            // 30, which is at least 23, so no fourth page is fetched. If a response lacks
            // TotalItem, optInt yields 0 and paging stops.
            if (pageIndex * pageSize >= totalItems
                    || loading) return;
            loading = true;
            fetchPage(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets paging and fetches page one with clearataSet set, so the UI-thread merge empties both
     * lists before adding the new items. If a fetch is already running, only the counters are
     * reset.
     */
    public void refresh() {
        pageIndex = 0;
        totalItems = 1000;
        if (loading) return;
        loading = true;
        fetchPage(true);
        // The header strip empties right away and is rebuilt when the new first page arrives.
        imageContainer.removeAllViews();
    }

    private void fetchPage(final boolean clearataSet) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Mien/GetMienAllList?page=");
                    // Asks for the page after those loaded, numbered from one: pageIndex 0
                    // requests page 1.
                    sb.append(pageIndex + 1);
                    sb.append("&size=");
                    sb.append(pageSize);
                    sb.append("&uid=");
                    sb.append(AccountManager.getCurrentAccount().getUserId());
                    String action = sb.toString();
                    String response = HttpHelper.getAppApi(action);
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject jsonObject = new JSONObject(response);
                        // Paging state is taken from the response rather than incremented here, so
                        // loadMore next checks what the server reported.
                        pageIndex = jsonObject.optInt("PageIndex");
                        totalItems = jsonObject.optInt("TotalItem");
                        final List<WorkMienInfo> newItems = new ArrayList<>();
                        final List<WorkMienInfo> newTopItems = new ArrayList<>();
                        JSONArray jsonArray = jsonObject.optJSONArray("list");
                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject item = jsonArray.getJSONObject(i);
                                WorkMienInfo info = new WorkMienInfo();
                                info.setWorkMienId(item.optString("ID"));
                                info.setText(item.optString("Content"));
                                info.setPublishDate(item.optString("SubmitDate"));
                                info.setTitle(item.optString("Title"));
                                info.setWorkLogIds(item.optString("Urls"));
                                info.setOutCompany(item.optString("AdminID"));
                                info.setInCompany(item.optString("AdminName"));
                                info.setReportPerson(item.optString("AdminAreaName"));
                                // the first five items of the first page are shown at the top
                                if (i < 5 && pageIndex == 1) {
                                    info.applyFirstMarkedItem();
                                    newTopItems.add(info);
                                } else {
                                    newItems.add(info);
                                }
                            }
                        }
                        ((BaseActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing and adding happen in one UI-thread step, so the adapter
                                // never sees an empty list between them.
                                if (clearataSet) {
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
                // Runs even when the request failed or returned nothing, so the adapter is still
                // set up and loading is released.
                refreshAdapter();
                loading = false;
            }
        }).start();
    }
}
