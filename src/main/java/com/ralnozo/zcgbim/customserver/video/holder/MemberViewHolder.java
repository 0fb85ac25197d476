/*
 * Holds the views of one row in the member picker and fills them from a UserInfo. bind sets the
 * name, shows the letter header only where the sort key changes from the previous row, picks the
 * avatar from a cached local file or shows a placeholder and starts a download, and shows the
 * selection through the checkbox background. Because rows are reused, bitmaps are applied only
 * while the image view's tag still equals the loaded path. The download listener works on the
 * member most recently bound to this holder.
 */
package com.ralnozo.zcgbim.customserver.video.holder;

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
import com.ralnozo.zcgbim.utils.ImageLoadListener;
import com.ralnozo.zcgbim.utils.ImageUtils;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.customserver.video.MultSelectMemberActivity;
import com.ralnozo.zcgbim.customserver.video.member.MemberListAdapter;

public class MemberViewHolder {
    private TextView alphaText, nameText;
    private CheckBox selectBox;
    private ImageView headView;
    private Context context;
    private ImageLoader imageLoader;
    private UserInfo member;
    private MemberListAdapter listAdapter;
    private MultSelectMemberActivity activity;

    /**
     * Takes the image loader and activity from the adapter, so the adapter must have set both
     * fields before creating holders.
     */
    public MemberViewHolder(Context context, View parentView, MemberListAdapter listAdapter) {
        this.listAdapter = listAdapter;
        this.context = context;
        this.imageLoader = listAdapter.imageLoader;
        this.activity = listAdapter.activity;
        bindViews(parentView);
    }

    private void bindViews(View parentView) {
        this.alphaText = (TextView) parentView
                .findViewById(R.id.alpha);
        this.nameText = (TextView) parentView
                .findViewById(R.id.name);
        this.headView = (ImageView) parentView.findViewById(R.id.headphoto);
        this.selectBox = (CheckBox) parentView
                .findViewById(R.id.select);
    }

    /**
     * currentAlpha must be non-null because equals is called on it; any exception is printed and
     * leaves the row partly filled. With sort keys "A" then "A", the second row hides its header.
     */
    public void bind(final UserInfo user, String currentAlpha, String previousAlpha) {


        try {
            this.member = user;
            nameText.setText(user.getNickname());

            if (!currentAlpha.equals(previousAlpha)) {
                alphaText.setVisibility(View.VISIBLE);
                alphaText.setText(currentAlpha);
            } else {
                alphaText.setVisibility(View.GONE);
            }
            // The local file is used only when its path is non-empty and ImageUtils.isCached
            // accepts it for the remote URL; the tag is set before loading so that imageCallback
            // can reject stale results.
            if (!TextUtils.isEmpty(user.getLocalHeadImg()) && ImageUtils.isCached(user.getHeadImg(), user.getLocalHeadImg())) {
                headView.setTag(user.getLocalHeadImg());
                imageLoader.loadImage(headView, "", user.getLocalHeadImg(), imageCallback);
            } else {
                // The placeholder is set first so a reused row does not keep showing the previous
                // member's avatar while the download runs.
                headView.setImageResource(R.drawable.touxiang);
                if (!TextUtils.isEmpty(user.getHeadImg())) {
                    ImageUtils.downloadImage(headView, user.getHeadImg(), avatarListener);
                }
            }
            // Selection is shown through the background drawable, not through the checkbox's
            // checked state.
            if (user.isSelected()) {
                selectBox.setBackgroundResource(R.drawable.group_select);
            } else {
                selectBox.setBackgroundResource(R.drawable.group_unselect);
            }

            // A new listener replaces the old one on every bind, so a reused row toggles the user
            // it currently shows.
            selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    try {
                        activity.toggleMember(user);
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
     * After a download it checks the file with isCached and then stores the path on the member, so
     * the next bind takes the cached branch; it reads the member field, that is, the user bound
     * most recently.
     */
    public ImageLoadListener avatarListener = new ImageLoadListener() {
        @Override
        public void onImageDownloaded(ImageView imageView, String localPath) {
            try {
                if (ImageUtils.isCached(member.getHeadImg(), localPath)) {
                    member.setLocalHeadImg(localPath);
                    imageView.setTag(localPath);
                    imageLoader.loadImage(imageView, "", localPath, imageCallback);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFileDownloaded(String path) {

        }

        @Override
        public void onVoiceDownloaded(String id) {

        }

        @Override
        public void onVideoThumbnailDownloaded(String id, ImageView imageView) {

        }

        @Override
        public void onHeadPhotoDownloaded(ImageView imageView, String id) {

        }

    };

    /**
     * Expects data[0] to be the loaded path; a result whose path no longer equals the view's tag,
     * or whose tag is null, is dropped.
     */
    ImageLoader.LoadCallback imageCallback = new ImageLoader.LoadCallback() {
        @Override
        public void onImageLoaded(ImageView imageView, Bitmap bitmap,
                                  Object... data) {
            if (imageView == null || bitmap == null) return;
            String path = (String) data[0];
            if (path == null || !path.equals((String) imageView.getTag()))
                return;
            imageView.setImageBitmap(bitmap);
        }
    };

}
