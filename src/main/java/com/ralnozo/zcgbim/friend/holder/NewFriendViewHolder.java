/*
 * Binds one row of FriendNewListAdapter: nickname, avatar, and an add button whose state follows
 * the user's added flag. A tap disables the button and calls the ApplyFriend web API on a
 * background thread with the current and target user ids. If the JSON reply has flag true, the
 * user is marked added, FriendCache.needsRefresh is set and a push command goes to the target; any
 * other outcome re-enables the button. UI work goes back through runOnUiThread, so the context
 * must be an Activity, and each update first checks that the row still shows the same user.
 */
package com.ralnozo.zcgbim.friend.holder;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.friend.FriendCache;
import com.ralnozo.zcgbim.friend.adapter.FriendNewListAdapter;
import com.ralnozo.zcgbim.push.PushService;
import com.ralnozo.zcgbim.utils.ImageLoadListener;
import com.ralnozo.zcgbim.utils.ImageUtils;

import org.json.JSONObject;

public class NewFriendViewHolder {

    /**
     * The user currently bound. The click handler captures it as target at the moment of the tap.
     */
    private UserInfo friend;
    private Context context;

    private TextView addButton;
    private TextView nameView;
    private ImageView headView;

    private FriendNewListAdapter adapter;

    private ImageLoader photoLoader;

    public NewFriendViewHolder(Context context, View convertView, FriendNewListAdapter adapter)
    {
        this.context = context;
        this.adapter = adapter;
        this.photoLoader = adapter.photoLoader;

        bindViews(convertView);
    }

    private void bindViews(View convertView) {
        this.addButton = (TextView) convertView.findViewById(R.id.confirm_textview);
        // Installed once per inflated row, so it acts on whichever user the holder shows when
        // tapped.
        this.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Captured so the request, the added flag and the push all refer to the tapped
                // user, even if the row is rebound in the meantime.
                final UserInfo target = NewFriendViewHolder.this.friend;
                // Disabled at once so repeat taps cannot send the request again while it is in
                // flight.
                addButton.setEnabled(false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Stays false on an empty reply, a false flag or any exception; each of
                        // these leads to the re-enable below.
                        boolean added = false;
                        try {
                            // A blocking HTTP call, which is why it runs on its own thread; a new
                            // thread starts for every tap.
                            String result = HttpHelper.getAppApi("Admin/ApplyFriend?userid="
                                    + AccountManager.getCurrentAccount().getUserId() + "&friendid="
                                    + target.getUserId());
                            if (!TextUtils.isEmpty(result)) {
                                JSONObject obj = new JSONObject(result);
                                if (obj.getBoolean("flag")) {
                                    added = true;
                                    ((Activity)NewFriendViewHolder.this.context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Set on the tapped user even if the row now shows
                                                // someone else, so a later bind of that user shows
                                                // it as added.
                                                target.setAdded(true);
                                                // A recycled row now belongs to another user whose
                                                // button state bind already set, so it is left
                                                // alone.
                                                if (NewFriendViewHolder.this.friend != target) return;
                                                addButton.setText("已添加");
                                                addButton.setEnabled(false);
                                                addButton.setTextColor(context.getResources().getColor(R.color.detail_gray));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    // Runs on the worker thread right after the UI update is
                                    // posted, not after it has run.
                                    FriendCache.needsRefresh = true;
                                    PushService.sendCommand(
                                            "0111",
                                            AccountManager.getCurrentAccount().getUserId(),
                                            target.getUserId(), "", "");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (!added) {
                            ((Activity)NewFriendViewHolder.this.context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The button is re-enabled only if the row still shows the
                                    // tapped user; otherwise bind has already set the state for
                                    // the new user.
                                    if (NewFriendViewHolder.this.friend == target) {
                                        addButton.setEnabled(true);
                                    }
                                }
                            });
                        }
                    }
                }).start();
            }
        });
        this.nameView = (TextView) convertView.findViewById(R.id.name);
        this.headView = (ImageView) convertView.findViewById(R.id.headphoto);
    }

    /**
     * Any non-empty local path is loaded without an ImageUtils.isCached check. The button's text,
     * enabled state and color are all reset, because recycled rows keep the last user's values.
     */
    public void bind(UserInfo friend) {
        try {
            this.friend = friend;
            this.nameView.setText(this.friend.getNickname());
            if (!TextUtils.isEmpty(friend.getLocalHeadImg())) {
                headView.setTag(friend.getLocalHeadImg());
                photoLoader.loadImage(headView, "",
                        friend.getLocalHeadImg(), photoCallback);
            } else {
                headView.setImageResource(R.drawable.touxiang);
                if (!TextUtils.isEmpty(friend.getHeadImg())) {
                    ImageUtils.downloadImage(headView,
                            friend.getHeadImg(), listener);
                }
            }
            if (friend.isAdded()){
                addButton.setText("已添加");
                addButton.setEnabled(false);
                addButton.setTextColor(context.getResources().getColor(R.color.detail_gray));
            } else {
                addButton.setText("添加");
                addButton.setEnabled(true);
                addButton.setTextColor(context.getResources().getColor(R.color.white));
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies a bitmap only while its path still equals the view's tag, which bind and the
     * listener set before loading.
     */
    ImageLoader.LoadCallback photoCallback = new ImageLoader.LoadCallback(){
        @Override
        public void onImageLoaded(ImageView view, Bitmap bm,
                                  Object... params) {
            if (view != null && bm != null) {
                String varUrl = (String)params[0];
                // Skip if the view was recycled for another image
                if(varUrl != null && varUrl.equals((String)view.getTag())) {
                    view.setImageBitmap(bm);
                }
            }
        }
    };

    /**
     * Only onImageDownloaded does anything: it stores the accepted local path on the friend,
     * retags the view and loads the file. onHeadPhotoDownloaded and the rest are empty here.
     */
    public ImageLoadListener listener = new ImageLoadListener() {

        @Override
        public void onImageDownloaded(ImageView view, String newUrl) {
            try {
                if (ImageUtils.isCached(friend.getHeadImg(), newUrl)){
                    friend.setLocalHeadImg(newUrl);
                    view.setTag(newUrl);
                    photoLoader.loadImage(view, "",
                            newUrl, photoCallback);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onHeadPhotoDownloaded(ImageView view, String newUrl) {
        }

        @Override
        public void onVideoThumbnailDownloaded(String oldUrl, ImageView view) {}

        @Override
        public void onVoiceDownloaded(String oldUrl) {}

        @Override
        public void onFileDownloaded(String oldUrl) {}
    };
}
