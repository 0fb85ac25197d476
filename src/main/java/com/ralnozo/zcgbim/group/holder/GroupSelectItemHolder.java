/*
 * Shows one contact row in a list for choosing group members: nickname, an optional letter header,
 * avatar and a select box. bind stores the contact in account, draws the row, and attaches a fresh
 * box listener that passes the contact to the activity's toggleSelection. Avatars load from a
 * cached local file, or are downloaded and then loaded. The ImageView tag lets bitmapCallback skip
 * bitmaps for a contact the row no longer shows.
 */
package com.ralnozo.zcgbim.group.holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.group.GroupSelectListActivity;
import com.ralnozo.zcgbim.group.adapter.GroupSelectListAdapter;
import com.ralnozo.zcgbim.utils.ImageLoadListener;
import com.ralnozo.zcgbim.utils.ImageUtils;

public class GroupSelectItemHolder {
    private Context context;
    private GroupSelectListAdapter groupItem;
    private ImageLoader photoLoader;
    private GroupSelectListActivity activity;

    /**
     * Contact last bound; download callbacks compare against it by reference.
     */
    private UserInfo account;
    private TextView alphaView;
    private TextView nameView;
    private ImageView headView;
    private CheckBox selectBox;

    public GroupSelectItemHolder(Context context, View itemView, GroupSelectListAdapter groupItem) {
        this.groupItem = groupItem;
        this.context = context;
        this.photoLoader = groupItem.photoLoader;
        this.activity = groupItem.activity;
        bindViews(itemView);
    }

    private void bindViews(View itemView) {
        alphaView = (TextView) itemView.findViewById(R.id.alpha);
        nameView = (TextView) itemView.findViewById(R.id.name);
        headView = (ImageView) itemView.findViewById(R.id.headphoto);
        selectBox = (CheckBox) itemView.findViewById(R.id.select);
    }

    /**
     * 显示联系人地信息
     */
    public void bind(final UserInfo user, String preAlpha, String curAlpha) {
        try {
            this.account = user;
            nameView.setText(user.getNickname());
            // The header appears only when the letters differ, and it shows preAlpha; for example,
            // preAlpha "C" with curAlpha "B" shows "C", and equal letters hide it. A null preAlpha
            // throws and ends the bind.
            if (!preAlpha.equals(curAlpha)) {
                alphaView.setVisibility(View.VISIBLE);
                alphaView.setText(preAlpha);
            } else {
                alphaView.setVisibility(View.GONE);
            }

            // The local file is trusted only when it is set and ImageUtils.isCached accepts it for
            // the current head image URL; otherwise the default avatar shows and a download starts
            // if a remote URL exists.
            if (!TextUtils.isEmpty(user.getLocalHeadImg()) && ImageUtils.isCached(user.getHeadImg(), user.getLocalHeadImg())) {
                // The tag must be set before loading so bitmapCallback can recognise this row's
                // result.
                headView.setTag(user.getLocalHeadImg());
                photoLoader.loadImage(headView, "", user.getLocalHeadImg(), bitmapCallback);
            } else {
                headView.setImageResource(R.drawable.touxiang);
                if (!TextUtils.isEmpty(user.getHeadImg())) {
                    ImageUtils.downloadImage(headView, user.getHeadImg(), avatarCallbackFor(user));
                }
            }

            // Selection shows only through the background drawable, not the box's checked state.
            if (user.isSelected()) {
                selectBox.setBackgroundResource(R.drawable.group_select);
            } else {
                selectBox.setBackgroundResource(R.drawable.group_unselect);
            }
            // Replaced on every bind so the toggle applies to the contact shown now rather than
            // one from an earlier bind.
            selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    try {
                        activity.toggleSelection(user);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            // Any exception stops the bind, and views after the failing step keep their earlier
            // state.
            e.printStackTrace();
        }
    }


    /**
     * Download callback that captures the contact it was started for.
     */
    private ImageLoadListener avatarCallbackFor(final UserInfo user) {
        return new ImageLoadListener() {
            @Override
            public void onVoiceDownloaded(String url) {
            }

            @Override
            public void onImageDownloaded(ImageView imageView, String path) {
                try {
                    // Saves the path on that contact when ImageUtils.isCached accepts it, then
                    // loads it only if account is still the same object; for example, a row
                    // rebound from A to B records A's path but keeps showing B.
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
     * Reads account when the download finishes, so it updates whichever contact is bound then.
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
     * Treats args[0] as the loaded path and draws the bitmap only when it equals the view's tag,
     * dropping results for a path the view no longer shows.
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
