/*
 * Searches the static allItems list and shows the matches through a CloudDiskAdapter. Each edit of
 * the search box builds a fresh filteredItems list from the items whose matchesKeyword accepts the
 * trimmed text, then installs a new adapter, since an adapter keeps the list it was given. A tap
 * acts by message type: open an image, toggle and play a voice clip, open or download a file, play
 * a video, show a location, or open a link. A long press offers forward, copy and a server delete
 * that removes the item from both lists. Voice clips play on this activity's own MediaPlayer, and
 * each message's starred flag marks the one playing.
 */
package com.ralnozo.zcgbim.personal.clouddisk;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.customserver.CustomServiceMessage;
import com.ralnozo.zcgbim.customserver.forward.ForwardMessageActivity;
import com.ralnozo.zcgbim.customserver.location.ShowLocation;
import com.ralnozo.zcgbim.customserver.photo.GalleryActivity;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.utils.FileOpener;
import com.ralnozo.zcgbim.utils.FileUtils;
import com.ralnozo.zcgbim.utils.ImageLoadListener;
import com.ralnozo.zcgbim.utils.NameUtils;
import com.ralnozo.zcgbim.video.VideoPlayActivity;
import com.ralnozo.zcgbim.work.WorkContainerView;
import com.ralnozo.zcgbim.work.WorkMainDetail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * <p>
 * 云盘搜索activity
 * </p>
 */
public class CloudDiskSearchActivity extends BaseActivity {

    /**
     * Static source list. Nothing here adds to it, so it must already hold the items when onCreate
     * runs, because missing search text is filled only once there.
     */
    public static List<CustomServiceMessage> allItems = new ArrayList<CustomServiceMessage>();

    /**
     * Current matches, replaced by a new list on every edit; ListView positions index into it.
     */
    private List<CustomServiceMessage> filteredItems = new ArrayList<CustomServiceMessage>();

    private EditText searchEdit;
    private ListView listView;
    private CloudDiskAdapter adapter;

    private boolean isSearching = false;
    private boolean isSelecting = false;
    private boolean isPaused = false;
    private boolean isReady = false;
    private boolean isRefreshing = false;

    private ImageLoader imageLoader;// 图片加载器

