/*
 * Inline thumbnail for one image entry that opens WorkImageGalleryActivity at its own index when
 * tapped. Its width is 80% of the screen and its height follows the picture's aspect ratio. The
 * constructor shows a transparent placeholder and calls loadImage, which either loads the cached
 * local file through the ImageLoader or downloads the URL. loadListener then records the new path
 * on the entry and hands it to the same bitmapCallback, which resizes the view and draws the
 * bitmap.
 */
package com.ralnozo.zcgbim.work.worklog.image;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.support.IMApplication;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.utils.ImageLoadListener;
import com.ralnozo.zcgbim.utils.ImageUtils;
import com.ralnozo.app.work.worklog.LogFile;

public class WorkImageView extends ImageView {

    private ImageLoader imageLoader;
    private LogFile workLog;
    /**
     * The downloaded path is adopted only when ImageUtils reports it cached for this entry's URL,
     * so an unconfirmed download leaves the placeholder in place.
     */
    private ImageLoadListener loadListener = new ImageLoadListener() {
        @Override
        public void onFileDownloaded(String imageUri) {
        }

        @Override
        public void onImageDownloaded(ImageView imageView, final String path) {
            try {
                if (ImageUtils.isCached(workLog.getUrl(), path)) {
                    workLog.setPath(path);
                    imageView.setTag(path);
                    imageLoader.loadImage(imageView, "", path, bitmapCallback);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onHeadPhotoDownloaded(ImageView imageView, final String path) {

        }

        @Override
        public void onVoiceDownloaded(String imageUri) {

        }

        @Override
        public void onVideoThumbnailDownloaded(String imageUri, ImageView view) {

        }
    };

    private ImageLoader.LoadCallback bitmapCallback = new ImageLoader.LoadCallback() {
        @Override
        public void onImageLoaded(ImageView imageView, Bitmap bitmap, Object... obj) {
            if (imageView != null && bitmap != null) {
                try {
                    String path = (String) obj[0];
                    if (null != path && path.equals(imageView.getTag())) {
                        // Width is 80% of the screen and height keeps the bitmap's ratio: with a
                        // 1080 px screen and a 400x300 bitmap, width is 864, 864/400 = 2.16, and
                        // 2.16 times 300 gives a height of 648.
                        int width = (int) (0.8f * IMApplication.getInstance().screenWidth);
                        int imageHeight = (int) (width / (float) bitmap.getWidth() * bitmap.getHeight());
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, imageHeight);

                        // The params are LinearLayout ones, so the view is expected to sit in a
                        // LinearLayout parent.
                        WorkImageView.this.setLayoutParams(params);
                        imageView.setImageBitmap(bitmap);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * position is this entry's index in the list handed to the gallery, and it is used as the page
     * to open.
     */
    public WorkImageView(final Context context, LogFile workLog, ImageLoader imageLoader, final int position) {
        super(context);
        this.workLog = workLog;
        this.imageLoader = imageLoader;
        int width = (int) (0.8f * IMApplication.getInstance().screenWidth);

        this.setScaleType(ImageView.ScaleType.FIT_XY);
        this.setImageResource(R.color.touming);
        this.setPadding(0, 10, 0, 10);

        // With a null entry the view stays a placeholder that does nothing when tapped.
        if (workLog != null) {
            loadImage();
            this.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The gallery reads its entries from WorkImageGalleryActivity.workItems, so
                    // that list must already hold this entry at position when the tap happens.
                    Intent intent = new Intent(context, WorkImageGalleryActivity.class);
                    intent.putExtra("position", position);
                    context.startActivity(intent);
                }
            });
        }
    }

    private void loadImage() {
        try {
            // Downloads when there is no path or the path is not a cached copy of the URL; an
            // empty URL leaves only the transparent placeholder.
            if (TextUtils.isEmpty(workLog.getPath()) || !ImageUtils.isCached(workLog.getUrl(), workLog.getPath())) {
                this.setImageResource(R.color.touming);
                if (!TextUtils.isEmpty(workLog.getUrl())) {
                    ImageUtils.downloadImage(this, workLog.getUrl(), loadListener);
                }
            } else {
                this.setTag(workLog.getPath());
                imageLoader.loadImage(this, "", workLog.getPath(), bitmapCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
