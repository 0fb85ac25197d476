/*
 * Fills one member row: name, an optional letter header, an avatar and a selection background, and
 * sends checkbox changes to the invite activity. The avatar comes from a cached local file through
 * the adapter's shared ImageLoader when one exists. Otherwise a default picture is shown and a
 * download starts. The download callback saves the local path on the member and then loads it the
 * same way. The bitmap callback draws only when the image view's tag still equals the loaded path,
 * so a recycled row does not show another member's picture.
 */
package com.ralnozo.zcgbim.customserver.allchat.holder;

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
import com.ralnozo.zcgbim.customserver.allchat.MultAllSelectMemberActivity;
import com.ralnozo.zcgbim.customserver.allchat.adapter.MemberListAdapter;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;

/**
 * 多人邀请,holder
 */
public class MemberViewHolder {

    private Context context;
    private TextView alphaText;
    private ImageView headPhoto;
    private TextView nameText;
    private CheckBox selectBox;
    private ImageLoader photoLoader;
    private MultAllSelectMemberActivity activity;
    private MemberListAdapter adapter;
    /**
     * The member bound last; imageListener reads it when a download finishes, so it reflects the
     * current row contents.
     */
    private UserInfo member;

    public MemberViewHolder(Context context, View convertView, MemberListAdapter adapter) {
        this.adapter = adapter;
        this.context = context;
        // Loader and activity are taken from the adapter, so all rows share one ImageLoader.
        this.photoLoader = adapter.photoLoader;
        this.activity = adapter.activity;

        this.bindViews(convertView);
    }

    private void bindViews(View convertView) {
        this.alphaText = (TextView) convertView.findViewById(R.id.alpha);
        this.nameText = (TextView) convertView.findViewById(R.id.name);
        this.headPhoto = (ImageView) convertView.findViewById(R.id.headphoto);
        this.selectBox = (CheckBox) convertView.findViewById(R.id.select);

    }

    public void bind(final UserInfo member, final String mAlpha, final String preAlpha) {
        try {
            this.member = member;
            this.nameText.setText(member.getNickname());
            // The header shows only where the key changes, e.g. previous "A" and current "B" shows
            // "B"; "B" after "B" hides it.
            if (!mAlpha.equals(preAlpha)) {
                this.alphaText.setVisibility(View.VISIBLE);
                this.alphaText.setText(mAlpha);
            } else {
                this.alphaText.setVisibility(View.GONE);
            }

            // The local file is used only if it is non-empty and ImageUtils confirms it is the
            // cached copy of the remote head image.
            if (!TextUtils.isEmpty(member.getLocalHeadImg())
                    && ImageUtils.isCached(member.getHeadImg(), member.getLocalHeadImg())) {
                // The tag is set before loading so bitmapListener can match the result against it.
                headPhoto.setTag(member.getLocalHeadImg());
                this.photoLoader.loadImage(headPhoto, "", member.getLocalHeadImg(), bitmapListener);
            } else {
                // The default picture replaces whatever a recycled row showed, while the download
                // runs.
                headPhoto.setImageResource(R.drawable.touxiang);
                if (!TextUtils.isEmpty(member.getHeadImg())) {
                    ImageUtils.downloadImage(headPhoto, member.getHeadImg(), imageListener);
                }

            }
            // Selection is shown through the checkbox background drawable, not its checked state.
            if (member.isSelected()) {
                this.selectBox.setBackgroundResource(R.drawable.group_select);
            } else {
                this.selectBox.setBackgroundResource(R.drawable.group_unselect);
            }
            // Each bind replaces the listener, so only the member bound last is toggled. Any check
            // change calls toggleMember, whichever way isChecked goes.
            this.selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {
                        activity.toggleMember(member);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public ImageLoadListener imageListener = new ImageLoadListener() {

        @Override
        public void onImageDownloaded(ImageView imageView, final String path) {
            try {
                // The path is recorded only if it is the cached copy of this member's current head
                // image URL.
                if (ImageUtils.isCached(member.getHeadImg(), path)) {
                    member.setLocalHeadImg(path);
                    imageView.setTag(path);
                    MemberViewHolder.this.photoLoader.loadImage(imageView, "", path,
                            bitmapListener);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onVoiceDownloaded(String url) {

        }

        @Override
        public void onFileDownloaded(String url) {

        }

        @Override
        public void onHeadPhotoDownloaded(ImageView imageView, String url) {

        }

        @Override
        public void onVideoThumbnailDownloaded(String url, ImageView imageView) {

        }
    };
    ImageLoader.LoadCallback bitmapListener = new ImageLoader.LoadCallback() {

        @Override
        public void onImageLoaded(ImageView imageView, Bitmap bitmap, Object... params) {
            if (imageView != null && bitmap != null) {
                // The first extra parameter is taken as the loaded path; it must equal the view's
                // tag or the bitmap is dropped as stale.
                String url = (String) params[0];
                if (url != null && url.equals((String) imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }

        }

    };
}