    /**
     * Plays voice clips for taps; it is separate from the adapter's own player and is released in
     * onDestroy.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();// 多媒体对象

    private CustomServiceMessage selectedItem;// 当前被选中的项目

    /**
     * 创建收藏搜索界面
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collection_search_activity);

        // 创建图片加载器
        imageLoader = new ImageLoader(this);

        // 设置停止播放后的回调函数
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                try {
                    // When a clip ends, the current adapter clears every starred flag and redraws,
                    // so the playing row stops its animation.
                    adapter.resetPlayingState();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        initViews();
        // Runs once per creation, before any search can run.
        fillMissingFields();
    }

    /**
     * 补全缺失字段
     */
    private void fillMissingFields() {
        try {
            for (int i = 0; i < allItems.size(); i++) {
                CustomServiceMessage item = allItems.get(i);

                // An item with empty text gets NameUtils.getPinyin of its getGroupId, the same
                // value the row shows as the name.
                if (TextUtils.isEmpty(item.getText())) {
                    item.setText(NameUtils.getPinyin(item.getGroupId()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 方法描述: 初始化界面，绑定事件。
     */
    private void initViews() {
        ImageView backToBefore = (ImageView) findViewById(R.id.left_bnt);
        backToBefore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 结束搜索页
                CloudDiskSearchActivity.this.finish();
            }
        });

        listView = (ListView) findViewById(R.id.collection_serach_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                try {
                    // Positions index filteredItems, which matches what is on screen because each
                    // new list gets its own adapter.
                    CustomServiceMessage item = filteredItems.get(position);
                    selectedItem = item;

                    switch (item.getType()) {
                        case 2: {
                            // The gallery opens only once senderAvatar holds a local image path,
                            // which the row's download listener fills. The message is handed over
                            // through the static GalleryActivity.currentMessage rather than
                            // through the intent.
                            if (!TextUtils.isEmpty(item.getSenderAvatar())) {
                                // 设置当前正在预览的图片
                                GalleryActivity.currentMessage = item;

                                // 查看大图
                                Intent intent = new Intent(CloudDiskSearchActivity.this, GalleryActivity.class);
                                intent.putExtra("position", "1");
                                startActivity(intent);
                            }
                            break;
                        }
                        case 3:
                        case 31: {
                            // Both branches clear every flag first, so at most one voice item is
                            // starred: tapping the starred item unmarks it, and tapping another
                            // moves the mark there.
                            if (item.isStarred()) {
                                // 重置播放状态
                                adapter.resetPlayingState();
                                // 切换播放状态
                                item.setStarred(false);
                            } else {
                                // 重置播放状态
                                adapter.resetPlayingState();
                                // 切换播放状态
                                item.setStarred(true);
                            }

                            // 重绘列表
                            refreshList();

                            // 播放音频
                            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                // Any current clip stops before a new one starts; the tapped clip
                                // plays only if it is now starred and thumbnail holds a downloaded
                                // path.
                                mediaPlayer.stop();
                            }
                            if (item.isStarred() && !TextUtils.isEmpty(item.getThumbnail())) {
                                try {
                                    // reset returns the player to its idle state, so setDataSource
                                    // is allowed after an earlier clip; prepare runs on the UI
                                    // thread and blocks until the file is ready.
                                    mediaPlayer.reset();
                                    mediaPlayer.setDataSource(item.getThumbnail());
                                    mediaPlayer.prepare();
                                    mediaPlayer.start();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // On failure the mark is removed and the list redrawn so the
                                    // row stops animating, and a toast reports it.
                                    item.setStarred(false);
                                    refreshList();
                                    Toast.makeText(CloudDiskSearchActivity.this, "播放失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                            break;
                        }
                        case 4: {
                            // A file opens directly when subtitle names an existing local file.
                            // Otherwise it is fetched from getTitle and marked with direction 1,
                            // and downloadListener opens it when done.
                            if (!TextUtils.isEmpty(item.getSubtitle()) && FileUtils.exists(item.getSubtitle())) {
                                // 打开文档文件
                                FileOpener.openFile(new File(item.getSubtitle()), CloudDiskSearchActivity.this);
                            } else {
                                // 尝试下载文档文件
                                FileUtils.downloadFile(item.getTitle(), downloadListener(item));
                                item.setDirection(1);
                            }
                            break;
                        }
                        case 5: {
                            // 跳转到播放页播放视频
                            Intent intent = new Intent(CloudDiskSearchActivity.this, VideoPlayActivity.class);
                            // The player gets getQuoteText, the same value the row treats as the
                            // thumbnail path.
                            intent.putExtra("videoUrl", item.getQuoteText());
                            startActivity(intent);
                            break;
                        }
                        case 7: {
                            // 显示地图
                            Intent intent = new Intent(CloudDiskSearchActivity.this, ShowLocation.class);
                            intent.putExtra("lat", item.getLatitude());
                            intent.putExtra("lon", item.getLongitude());
                            intent.putExtra("name", item.getAddress());
                            intent.putExtra("address", item.getDetailAddress());
                            startActivity(intent);
                            break;
                        }
                        case 8: {
                            // 使用浏览器打开链接
                            Uri call = Uri.parse(item.getContent());
                            Intent intent = new Intent(Intent.ACTION_VIEW, call);
                            startActivity(intent);
                            break;
                        }
                        case 12: {
                            // 对URL进行必要的添加
                            String wopanUrl = item.getFileSize();
                            if (wopanUrl.contains("?")) {
                                wopanUrl += "&";
                            } else {
                                wopanUrl += "?";
                            }
                            wopanUrl += "loginUserID=" + AccountManager.getCurrentAccount().getUserId();
                            wopanUrl += "&loginUserName=" + AccountManager.getCurrentAccount().getAccount();
                            wopanUrl += "&enterprise=" + WorkContainerView.enterprise;
                            wopanUrl += "&token=" + AccountManager.getCurrentAccount().getToken();

                            // 打开链接详情页
                            Intent intent = new Intent(CloudDiskSearchActivity.this, WorkMainDetail.class);
                            intent.putExtra("loadUrl", wopanUrl);
                            intent.putExtra("isUseBrowser", false);
                            startActivity(intent);
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                try {
                    // The message is captured as final, so the dialog actions, which run later,
                    // act on this item even if filteredItems is replaced meanwhile.
                    final CustomServiceMessage message = filteredItems.get(position);
                    LongClickDialog dialog = new LongClickDialog(CloudDiskSearchActivity.this, new LongClickDialog.ActionListener() {
                        @Override
                        public void onForward() {
                            // The message to forward is handed over through the static
                            // ForwardMessageActivity.sharedMessage before the screen starts.
                            try {
                                // 设置分享消息
                                ForwardMessageActivity.sharedMessage = message;

                                // 打开联系人列表页
                                Intent intent = new Intent(CloudDiskSearchActivity.this, ForwardMessageActivity.class);
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onCopy() {
                            try {
                                // ClipboardManager.setText copies the content as plain text.
                                ClipboardManager clipboard = (ClipboardManager) CloudDiskSearchActivity.this.getSystemService(Activity.CLIPBOARD_SERVICE);
                                clipboard.setText(message.getContent());
                                Toast.makeText(CloudDiskSearchActivity.this, "复制成功", Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onDelete() {
                            // The delete request runs on a new thread, because Android forbids
                            // network calls on the main thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // 请求服务器删除
                                        String jsonStr = HttpHelper.getAppApi("Chat/DeleteWoPan?id=" + message.getSenderId());
                                        // The id sent is getSenderId. An empty reply does nothing,
                                        // and a non-empty msg from the reply is shown whether or
                                        // not flag is true.
                                        if (!TextUtils.isEmpty(jsonStr)) {
                                            JSONObject json = new JSONObject(jsonStr);
                                            boolean flag = json.getBoolean("flag");
                                            String msg = json.getString("msg");
                                            if (!TextUtils.isEmpty(msg)) {
                                                showToastOnActivity(msg);
                                            }
                                            if (flag) {
                                                // 从列表中删除
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Removal from both lists and the redraw run on the
                                                        // UI thread, where adapter data must change;
                                                        // removing from allItems keeps the item out of later
                                                        // searches.
                                                        filteredItems.remove(message);
                                                        allItems.remove(message);
                                                        refreshList();
                                                    }
                                                });
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    }, message);
                    dialog.show();
                    // Returning true consumes the long press, so the item click does not also
                    // fire.
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        });

        searchEdit = (EditText) findViewById(R.id.collection_search_edittext);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // The keyword is trimmed, and a blank one yields an empty list, so nothing
                    // shows until text is typed.
                    String keyWord = s.toString().trim();

                    // A new list is built rather than the old one cleared, so the previous adapter
                    // still holds its own list and createAdapter must follow.
                    filteredItems = new ArrayList<CustomServiceMessage>();

                    if (!TextUtils.isEmpty(keyWord)) {
                        for (int i = 0; i < allItems.size(); i++) {
                            if (allItems.get(i).matchesKeyword(keyWord)) {
                                filteredItems.add(allItems.get(i));
                            }
                        }
                    }

                    createAdapter();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 创建列表适配器
     */
    private void createAdapter() {
        try {
            this.adapter = new CloudDiskAdapter(this, filteredItems, imageLoader);
            listView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 刷新列表
     */
    private void refreshList() {
        try {
            // The adapter stays null until the first edit of the search box, so a redraw before
            // then creates it instead of notifying.
            if (adapter == null) {
                this.adapter = new CloudDiskAdapter(this, filteredItems, imageLoader);
                listView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Releasing frees the player's resources, and nulling it lets the null check in the voice
        // tap handler see it gone.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * Listener for document downloads started by a tap; only onFileDownloaded acts.
     */
    private ImageLoadListener downloadListener(final CustomServiceMessage downloadingItem) {
        return new ImageLoadListener() {

        @Override
        public void onFileDownloaded(String localPath) {
            try {
                // Success needs a non-empty path that exists: the path is kept in subtitle, the
                // direction becomes 3 and the file opens at once. Anything else sets direction 2,
                // and either way the list redraws to update the status icon.
                if (!TextUtils.isEmpty(localPath) && FileUtils.exists(localPath)) {
                    downloadingItem.setSubtitle(localPath);
                    downloadingItem.setDirection(3);

                    // 打开下载完成的文档文件
                    FileOpener.openFile(new File(localPath), CloudDiskSearchActivity.this);
                } else {
                    downloadingItem.setDirection(2);
                }

                // 刷新列表
                refreshList();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onHeadPhotoDownloaded(ImageView avatar, String to) {
        }

        @Override
        public void onVoiceDownloaded(String from) {
        }

        @Override
        public void onVideoThumbnailDownloaded(String from, ImageView message) {
        }

        @Override
        public void onImageDownloaded(ImageView avatar, String from) {
        }
    };
    }
}
