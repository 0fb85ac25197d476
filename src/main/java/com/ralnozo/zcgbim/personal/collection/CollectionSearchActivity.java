/*
 * Lets the user search the shared list of collected messages and act on a result. Each edit of the
 * search box rebuilds filteredItems from collectionItems and installs a new CollectionListAdapter
 * over it. A tap acts by message type: it opens a gallery, plays a voice clip through this
 * activity's MediaPlayer, opens or downloads a file, plays a video, shows a location, opens a link
 * or opens a work page. A long click opens a dialog to delete the message on the server, forward
 * it or copy it. Download results and the starred flag are written back into the message objects,
 * and refreshList redraws the rows from them.
 */
package com.ralnozo.zcgbim.personal.collection;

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
 * 收藏搜索Activity
 */
public class CollectionSearchActivity extends BaseActivity {

    private EditText searchEdit;
    private ListView listView;
    /**
     * A static list shared across screens; fillMissingDetails and every search read it, and a
     * successful delete removes the message from it.
     */
    public static List<CustomServiceMessage> collectionItems = new ArrayList<CustomServiceMessage>();
    private CollectionListAdapter adapter;
    /**
     * This is the same list object the current adapter was built with, so removing from it and
     * then calling refreshList updates the rows. Each search replaces it with a new list.
     */
    private List<CustomServiceMessage> filteredItems = new ArrayList<CustomServiceMessage>();
    private boolean searchFlag = false;
    private boolean loadingFlag = false;
    private boolean pendingFlag = false;
    private boolean emptyFlag = false;
    private boolean errorFlag = false;
    private ImageLoader imageLoader;
    /**
     * Voice clips on this screen play through this player, not the adapter's, so its completion
     * listener calls resetPlayState on the adapter itself.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();

    private CustomServiceMessage selectedItem;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collection_search_activity);

        imageLoader = new ImageLoader(CollectionSearchActivity.this);

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // adapter stays null until the first search installs one; the try keeps a null
                // adapter from escaping the completion callback as an exception.
                try {
                    adapter.resetPlayState();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        bindViews();

        fillMissingDetails();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is released and nulled so it cannot be used after the screen is gone.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    // 获取没有的数据
    private void fillMissingDetails() {
        try {
            // Only messages with empty text are changed: their text becomes the pinyin of their
            // group id.
            for (int i = 0; i < collectionItems.size(); i++) {
                CustomServiceMessage item = collectionItems.get(i);
                if (TextUtils.isEmpty(item.getText())) {
                    item.setText(NameUtils.getPinyin(item.getGroupId()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 初始化UI
    private void bindViews() {
        ((ImageView) findViewById(R.id.left_bnt)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listView = ((ListView) findViewById(R.id.collection_serach_list));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // position indexes filteredItems, the list the current adapter draws.
                    CustomServiceMessage item = filteredItems.get(position);
                    selectedItem = item;
                    switch (item.getType()) {
                        case 2: {
                            // The row holder fills senderAvatar only after the image has been
                            // downloaded, so the gallery opens only for images already stored.
                            // GalleryActivity reads the message from its static field.
                            if (!TextUtils.isEmpty(item.getSenderAvatar())) {
                                GalleryActivity.currentMessage = item;
                                Intent i = new Intent(CollectionSearchActivity.this, GalleryActivity.class);
                                i.putExtra("position", "1");
                                startActivity(i);
                            }
                        }
                            break;
                        case 3:
                        case 31: {
                            // resetPlayState first clears every flag, then this item's flag is set
                            // to the opposite of its old value. Tapping the playing clip A leaves
                            // all flags false and only stops it. Tapping B while A plays leaves
                            // only B starred and switches playback to B.
                            if (item.isStarred()) {
                                adapter.resetPlayState();
                                item.setStarred(false);
                            } else {
                                adapter.resetPlayState();
                                item.setStarred(true);
                            }

                            // 更新列表
                            refreshList();

                            // Any clip still playing is stopped before a new one starts, so this
                            // player never plays two clips in a row without a stop.
                            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                mediaPlayer.stop();
                            }

                            // thumbnail holds the local voice file path that the row holder stores
                            // after download; playback starts only when that path is present.
                            if (item.isStarred() && !TextUtils.isEmpty(item.getThumbnail())) {

                                try {
                                    // reset returns the player to idle so setDataSource is allowed
                                    // after an earlier clip. prepare is synchronous and blocks the
                                    // UI thread until the file is ready.
                                    mediaPlayer.reset();
                                    mediaPlayer.setDataSource(item.getThumbnail());
                                    mediaPlayer.prepare();
                                    mediaPlayer.start();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // When playback fails, the flag is cleared and the list
                                    // redrawn so the row stops its voice animation.
                                    item.setStarred(false);
                                    refreshList();
                                }

                            }
                        }
                            break;
                        case 4: {
                            // subtitle holds the local path of a downloaded file, and an existing
                            // file is opened directly. Otherwise the file is fetched from title,
                            // and direction is set to 1 until downloadCallback reports the result.
                            if (!TextUtils.isEmpty(item.getSubtitle()) && FileUtils.exists(item.getSubtitle())) {
                                FileOpener.openFile(new File(item.getSubtitle()), CollectionSearchActivity.this);
                            } else {
                                FileUtils.downloadFile(item.getTitle(), downloadCallback(item));
                                item.setDirection(1);
                            }
                        }
                            break;
                        case 5: {
                            Intent intent = new Intent(CollectionSearchActivity.this, VideoPlayActivity.class);
                            // For videos, quoteText is passed to the player as the video address.
                            intent.putExtra("videoUrl", item.getQuoteText());
                            startActivity(intent);
                        }
                            break;
                        case 7: {
                            Intent i = new Intent(CollectionSearchActivity.this, ShowLocation.class);
                            i.putExtra("lat", item.getLatitude());
                            i.putExtra("lon", item.getLongitude());
                            i.putExtra("name", item.getAddress());
                            i.putExtra("address", item.getDetailAddress());
                            startActivity(i);
                        }
                            break;
                        case 8: {
                            // content holds the link, which opens in whatever app handles
                            // ACTION_VIEW for it.
                            Uri uri = Uri.parse(item.getContent());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                            break;
                        case 12: {

                            // For this type fileSize holds a page address, the same value the row
                            // passes to setLinkText.
                            String url = item.getFileSize();

                            // The separator depends on whether a query already exists: an address
                            // without "?" gets "?", and one like "page?a=1" gets "&" before the
                            // login parameters.
                            if (url.contains("?")) {
                                url = url + "&";
                            } else {
                                url = url + "?";
                            }

                            url = url + "loginUserID=" + AccountManager.getCurrentAccount().getUserId() + "&"
                                    + "loginUserName=" + AccountManager.getCurrentAccount().getAccount();

                            // enterprise is read from WorkContainerView's static field, and the
                            // current account's token is appended last.
                            url = url + "&enterprise=" + WorkContainerView.enterprise + "&token="
                                    + AccountManager.getCurrentAccount().getToken();

                            Intent i = new Intent(CollectionSearchActivity.this, WorkMainDetail.class);
                            i.putExtra("loadUrl", url);
                            i.putExtra("isUseBrowser", false);
                            startActivity(i);
                        }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                boolean retValue = false;
                try {
                    // position again indexes filteredItems. The item is final so the dialog
                    // callbacks and the delete thread can capture it.
                    final CustomServiceMessage item = filteredItems.get(position);
                    new CollectionLongClickDialog(CollectionSearchActivity.this, new CollectionLongClickDialog.CollectionActionListener() {

                        @Override
                        public void onDelete() {
                            // The blocking network call runs on a new thread, and list changes are
                            // posted back to the UI thread.
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        // The server is told which collection to delete by the
                                        // message's senderId.
                                        String url = "Chat/DeleteCollection?id=" + item.getSenderId();
                                        String response = HttpHelper.getAppApi(url);
                                        if (!TextUtils.isEmpty(response)) {
                                            JSONObject json = new JSONObject(response);

                                            // getBoolean and getString throw JSONException when a
                                            // key is missing; that lands in the catch without
                                            // touching the lists.
                                            boolean flag = json.getBoolean("flag");

                                            String msg = json.getString("msg");
                                            if (!TextUtils.isEmpty(msg)) {
                                                showToastOnActivity(msg);
                                            }

                                            if (flag) {
                                                // Both lists change on the UI thread because the
                                                // adapter reads filteredItems while drawing.
                                                // Removing the item from collectionItems also keeps
                                                // it out of later searches.
                                                runOnUiThread(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        filteredItems.remove(item);
                                                        CollectionSearchActivity.collectionItems.remove(item);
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

                        @Override
                        public void onForward() {
                            try {
                                ForwardMessageActivity.sharedMessage = item;
                                Intent intent = new Intent(CollectionSearchActivity.this, ForwardMessageActivity.class);
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onCopy() {
                            try {
                                ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                // The message content is put on the clipboard, and a short toast
                                // confirms it.
                                cmb.setText(item.getContent());
                                Toast.makeText(CollectionSearchActivity.this, "复制成功", Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, item).show();
                    // Returning true marks the long click as handled, so the list does not also
                    // deliver a normal click for it.
                    retValue = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return retValue;
            }

        });

        searchEdit = (EditText) findViewById(R.id.collection_search_edittext);
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                try {
                    // The keyword is trimmed, so input of only spaces counts as empty.
                    String keyword = s.toString().trim();

                    // A new list is built instead of clearing the old one, and applyAdapter builds
                    // a new adapter over it. An empty keyword leaves the list empty, so no rows
                    // show until text is entered.
                    filteredItems = new ArrayList<CustomServiceMessage>();

                    if (!TextUtils.isEmpty(keyword)) {

                        for (int i = 0; i < collectionItems.size(); i++) {
                            // matchesKeyword decides each match, and the kept items keep their
                            // order from collectionItems.
                            if (collectionItems.get(i).matchesKeyword(keyword)) {
                                filteredItems.add(collectionItems.get(i));
                            }
                        }
                    }

                    applyAdapter();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Each call replaces the adapter, and with it the adapter's own MediaPlayer, over the current
     * filteredItems.
     */
    private void applyAdapter() {
        try {
            adapter = new CollectionListAdapter(CollectionSearchActivity.this, filteredItems, imageLoader);
            listView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshList() {

        try {
            // Builds an adapter only when none exists yet; otherwise it redraws the rows from the
            // list the adapter already holds.
            if (adapter == null) {
                adapter = new CollectionListAdapter(CollectionSearchActivity.this, filteredItems, imageLoader);
                listView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The parameter shadows the selectedItem field, so the callback keeps updating the message
     * that started the download even if another row is tapped meanwhile.
     */
    private ImageLoadListener downloadCallback(final CustomServiceMessage selectedItem) {
        return new ImageLoadListener() {

        @Override
        public void onVoiceDownloaded(String path) {}

        @Override
        public void onImageDownloaded(ImageView v, String url) {}

        @Override
        public void onVideoThumbnailDownloaded(String path, ImageView imageView) {}

        @Override
        public void onFileDownloaded(String localPath) {
            try {

                // On success, the path goes into subtitle so the next tap opens the file directly,
                // and direction becomes 3. An empty or missing path sets direction 2.
                if (!TextUtils.isEmpty(localPath) && FileUtils.exists(localPath)) {
                    selectedItem.setSubtitle(localPath);
                    selectedItem.setDirection(3);
                    FileOpener.openFile(new File(localPath), CollectionSearchActivity.this);
                } else {
                    selectedItem.setDirection(2);
                }

                refreshList();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onHeadPhotoDownloaded(ImageView v, String path) {}
    };
    }
}
