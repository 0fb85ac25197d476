/*
 * View holder for one user row in a selectable list: it caches the row's views, fills them from a
 * UserInfo, and routes checkbox changes to the owning activity. The image loader and activity come
 * from the adapter, so all holders of one adapter share them. A head photo is loaded from a local
 * cache when possible; otherwise a placeholder is shown while the remote image downloads. The
 * ImageView's tag records the path a row expects, and photoCallback drops any bitmap whose path no
 * longer matches it.
 */
package com.ralnozo.zcgbim.schedule.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.schedule.activity.ScheduleSelectListActivity;
import com.ralnozo.zcgbim.schedule.adapter.ScheduleSelectAdapter;
import com.ralnozo.zcgbim.utils.ImageLoadListener;
import com.ralnozo.zcgbim.utils.ImageUtils;

public class ScheduleItemHolder {
    private Context context;
    private TextView alphaText;
    private TextView nameText;
    private ImageView headPhoto;
    private CheckBox selectBox;
    private ImageLoader photoLoader;
    private ScheduleSelectAdapter adapter;

    private ScheduleSelectListActivity activity;
    private UserInfo user;


    /**
     * Reads photoLoader and activity straight from adapter fields, so they must be assigned on the
     * adapter before rows are bound; the views are looked up once from convertView.
     */
    public ScheduleItemHolder(Context context, View convertView, ScheduleSelectAdapter adapter) {
        this.adapter = adapter;
        this.context = context;
        photoLoader = adapter.photoLoader;
        activity = adapter.activity;
        bindViews(convertView);
    }

    private void bindViews(View convertView) {
        alphaText = (TextView) convertView.findViewById(R.id.alpha);
        nameText = (TextView) convertView.findViewById(R.id.name);
        headPhoto = (ImageView) convertView.findViewById(R.id.headphoto);
        selectBox = (CheckBox) convertView.findViewById(R.id.select);
    }

    /**
     * Rebinds the row to userInfo. Every step sits inside one try, so an exception, for example
     * from a null alpha, skips the remaining steps and is only printed.
     */
    public void bind(final UserInfo userInfo, String alpha, final String nextAlpha) {

        try {
            this.user = userInfo;
            nameText.setText(userInfo.getNickname());
            // The current account's own row gets the "(我)" suffix added to its nickname.
            if (TextUtils.equals(userInfo.getUserId(), AccountManager.getCurrentAccount().getUserId())) {
                nameText.setText(userInfo.getNickname() + "(我)");

            }
            // The section letter shows only when alpha and nextAlpha differ: "A" with "B" shows
            // "A", while "A" with "A" hides it.
            if (!alpha.equals(nextAlpha)){
                alphaText.setVisibility(View.VISIBLE);
                alphaText.setText(alpha);
            }else{
                alphaText.setVisibility(View.GONE);
            }
            // The local file is used only when its path is non-empty and ImageUtils reports it
            // cached for the current remote URL; the tag is set before loading so photoCallback
            // can match the result.
            if (!TextUtils.isEmpty(userInfo.getLocalHeadImg()) &&
                    ImageUtils.isCached(userInfo.getHeadImg(), userInfo.getLocalHeadImg())) {
                headPhoto.setTag(userInfo.getLocalHeadImg());
                photoLoader.loadImage(headPhoto, "", userInfo.getLocalHeadImg(), photoCallback);
            } else {
                // The placeholder replaces whatever the recycled row showed before, and with no
                // remote URL it stays.
                headPhoto.setImageResource(R.drawable.touxiang);
                if (!TextUtils.isEmpty(userInfo.getHeadImg())) {
                    ImageUtils.downloadImage(headPhoto, userInfo.getHeadImg(), imageListener);
                }
            }
            // Selection is shown through the box's background drawable, chosen from
            // userInfo.isSelected, not through its checked state.
            if (userInfo.isSelected()) {
                selectBox.setBackgroundResource(R.drawable.group_select);
            } else {
                selectBox.setBackgroundResource(R.drawable.group_unselect);
            }
            // Each bind replaces the previous listener, so a toggle goes to the user this row
            // shows now; it fires on every checked change, in either direction.
            selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    try {
                                activity.toggleContact(userInfo);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Of these download callbacks only onImageDownloaded acts. It reads the holder's user field as
     * it stands when the callback runs, records the path as that user's local image when
     * ImageUtils confirms it is cached, then loads it with the same tag check.
     */
    public ImageLoadListener imageListener = new ImageLoadListener() {

        @Override
        public void onFileDownloaded(String path) {
        }

        @Override
        public void onVideoThumbnailDownloaded(String path, ImageView view) {
        }

        @Override
        public void onImageDownloaded(ImageView view, String path) {
            try {
                if (ImageUtils.isCached(user.getHeadImg(), path)) {
                    user.setLocalHeadImg(path);
                    view.setTag(path);
                    photoLoader.loadImage(view, "", path, photoCallback);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onHeadPhotoDownloaded(ImageView view, String path) {
        }

        @Override
        public void onVoiceDownloaded(String path) {
        }

    };

    /**
     * Applies a loaded bitmap only if params[0], the requested path, equals the view's current
     * tag, so a row rebound since the request keeps its image. A null view or bitmap is ignored.
     */
    ImageLoader.LoadCallback photoCallback = new ImageLoader.LoadCallback() {

        @Override
        public void onImageLoaded(ImageView iv, Bitmap bmp, Object... params) {
            if (iv == null || bmp == null) {
                return;
            }
            String path = (String) params[0];
            String tag = (String) iv.getTag();
            if (path != null && path.equals(tag)) {
                iv.setImageBitmap(bmp);
            }
        }

    };
}
