/*
 * Shows one group row with its name and avatar. bind loads photoUrl, the locally stored avatar
 * path, when it is set; otherwise it shows the default image and downloads avatarUrl. When the
 * download finishes, the path is written back to the group so later binds can load it directly. It
 * is displayed only if the holder is still bound to the same GroupInfo object. bitmapCallback
 * checks the view tag, so bitmaps for an older path are not drawn.
 */
package com.ralnozo.zcgbim.group.holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.group.adapter.GroupMainListAdapter;
import com.ralnozo.zcgbim.utils.ImageLoadListener;
import com.ralnozo.zcgbim.utils.ImageUtils;

public class GroupInfoItemHolder {
    private Context context;
    private GroupMainListAdapter groupItem;
    private ImageLoader photoLoader;

    /**
     * Group last bound; download callbacks compare against it by reference.
     */
    private GroupInfo groupInfo;
    private TextView nameView;
    private ImageView headView;

    public GroupInfoItemHolder(Context context, View groupItemView, GroupMainListAdapter groupItem) {
        this.groupItem = groupItem;
        this.context = context;
        this.photoLoader = groupItem.photoLoader;
        bindViews(groupItemView);
    }

    private void bindViews(View itemView) {
        nameView = (TextView) itemView.findViewById(R.id.name);
        headView = (ImageView) itemView.findViewById(R.id.headphoto);
    }

    /**
     * 显示群信息
     */
    public void bind(GroupInfo groupInfo) {
        try {
            this.groupInfo = groupInfo;
            nameView.setText(groupInfo.getName());
            // photoUrl holds a local path saved by an earlier download. The view is tagged before
            // loading so bitmapCallback can match the result.
            if (!TextUtils.isEmpty(groupInfo.getPhotoUrl())) {
                headView.setTag(groupInfo.getPhotoUrl());
                photoLoader.loadImage(headView, "", groupInfo.getPhotoUrl(), bitmapCallback);
            } else {
                headView.setImageResource(R.drawable.touxiang);
                if (!TextUtils.isEmpty(groupInfo.getAvatarUrl())) {
                    // Captured so the callback knows which group it was started for, since
                    // groupInfo may be replaced by a later bind before the download ends.
                    final GroupInfo requested = groupInfo;
                    ImageUtils.downloadImage(headView, groupInfo.getAvatarUrl(), new ImageLoadListener() {
                        @Override
                        public void onVoiceDownloaded(String url) {
                            // Events other than onImageDownloaded are passed to avatarCallback,
                            // where they do nothing.
                            avatarCallback.onVoiceDownloaded(url);
                        }

                        @Override
                        public void onImageDownloaded(ImageView imageView, String path) {
                            // If the holder still shows the requested group, avatarCallback saves
                            // the path and displays it. Otherwise only the path is stored on the
                            // requested group, so its next bind loads the file locally and this
                            // view is left alone.
                            if (requested == GroupInfoItemHolder.this.groupInfo) {
                                avatarCallback.onImageDownloaded(imageView, path);
                            } else {
                                requested.setPhotoUrl(path);
                            }
                        }

                        @Override
                        public void onFileDownloaded(String url) {
                            avatarCallback.onFileDownloaded(url);
                        }

                        @Override
                        public void onHeadPhotoDownloaded(ImageView imageView, String url) {
                            avatarCallback.onHeadPhotoDownloaded(imageView, url);
                        }

                        @Override
                        public void onVideoThumbnailDownloaded(String key, ImageView sender) {
                            avatarCallback.onVideoThumbnailDownloaded(key, sender);
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ImageLoadListener avatarCallback = new ImageLoadListener() {

        @Override
        public void onVoiceDownloaded(String url) {

        }

        @Override
        public void onImageDownloaded(ImageView imageView, String path) {
            try {
                // Stores the path on the currently bound group without an isCached check, then
                // tags the view and loads the file.
                groupInfo.setPhotoUrl(path);
                imageView.setTag(path);
                photoLoader.loadImage(imageView, "", path, bitmapCallback);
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
     * Treats args[0] as the loaded path and sets the bitmap only when it equals the view's tag, so
     * results for an older path are ignored; null views or bitmaps are skipped.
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
