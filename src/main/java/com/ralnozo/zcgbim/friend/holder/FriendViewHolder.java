/*
 * Caches the views of one friend-list row and fills them from a UserInfo: name, section header and
 * avatar. The avatar comes from a local file through the adapter's shared ImageLoader when
 * ImageUtils.isCached accepts it. Otherwise a default image shows and a download starts; its
 * listener records the local path on the friend and loads that path. The view tag holds the path
 * being loaded, and photoCallback sets a bitmap only while that path still matches, so a recycled
 * row does not show another row's image.
 */
package com.ralnozo.zcgbim.friend.holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.friend.adapter.FriendListAdapter;
import com.ralnozo.zcgbim.utils.ImageLoadListener;
import com.ralnozo.zcgbim.utils.ImageUtils;

public class FriendViewHolder {

    /**
     * Replaced on every bind. The download listener reads this field when its callback runs, not
     * the friend that started the download.
     */
    private UserInfo friend;
    private Context context;

    private TextView alphaView;
    private TextView nameView;
    private ImageView headView;

    private FriendListAdapter adapter;

    private ImageLoader photoLoader;

    public FriendViewHolder(Context context, View convertView, FriendListAdapter adapter)
    {
        this.adapter = adapter;
        this.context = context;
        this.photoLoader = adapter.photoLoader;

        bindViews(convertView);
    }

    private void bindViews(View convertView) {
        this.alphaView = (TextView) convertView.findViewById(R.id.alpha);
        this.nameView = (TextView) convertView.findViewById(R.id.name);
        this.headView = (ImageView) convertView.findViewById(R.id.headphoto);
    }

    /**
     * nowPinYinName and oldPinYinName are the sort keys of this row and the row above. If
     * nowPinYinName is null, equals throws and the rest of the bind is skipped.
     */
    public void bind(UserInfo friend, String nowPinYinName, String oldPinYinName) {
        try {
            this.friend = friend;
            this.nameView.setText(this.friend.getNickname());
            // Section header only where the sort key changes
            if (!nowPinYinName.equals(oldPinYinName)) {
                alphaView.setVisibility(View.VISIBLE);
                alphaView.setText(nowPinYinName);
            } else {
                alphaView.setVisibility(View.GONE);
            }
            // The user's own entry is shown as the file transfer assistant
            if (TextUtils.equals(friend.getUserId(), AccountManager.getCurrentAccount().getUserId())) {
                nameView.setText("文件传输助手");
                headView.setImageResource(R.drawable.file_transfer_headphoto);
            } else {
                // The local file is used only when ImageUtils.isCached accepts the pair of remote
                // and local paths.
                if (!TextUtils.isEmpty(friend.getLocalHeadImg())
                        && ImageUtils.isCached(friend.getHeadImg(), friend.getLocalHeadImg())) {
                    // The tag must be set before loading starts so photoCallback can compare
                    // against it.
                    headView.setTag(friend.getLocalHeadImg());
                    photoLoader.loadImage(headView, "",
                            friend.getLocalHeadImg(), photoCallback);
                } else {
                    // The default avatar is shown at once, so a recycled row does not keep the
                    // previous friend's picture while the download runs.
                    headView.setImageResource(R.drawable.touxiang);
                    if (!TextUtils.isEmpty(friend.getHeadImg())) {
                        ImageUtils.downloadImage(headView,
                                friend.getHeadImg(), listener);
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    ImageLoader.LoadCallback photoCallback = new ImageLoader.LoadCallback(){
        @Override
        public void onImageLoaded(ImageView view, Bitmap bm,
                                  Object... params) {
            if (view != null && bm != null) {
                // params[0] is compared with the view's tag, the path set just before loadImage
                // was called.
                String varUrl = (String)params[0];
                // Skip if the view was recycled for another image
                if(varUrl != null && varUrl.equals((String)view.getTag())) {
                    view.setImageBitmap(bm);
                }
            }
        }
    };

    /**
     * Both download callbacks do the same work: if the new file is accepted, they store its path
     * on the friend so later binds use the cache, retag the view, and load it. The other callbacks
     * are ignored.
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
            try {
                if (ImageUtils.isCached(friend.getHeadImg(), newUrl)) {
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
        public void onVideoThumbnailDownloaded(String oldUrl, ImageView view) {}

        @Override
        public void onVoiceDownloaded(String oldUrl) {}

        @Override
        public void onFileDownloaded(String oldUrl) {}
    };
}
