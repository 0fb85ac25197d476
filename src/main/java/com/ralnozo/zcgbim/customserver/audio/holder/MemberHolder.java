/*
 * Binds one member row: the nickname, a letter header, a head photo, and a selection box whose
 * changes go to the activity. The head photo comes from the cached local file when
 * ImageUtils.isCached accepts it. Otherwise the default drawable is shown while the remote image
 * downloads, and then imageCallback records the local path on the member and loads it. Both routes
 * end in bitmapCallback, which uses headView's tag to drop a bitmap meant for an image the row no
 * longer shows.
 */
package com.ralnozo.zcgbim.customserver.audio.holder;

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
import com.ralnozo.zcgbim.customserver.audio.MultAudioSelectMemberActivity;
import com.ralnozo.zcgbim.customserver.audio.adapter.MemberAdapter;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.utils.ImageLoadListener;
import com.ralnozo.zcgbim.utils.ImageUtils;

public class MemberHolder {
    private Context context;
    private MemberAdapter adapter;
    private MultAudioSelectMemberActivity activity;
    private TextView alphaView;
    private TextView nameView;
    private ImageView headView;
    private CheckBox selectBox;
    private UserInfo member;
    private ImageLoader photoLoader;

    /**
     * The ImageLoader and activity are taken from the adapter, so every holder of that adapter
     * shares them.
     */
    public MemberHolder(Context context, View view, MemberAdapter adapter) {
        this.adapter = adapter;
        this.context = context;
        this.photoLoader = adapter.photoLoader;
        this.activity = adapter.activity;
        //findView
        bindViews(view);
    }

    private void bindViews(View view) {
        alphaView = (TextView) view.findViewById(R.id.alpha);
        nameView = (TextView) view.findViewById(R.id.name);
        headView = (ImageView) view.findViewById(R.id.headphoto);
        selectBox = (CheckBox) view.findViewById(R.id.select);
    }

    public void bind(final UserInfo user, String indexKey, String nextIndexKey) {
        try {
            this.member = user;
            // The header shows only when indexKey differs from the third argument, which the
            // adapter fills with the previous row's key. A B row after an A row shows "B", and a
            // second B row hides the header.
            nameView.setText(user.getNickname());
            //绑定字母
            if (!indexKey.equals(nextIndexKey)) {
                alphaView.setVisibility(View.VISIBLE);
                alphaView.setText(indexKey);
            } else {
                alphaView.setVisibility(View.GONE);
            }

            // A local head image is used only if its path is non-empty and isCached accepts it for
            // the remote URL. The tag is set first because bitmapCallback compares the loaded URI
            // against it.
            if (!TextUtils.isEmpty(user.getLocalHeadImg()) && ImageUtils.isCached(user.getHeadImg(), user.getLocalHeadImg())) {
                headView.setTag(user.getLocalHeadImg());
                photoLoader.loadImage(this.headView, "", user.getLocalHeadImg(), bitmapCallback);
            } else {
                // The default image also replaces whatever a recycled row last showed. No download
                // starts when the member has no remote head image.
                this.headView.setImageResource(R.drawable.touxiang);
                if(!TextUtils.isEmpty(user.getHeadImg()))
                    ImageUtils.downloadImage(this.headView, user.getHeadImg(), imageCallback);
            }

            // Selection is shown through the box background, not through its checked state.
            if(user.isSelected()) {
                selectBox.setBackgroundResource(R.drawable.group_select);
            }else{
                selectBox.setBackgroundResource(R.drawable.group_unselect);
            }

            // A new listener each bind replaces the one set for the row's previous member, so a
            // tap toggles the member now shown. toggleMember receives the user, not the checked
            // flag.
            selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {
                        activity.toggleMember(user);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }catch (Exception e) {e.printStackTrace();}
    }

    public ImageLoadListener imageCallback = new ImageLoadListener() {

        @Override
        public void onVoiceDownloaded(String imageUri) {}

        @Override
        public void onImageDownloaded(ImageView imageView, String imageUri) {
            try {
                // This reads the holder's member field as it is when the download finishes. The
                // path is stored as the member's local head image only when isCached accepts it,
                // so later binds of that member skip the download.
                if (ImageUtils.isCached(member.getHeadImg(), imageUri)) {
                    //设置缓存路径
                    member.setLocalHeadImg(imageUri);
                    //设置tag标记
                    imageView.setTag(imageUri);
                    //加载图片显示
                    photoLoader.loadImage(imageView, "", imageUri, bitmapCallback);
                }
            }catch (Exception e) {e.printStackTrace();}
        }

        @Override
        public void onFileDownloaded(String imageUri) {}

        @Override
        public void onHeadPhotoDownloaded(ImageView imageView, String imageUri) {}

        @Override
        public void onVideoThumbnailDownloaded(String imageUri, ImageView imageView) {}
    };

    ImageLoader.LoadCallback bitmapCallback = new ImageLoader.LoadCallback(){

        @Override
        public void onImageLoaded(ImageView imageView, Bitmap bitmap, Object... args) {
            if (imageView != null && bitmap != null) {
                // The first extra argument is taken as the loaded URI. If it no longer matches the
                // view's tag, the row has since been tagged for another image, and the bitmap is
                // discarded.
                String uri = (String) args[0];
                if (uri != null && uri.equals((String) imageView.getTag())){
                    imageView.setImageBitmap(bitmap);
                }
            }
        }

    };
}
