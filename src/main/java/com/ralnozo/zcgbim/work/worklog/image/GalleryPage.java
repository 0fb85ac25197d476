/*
 * Builds one full-screen page of the work image gallery around a single LogFile entry. The
 * constructor inflates the page view. bindListeners sets up tap-to-close and long-press-to-save
 * and starts the image load. prefetchImage asks the shared ImageLoader to recycle the bitmap for
 * the entry's path when the page is taken down. Loading goes straight to the ImageLoader when a
 * cached local copy exists; otherwise the URL is downloaded, and loadListener stores the new path
 * on the entry before the same bitmapCallback displays it.
 */
package com.ralnozo.zcgbim.work.worklog.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.customserver.photo.LongClickDialog;
import com.ralnozo.zcgbim.selectphoto.zoom.PhotoView;
import com.ralnozo.zcgbim.utils.FileUtils;
import com.ralnozo.zcgbim.utils.ImageLoadListener;
import com.ralnozo.zcgbim.utils.ImageUtils;
import com.ralnozo.app.work.worklog.LogFile;

public class GalleryPage {
    private LogFile workLog;
    public View pageView;
    private Context context;
    private ImageLoader imageLoader;

    /**
     * Download callbacks where only onImageDownloaded acts and the other notifications are
     * ignored. It writes the local path into the LogFile so later loads and the save action see
     * it, tags the view with that path, and starts a bitmap load that bitmapCallback matches
     * against the tag.
     */
    private ImageLoadListener loadListener = new ImageLoadListener() {
        @Override
        public void onFileDownloaded(String imageUri) {
        }

        @Override
        public void onImageDownloaded(ImageView imageView, final String path) {
            try {
                workLog.setPath(path);
                imageView.setTag(path);
                imageLoader.loadImage(imageView, "", path, bitmapCallback);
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

    /**
     * Shows a loaded bitmap only if the first extra argument equals the view's current tag. Each
     * load sets the tag to the path beforehand, so a bitmap arriving for a path the view no longer
     * shows is dropped instead of being drawn over the newer image.
     */
    private ImageLoader.LoadCallback bitmapCallback = new ImageLoader.LoadCallback() {
        @Override
        public void onImageLoaded(ImageView imageView, Bitmap bitmap, Object... obj) {
            if (imageView != null && bitmap != null) {
                try {
                    String path = (String) obj[0];
                    if (null != path && path.equals(imageView.getTag())) {
                        imageView.setImageBitmap(bitmap);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private PhotoView photoView;

    public GalleryPage(Context context, LogFile workLog, ImageLoader imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
        this.workLog = workLog;

        pageView = LayoutInflater.from(context).inflate(R.layout.work_gallery_image_view, null);
        photoView = (PhotoView) pageView.findViewById(R.id.gallery_photoview);
    }

    /**
     * Frees the loader's bitmap for this entry's path; the pager adapter calls it from destroyItem
     * when the page leaves the pager. With no path there is nothing to recycle.
     */
    public void prefetchImage() {
        try {
            if (!TextUtils.isEmpty(workLog.getPath())) {
                String path = workLog.getPath();
                imageLoader.recycleBitmap(path);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run after the constructor, which sets photoView. The adapter calls it each time the
     * page is instantiated, so the image load starts again whenever the page comes back into the
     * pager.
     */
    public void bindListeners() {
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap anywhere on the photo closes the gallery; the cast assumes the page was
                // built with a BaseActivity context.
                try {
                    ((BaseActivity) context).finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        loadImage();

        photoView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                try {
                    // The save dialog is only offered once a local path exists, because saving
                    // copies that file.
                    if (!TextUtils.isEmpty(workLog.getPath())) {
                        new LongClickDialog(context, new LongClickDialog.SaveCallback() {
                            @Override
                            public void onSave() {
                                try {
                                    // The copy is named from the current time in milliseconds plus
                                    // the .jpg extension.
                                    String fileName = System.currentTimeMillis() + ".jpg";
                                    String path = FileUtils.saveFile(workLog.getPath(), fileName);
                                    if (!TextUtils.isEmpty(path)) {
                                        Toast.makeText(context, "文件已保存至" + path, Toast.LENGTH_LONG).show();
                                        // Registers the copy with the media scanner so it shows up
                                        // in gallery apps.
                                        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
                                    } else {
                                        Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return false;
            }
        });
    }

    /**
     * Uses the local file only when a path is set and ImageUtils confirms it is cached for this
     * URL. Otherwise the view is blanked to black and the URL is downloaded, with loadListener
     * picking up the result.
     */
    private void loadImage() {
        if (!TextUtils.isEmpty(workLog.getPath()) && ImageUtils.isCached(workLog.getUrl(), workLog.getPath())) {
            photoView.setTag(workLog.getPath());
            imageLoader.loadImage(photoView, "", workLog.getPath(), bitmapCallback);
        } else {
            photoView.setImageResource(R.color.black);
            ImageUtils.downloadImage(photoView, workLog.getUrl(), loadListener);
        }
    }
}
