/*
 * Fills one tile of a group information grid with either a member (nickname and avatar) or an
 * extra slot that shows an add or delete icon. bind picks the case and records the member in
 * account. Avatars load from a local file through the adapter's ImageLoader, or are first
 * downloaded with ImageUtils and then loaded. Each load tags the ImageView with its path, and
 * bitmapCallback drops bitmaps whose path no longer matches that tag.
 */
package com.ralnozo.zcgbim.group.holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.group.adapter.GroupInformationAdapter;
import com.ralnozo.zcgbim.utils.ImageLoadListener;
import com.ralnozo.zcgbim.utils.ImageUtils;

public class GroupAddItemHolder {
    private Context context;
    private ImageView iconView;
    private TextView textView;
    private ImageLoader photoLoader;
    /**
     * Member last bound to this tile; download callbacks compare against it by reference to see
     * whether the tile still shows the member they were started for.
     */
    private UserInfo account;


    public GroupAddItemHolder(Context context, View itemView, GroupInformationAdapter groupItem) {
        this.context = context;
        this.photoLoader = groupItem.photoLoader;
        bindViews(itemView);
    }

    private void bindViews(View itemView) {
        iconView = (ImageView) itemView.findViewById(R.id.group_information_item_image);
        textView = (TextView) itemView.findViewById(R.id.group_information_item_text);
    }

    public void bind(UserInfo info, boolean isReadOnly, boolean enableGroupManage) {
        try {
            // A null info is the extra slot, not a member: the delete icon shows only when
            // isReadOnly and enableGroupManage are both true, the add icon in every other case,
            // and the text is cleared either way.
            if (info == null) {
                if (isReadOnly && enableGroupManage) {
                    textView.setText("");
                    iconView.setImageResource(R.drawable.group_delete_friend);
                } else {
                    textView.setText("");
                    iconView.setImageResource(R.drawable.group_add_friend);
                }
            } else {
                this.account = info;
                textView.setText(info.getNickname());
                if (!TextUtils.isEmpty(info.getLocalHeadImg())) {
                    // The tag is set before loading because bitmapCallback applies a bitmap only
                    // when its path equals the current tag.
                    iconView.setTag(info.getLocalHeadImg());
                    photoLoader.loadImage(iconView, "", info.getLocalHeadImg(), bitmapCallback);
                } else {
                    // Without a local file the default avatar shows at once, and a download starts
                    // only when a remote head image URL exists.
                    iconView.setImageResource(R.drawable.touxiang);
                    if (!TextUtils.isEmpty(info.getHeadImg())) {
                        ImageUtils.downloadImage(iconView, info.getHeadImg(), avatarCallbackFor(info));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ImageLoadListener avatarCallbackFor(final UserInfo user) {
        return new ImageLoadListener() {
            @Override
            public void onVoiceDownloaded(String url) {
            }

            @Override
            public void onImageDownloaded(ImageView imageView, String path) {
                try {
                    // The path is saved on the member only when ImageUtils.isCached accepts it for
                    // that member's head image URL, so a later bind loads it locally. It is shown
                    // only if this holder still holds the same object; for example, if the tile
                    // was rebound from A to B, A keeps the path and the tile keeps B's avatar.
                    if (ImageUtils.isCached(user.getHeadImg(), path)) {
                        user.setLocalHeadImg(path);
                        if (user == account) {
                            imageView.setTag(path);
                            photoLoader.loadImage(imageView, "", path, bitmapCallback);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFileDownloaded(String url) {
            }

            @Override
            public void onHeadPhotoDownloaded(ImageView imageView, String url) {
            }

            @Override
            public void onVideoThumbnailDownloaded(String key, ImageView sender) {
            }
        };
    }

    /**
     * Unlike avatarCallbackFor, this reads account when the download finishes, so it acts on
     * whichever member is bound at that moment.
     */
    public ImageLoadListener avatarCallback = new ImageLoadListener() {

        @Override
        public void onVoiceDownloaded(String url) {

        }

        @Override
        public void onImageDownloaded(ImageView imageView, String path) {


            try {

                if (ImageUtils.isCached(account.getHeadImg(), path)) {
                    account.setLocalHeadImg(path);
                    imageView.setTag(path);
                    photoLoader.loadImage(imageView, "", path, bitmapCallback);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFileDownloaded(String url) {

        }

        @Override
        public void onHeadPhotoDownloaded(ImageView imageView, String url) {

        }

        @Override
        public void onVideoThumbnailDownloaded(String key, ImageView sender) {
        }


    };

    /**
     * Treats the first extra argument as the loaded path and draws the bitmap only if it equals
     * the view's tag, so results for an older path are ignored; null views, bitmaps or paths are
     * skipped.
     */
    ImageLoader.LoadCallback bitmapCallback = new ImageLoader.LoadCallback() {
        @Override
        public void onImageLoaded(ImageView v, final Bitmap b, Object... args) {

            if (v != null && b != null) {
                String loadPath = (String) args[0];
                if (loadPath != null && loadPath.equals((String) v.getTag())) {
                    v.setImageBitmap(b);
                }
            }
        }
    };
}
