/*
 * Shows one member's tile on a WebRTC SurfaceViewRenderer. Its own background holds a default head
 * image until the member's head photo loads, and a separate avatarView carries a speaking
 * indicator. The photo comes from the local cached file when ImageUtils.isCached accepts it;
 * otherwise it is downloaded first. Either route ends in avatarBitmapCallback, which draws the
 * bitmap behind the renderer only while the URI matches avatarView's tag. showVoiceWave flashes
 * the indicator, and updateLayoutParams places the tile inside a RelativeLayout.
 */
package com.ralnozo.zcgbim.customserver.audio.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.utils.ImageLoadListener;
import com.ralnozo.zcgbim.utils.ImageUtils;

import org.webrtc.SurfaceViewRenderer;

public class VideoRendererView extends SurfaceViewRenderer {
    private ImageView avatarView;
    private ImageLoader photoLoader;
    private UserInfo member;
    private Context context;
    /**
     * Each showVoiceWave call raises this counter. Only the delayed reset carrying the newest
     * value clears the indicator.
     */
    private int speakSeq = Integer.MIN_VALUE;
    public VideoRendererView(Context context, UserInfo member, ImageLoader imageLoader) {
        super(context);
        this.photoLoader = imageLoader;
        this.member = member;
        this.context = context;
        initView();
    }

    private void initView(){
        try {
            avatarView = new ImageView(context);
            // The avatar's parameters are for a RelativeLayout parent, at its bottom-right corner
            // with 20 px margins.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.bottomMargin = 20;
            layoutParams.rightMargin = 20;
            avatarView.setLayoutParams(layoutParams);
            // This default image stays as the tile background until a loaded photo replaces it.
            setBackgroundResource(R.drawable.touxiang);
            if(member != null) {
                // With a null member, only the default background is set. A non-empty local path
                // that isCached accepts is tagged and loaded directly.
                if (!TextUtils.isEmpty(member.getLocalHeadImg()) && ImageUtils.isCached(member.getHeadImg(), member.getLocalHeadImg())) {
                    avatarView.setTag(member.getLocalHeadImg());
                    photoLoader.loadImage(this.avatarView, "", member.getLocalHeadImg(), avatarBitmapCallback);
                } else {
                    // Without a usable local file, the avatar is given R.color.touming and the
                    // remote head image is downloaded. avatarCallback carries on once it arrives.
                    avatarView.setImageResource(R.color.touming);
                    ImageUtils.downloadImage(avatarView, member.getHeadImg(), avatarCallback);
                }
            }
        }catch (Exception e) {e.printStackTrace();}
    }

    public void showVoiceWave(){
        try {
            speakSeq++;
            final int currentSeq = speakSeq;
            if(avatarView != null) {
                avatarView.setBackgroundResource(R.drawable.mult_audio_head_voice_image);
            }
            // Example: calls at 0 s and 1 s leave speakSeq one above the first call's value. The
            // first reset, at 2 s, sees startSeq < speakSeq and does nothing, and the second
            // clears the indicator at 3 s. new Handler() binds to the calling thread's Looper, so
            // this needs a thread that has one.
            new Handler().postDelayed(new Runnable() {
                int startSeq = currentSeq;

                @Override
                public void run() {
                    if (startSeq >= speakSeq) {
                        if (avatarView != null) {
                            avatarView.setBackgroundResource(R.color.touming);
                        }
                    }
                }
            }, 2000);
        }catch (Exception e) {e.printStackTrace();}
    }

    private ImageLoadListener avatarCallback = new ImageLoadListener(){

        @Override
        public void onVoiceDownloaded(String imageUri) {}

        @Override
        public void onImageDownloaded(ImageView imageView, String imageUri) {
            // The downloaded path becomes avatarView's tag before loading, since
            // avatarBitmapCallback accepts only a URI matching that tag.
            try {
                //设置tag标记
                imageView.setTag(imageUri);
                //加载图片显示
                photoLoader.loadImage(imageView, "", imageUri, avatarBitmapCallback);
            }catch (Exception e) {e.printStackTrace();}
        }

        @Override
        public void onFileDownloaded(String imageUri) {}

        @Override
        public void onHeadPhotoDownloaded(ImageView imageView, String imageUri) {}

        @Override
        public void onVideoThumbnailDownloaded(String imageUri, ImageView imageView) {}
    };

    private ImageLoader.LoadCallback avatarBitmapCallback = new ImageLoader.LoadCallback(){

        @Override
        public void onImageLoaded(ImageView imageView, Bitmap loadedImage, Object... args) {
            if (imageView != null && loadedImage != null) {
                String uri = (String) args[0];
                // The first extra argument is taken as the loaded URI. A mismatch means the tag
                // has changed since, so the bitmap is dropped.
                if (uri != null && uri.equals((String) imageView.getTag())){
                    // The photo becomes the renderer's own background, not avatarView's image.
                    VideoRendererView.this.setBackgroundDrawable(new BitmapDrawable(loadedImage));
                }
            }
        }

    };

    public void updateLayoutParams(int width, int height, int left, int top) {
        // The existing parameters are cast to RelativeLayout.LayoutParams, so the tile belongs
        // inside a RelativeLayout. Other parameter types throw ClassCastException, which is caught
        // and printed, leaving the layout unchanged.
        try {
            //改变参数，调整SurfaceViewRenderer的显示位置
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
            // Before the view has parameters, getLayoutParams() returns null, and fresh
            // wrap-content parameters are created and then overwritten with the given size and
            // margins.
            if(params == null) {
                params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }
            params.height = height;
            params.width = width;
            params.leftMargin = left;
            params.topMargin = top;
            setLayoutParams(params);
        }catch (Exception e){e.printStackTrace();}
    }
}
