/*
 * Shows one category of entries: up to five featured entries as inflated cards, and the remaining
 * entries in a list backed by WorkNewListAdapter. The constructor maps the mode to a category
 * name, then fetches the node list on a background thread and takes the first node whose name
 * matches, which sets nodeId and loads page one. Each page is fetched on its own thread, parsed,
 * and posted to the UI thread, after which the cards and the adapter are refreshed. page,
 * totalCount and loading are shared across these threads and gate further loads.
 */
package com.ralnozo.zcgbim.work.worknew;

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

public class WorkNewView extends RelativeLayout {

    private Context context;
    private ImageLoader imageLoader;
    /**
     * Only 1 and 4 change the category title and placeholder; any other value keeps the default
     * title and sets no placeholder.
     */
    private int mode = 0; // 1、政策规定，4、他山之石


    private ImageView imageView;
    private TextView titleText;
    private TextView contentText;
    private ListViewForScrollView listView;
    private LinearLayout imageContainer;

    /**
     * Shared with the adapter, and changed only inside UI-thread runnables in loadPage, so the
     * list never sees changes from a background thread.
     */
    private List<WorkNewInfo> infoList = new ArrayList<WorkNewInfo>();
    /**
     * Holds at most five entries, all taken from page one.
     */
    private List<WorkNewInfo> topInfoList = new ArrayList<WorkNewInfo>();

    private WorkNewListAdapter adapter;


    /**
     * 当前选择的新闻
     */
    private WorkNewInfo info;

    /**
     * Compared with each node's name in findNodeId to choose the node.
     */
    private String title = "政策规定";

    /**
     * Stays empty until findNodeId finds a match; while it is empty, loadPage returns without a
     * request.
     */
    private String nodeId = "";
    /**
     * 回调
     */
    private ImageLoadListener imageLoadCallback = new ImageLoadListener() {
        @Override
        public void onFileDownloaded(String localPath) {
        }

        @Override
        public void onVoiceDownloaded(String localPath) {
        }

        @Override
        public void onImageDownloaded(ImageView imageView, String localPath) {
            try {
                // The entry was stored under this key before the download started, so the local
                // path can be written back into it and the next card rebuild loads from the cache.
                WorkNewInfo item = (WorkNewInfo) imageView.getTag(R.id.work_main_new_image);
                if (item != null) {
                    item.setImageUrl(localPath);
                }

                // Sets the plain tag, separate from the keyed tag, so the tag check in
                // imageRenderCallback matches this path.
                imageView.setTag(localPath);

                imageLoader.loadImage(imageView, "", localPath, imageRenderCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onHeadPhotoDownloaded(ImageView imageView, String localPath) {
        }

        @Override
        public void onVideoThumbnailDownloaded(String localPath, ImageView imageView) {

        }
    };

    /**
     * 图片加载回调
     */
    private ImageLoader.LoadCallback imageRenderCallback = new ImageLoader.LoadCallback() {

        @Override
        public void onImageLoaded(final ImageView iv, final Bitmap bm, Object... params) {
            if (iv != null && bm != null) {
                String tag = (String) params[0];

                // Sets the bitmap only when the first extra parameter equals the view's current
                // plain tag, so a view that was retagged for another image keeps its own.
                if (tag != null && tag.equals((String) iv.getTag())) {
                    iv.setImageBitmap(bm);
                }

            }
        }
    };

    public WorkNewView(Context context, ImageLoader thumbLoader, int type) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.work_main_new_view, this, true);

        this.context = context;
        mode = type;

        imageLoader = thumbLoader;

        initViews();

        // Maps mode to the category name that has to match a node name, e.g. type 4 selects the
        // second name; other types keep the default.
        if (type == 1) {
            title = "政策规定";
        } else if (type == 4) {
            title = "他山之石";
        }

        // Loading starts here without the caller's help; until nodeId is found, loadMore and
        // refresh reach loadPage, which just clears loading.
        findNodeId();
    }

    /**
     * 查找节点id
     */
    private void findNodeId() {
        // Network work runs off the UI thread. The loop stops at the first name match: for
        // example, mode 4 and data [{name: the second title, nodeId: "7"}] set nodeId to "7" and
        // call loadMore.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = "AttendanceInfo/appIndexNode?siteId=1";

                    String nodeIdStr = HttpHelper.getAppApi(url);
                    if (!TextUtils.isEmpty(nodeIdStr)) {
                        JSONObject jo = new JSONObject(nodeIdStr);
                        int code = jo.optInt("code");
                        // A code other than 200, a missing data array or no matching name all
                        // leave nodeId empty, and nothing is loaded.
                        if (code == 200) {
                            // 得到data数组存放了json结构的数据
                            JSONArray data = jo.optJSONArray("data");
                            if (data != null) {
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject job = data.getJSONObject(i);
                                    if (TextUtils.equals(title, job.optString("name"))) {
                                        nodeId = job.optString("nodeId");
                                        // loadMore only starts another thread, so calling it from
                                        // this background thread touches no views.
                                        loadMore();
                                        return;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void initViews() {
        imageView = (ImageView) findViewById(R.id.work_main_new_image);
        titleText = (TextView) findViewById(R.id.work_main_new_title);
        contentText = (TextView) findViewById(R.id.work_main_new_content);

        RelativeLayout topLayout = (RelativeLayout) findViewById(R.id.work_main_new_top_relative);

        topLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(context, WorkNewDetailActivity.class);
                    if (mode == 1) {
                        intent.putExtra("title", "政策规定");
                    } else if (mode == 4) {
                        intent.putExtra("title", "他山之石");
                    }
                    // If no card has been built yet, info is null; the exception is caught and the
                    // click does nothing.
                    intent.putExtra("infoId", info.getInfoId());
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        listView = (ListViewForScrollView) findViewById(R.id.work_main_new_list);
        listView.setFocusable(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                try {
                    Intent intent = new Intent(context, WorkNewDetailActivity.class);
                    if (mode == 1) {
                        intent.putExtra("title", "政策规定");
                    } else if (mode == 4) {
                        intent.putExtra("title", "他山之石");
                    }
                    // The position indexes infoList directly, and the order matches because the
                    // adapter shares this list.
                    intent.putExtra("infoId", infoList.get(position).getInfoId());
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        imageContainer = (LinearLayout) findViewById(R.id.ll_main_img);
    }

    /**
     * 刷新界面
     */
    private void updateAdapter() {
        ((BaseActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Needs context to be a BaseActivity. The loader posts the list append before
                // calling this, and posts run in order, so the adapter sees the new entries.
                try {
                    showTopInfos();
                    // Created once with the shared list; later updates only notify it.
                    if (adapter == null) {
                        adapter = new WorkNewListAdapter(context, infoList, imageLoader, mode);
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
     * 显示前5条
     */
    private void showTopInfos() {
        // 在这初始化 前5条
        if (page == 1) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Rebuilds the cards only while page is 1, i.e. after the first successful
                    // load, so later pages leave the cards alone. The caller is already on the UI
                    // thread, so Activity.runOnUiThread runs this at once.
                    imageContainer.removeAllViews();
                    for (int i = 0; i < topInfoList.size(); i++) {
                        // Reassigns the info, imageView, titleText and contentText fields to this
                        // card, so after the loop they refer to the last card.
                        info = topInfoList.get(i);
                        final View childView = View.inflate(getContext(), R.layout.view_work_main_item, null);
                        imageView = (ImageView) childView.findViewById(R.id.work_main_new_image);
                        titleText = (TextView) childView.findViewById(R.id.work_main_new_title);
                        contentText = (TextView) childView.findViewById(R.id.work_main_new_content);

                        // With a cached image, it loads from imageUrl under a matching tag;
                        // otherwise it shows the mode's placeholder, keeps the entry in the keyed
                        // tag and downloads from imagePrefix, and imageLoadCallback then records
                        // the path.
                        if (!TextUtils.isEmpty(info.getImageUrl()) && ImageUtils.isCached(info
                                .getImagePrefix(), info.getImageUrl())) {
                            imageView.setTag(info.getImageUrl());
                            imageLoader.loadImage(imageView, "", info.getImageUrl(), imageRenderCallback);
                        } else {
                            if (mode == 1) {
                                imageView.setImageResource(R.drawable.work_policy_default_image);
                            } else if (mode == 4) {
                                imageView.setImageResource(R.drawable.work_otherstone_default_image);
                            }
                            imageView.setTag(R.id.work_main_new_image, info);
                            ImageUtils.downloadImage(imageView, info.getImagePrefix(), imageLoadCallback);
                        }
                        titleText.setText(info.getTitle());
                        contentText.setText(info.getText());

                        // The index is read back in the click handler so each card opens its own
                        // entry.
                        childView.setTag(i);
                        childView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, WorkNewDetailActivity.class);
                                if (mode == 1) {
                                    intent.putExtra("title", "政策规定");
                                } else if (mode == 4) {
                                    intent.putExtra("title", "他山之石");
                                }
                                intent.putExtra("infoId", topInfoList.get(((int) v.getTag())).getInfoId());
                                context.startActivity(intent);
                            }
                        });
                        // Adding at index i keeps the cards in data order.
                        imageContainer.addView(childView, i);
                    }
                }
            });
        }
    }

    /**
     * 已加载的页数
     */
    private int page;
    private final int pageSize = 10;
    /**
     * 总共多少条
     */
    private int totalCount = 1000;

    /**
     * 是否正在加载
     */
    boolean loading = false;

    public void loadMore() {
        try {
            // Stops once the loaded rows reach the total or a load is running; e.g. page 3 with
            // totalCount 25 gives 30 >= 25. totalCount starts at 1000 so the first loads go
            // through.
            if (page * pageSize >= totalCount || loading) {
                return;
            }
            loading = true;
            loadPage(false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 刷新
     */
    public void refresh() {
        // The counters reset even when a load is running; in that case no new request starts, but
        // the running one then fetches from page 1 and appends to the existing lists.
        page = 0;
        totalCount = 1000;
        if (!loading) {
            loading = true;
            // Must be called on the UI thread because it clears the cards here; the lists are
            // cleared only when the new page arrives, so old rows stay until then.
            loadPage(true);
            // 清空前5条的视图
            imageContainer.removeAllViews();
        }
    }

    private void loadPage(final boolean reset) {


        if (TextUtils.isEmpty(nodeId)) {
            // Clearing the flag lets a later loadMore or refresh try again.
            loading = false;
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Asks for page + 1, and page is incremented only after a non-empty response,
                    // so a failed request retries the same page.
                    String url = "AttendanceInfo/queryChildrenNodesOrInfosOfNode?siteId=1&nodeId=" + nodeId + "&page=" + (page + 1);
                    String infoListStr = HttpHelper.getAppApi(url);
                    if (!TextUtils.isEmpty(infoListStr)) {

                        JSONObject jo = new JSONObject(infoListStr);
                        page++;
                        // A missing totalCount reads as 0, which stops further loadMore calls
                        // because 1 * 10 >= 0.
                        totalCount = jo.optInt("totalCount");

                        final List<WorkNewInfo> newInfos = new ArrayList<WorkNewInfo>();
                        final List<WorkNewInfo> newTopInfos = new ArrayList<WorkNewInfo>();
                        JSONArray data = jo.optJSONArray("data");
                        if (data != null) {
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject job = data.getJSONObject(i);
                                WorkNewInfo info = new WorkNewInfo();
                                info.setInfoId(job.optString("infoId"));
                                info.setText(job.optString("text"));
                                info.setPublishDate(job.optString("publishDate"));
                                info.setTitle(job.optString("title"));
                                // 前5条额外处理
                                if (i < 5 && page == 1) {
                                    newTopInfos.add(info);
                                } else {
                                    newInfos.add(info);
                                }
                            }
                        }
                        ((BaseActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing happens on the UI thread right before the append, so
                                // the list never shows an empty state in between.
                                if (reset) {
                                    infoList.clear();
                                    topInfoList.clear();
                                }
                                infoList.addAll(newInfos);
                                topInfoList.addAll(newTopInfos);
                            }
                        });

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs even after an empty response or an exception, so the UI refresh is always
                // posted and loading is cleared from this background thread.
                updateAdapter();
                loading = false;
            }
        }).start();
    }

}
