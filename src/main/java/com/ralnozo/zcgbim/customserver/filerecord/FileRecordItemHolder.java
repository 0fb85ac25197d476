/*
 * Draws one cell of the file record grid and loads its picture asynchronously. bind hides the
 * image, type icon and name, then shows only what the message type needs. Images and video
 * thumbnails load from a cached or local path when there is one, or are downloaded through
 * loadCallback; files and links get a name on a colored background. Each load first tags the
 * ImageView with its key, and imageCallback sets a bitmap only while that key still matches the
 * tag. This way a recycled cell that now shows another message does not get a late image. Both
 * callbacks act on the field message, which is the one last bound to this holder.
 */
package com.ralnozo.zcgbim.customserver.filerecord;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.customserver.CustomServiceMessage;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.utils.FileUtils;
import com.ralnozo.zcgbim.utils.ImageLoadListener;
import com.ralnozo.zcgbim.utils.ImageUtils;

/**
 * @Description: 文件，链接，缩略图
 */

public class FileRecordItemHolder
{
    private Context            context;
    private TextView           nameText;
    private ImageView          typeIcon;
    private ImageView          imageView;
    private ImageLoader        photoLoader;
    /**
     * Holds the message last bound to this holder; loadCallback writes download results into it.
     */
    private CustomServiceMessage message;
    private Drawable             defaultBackground;

    public FileRecordItemHolder(Context context,View rootView,ImageLoader photoLoader)
    {
        this.context = context;
        this.defaultBackground = rootView.getBackground();
        this.photoLoader = photoLoader;
        bindViews(rootView);
    }

    private void bindViews(View rootView)
    {
        imageView = (ImageView)rootView.findViewById(R.id.image_view);
        typeIcon = (ImageView)rootView.findViewById(R.id.image_type);
        nameText = (TextView)rootView.findViewById(R.id.file_record_item_text);
    }

    /**
     * A null message is skipped, so the cell keeps whatever it showed before.
     */
    public void bind(CustomServiceMessage message,View rootView)
    {
        try
        {
            if (message != null)
            {
                this.message = message;
                // Everything is hidden first because a recycled cell still has the previous
                // message's visibility.
                imageView.setVisibility(View.GONE);
                typeIcon.setVisibility(View.GONE);
                nameText.setVisibility(View.GONE);
                rootView.setBackgroundDrawable(defaultBackground);
                switch (message.getType())
                {
                    case 2://缩略图
                        imageView.setVisibility(View.VISIBLE);
                        // Tries three sources in order: the local path checked against
                        // getImageUrl, then getSenderAvatar checked against getFilePath, and
                        // finally a placeholder while getFilePath is downloaded.
                        if (!TextUtils.isEmpty(message.getLocalPath()) &&
                                ImageUtils.isCached(message.getImageUrl(), message.getLocalPath()))
                        {
                            // The tag must be set before the load starts so imageCallback can
                            // match the returned bitmap to this cell.
                            imageView.setTag(message.getLocalPath());
                            photoLoader.loadImage(imageView, "", message.getLocalPath(), imageCallback);
                        }
                        else if (!TextUtils.isEmpty(message.getSenderAvatar()) &&
                                ImageUtils.isCached(message.getFilePath(), message.getSenderAvatar()))
                        {
                            imageView.setTag(message.getSenderAvatar());
                            photoLoader.loadImage(imageView, "", message.getSenderAvatar(), imageCallback);
                        }
                        else
                        {
                            imageView.setTag(null);
                            imageView.setImageResource(R.drawable.im_default_image);
                            ImageUtils.downloadImage(imageView, message.getFilePath(), loadCallbackFor(message));
                        }
                        break;
                    case 4://文件
                        // Files and links show no image, only the type icon and a name on a solid
                        // background color.
                        rootView.setBackgroundColor(context.getResources().getColor(R.color.gray));
                        nameText.setVisibility(View.VISIBLE);
                        typeIcon.setVisibility(View.VISIBLE);
                        typeIcon.setBackgroundResource(R.drawable.file_record_file_type);
                        nameText.setText(message.getFileBaseName());
                        break;
                    case 8://链接
                        rootView.setBackgroundColor(context.getResources().getColor(R.color.blue));
                        nameText.setVisibility(View.VISIBLE);
                        typeIcon.setVisibility(View.VISIBLE);
                        typeIcon.setBackgroundResource(R.drawable.file_record_web_type);
                        nameText.setText(message.getMark());
                        break;
                    case 5: //视频
                        imageView.setVisibility(View.VISIBLE);
                        typeIcon.setVisibility(View.VISIBLE);
                        typeIcon.setBackgroundResource(R.drawable.file_record_video_type);
                        // If the path from getQuoteText exists on disk, it is loaded through the
                        // cache. Otherwise a thumbnail is fetched using getQuoteSender, and the
                        // result arrives in onVideoThumbnailDownloaded.
                        if (!TextUtils.isEmpty(message.getQuoteText())
                                && FileUtils.exists(message.getQuoteText()))
                        {
                            imageView.setTag(message.getQuoteText());
                            photoLoader.loadCachedImage(imageView, message.getQuoteText(), imageCallback);
                        }
                        else
                        {
                            imageView.setTag(null);
                            imageView.setImageResource(R.drawable.im_default_image);
                            FileUtils.downloadVideoThumbnail(imageView, message.getQuoteSender(),loadCallbackFor(message));
                        }
                        break;
                }
            }
        }
        catch (Throwable e)
        {
            // Throwable is caught here, so errors thrown while binding, not only exceptions, are
            // printed and the cell is left as far as it got.
            e.printStackTrace();
        }
    }

    /**
     * onFileDownloaded marks the message 2 when the key is empty and otherwise records the path.
     * It does not redraw the cell.
     */
    public ImageLoadListener loadCallback = new ImageLoadListener()
    {
        @Override
        public void onFileDownloaded(String key)
        {
            //下载回调
            try
            {
                if (TextUtils.isEmpty(key))
                {
                    message.setDirection(2);
                }
                else
                {
                    message.setSubtitle(key);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onVoiceDownloaded(String progress)
        {
        }

        @Override
        public void onImageDownloaded(ImageView imgView,String key)
        {
            //加载回调
            try
            {
                // Saves the downloaded path on the message, then retags the view with it and loads
                // it, so imageCallback checks the bitmap against this new key.
                message.setSenderAvatar(key);
                imgView.setTag(key);
                photoLoader.loadImage(imgView, "", key, imageCallback);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onVideoThumbnailDownloaded(String key,ImageView imgView)
        {
            try
            {
                // Same as the image case, except the thumbnail path is stored separately and
                // loaded with loadCachedImage.
                message.setQuoteText(key);
                imgView.setTag(key);
                photoLoader.loadCachedImage(imgView, key, imageCallback);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onHeadPhotoDownloaded(ImageView imageView,String localPath){}
    };

    private ImageLoadListener loadCallbackFor(final CustomServiceMessage target)
    {
        return new ImageLoadListener()
        {
            @Override
            public void onFileDownloaded(String key)
            {
                loadCallback.onFileDownloaded(key);
            }

            @Override
            public void onVoiceDownloaded(String progress)
            {
                loadCallback.onVoiceDownloaded(progress);
            }

            @Override
            public void onImageDownloaded(ImageView imgView,String key)
            {
                if (target == message)
                {
                    loadCallback.onImageDownloaded(imgView, key);
                }
            }

            @Override
            public void onVideoThumbnailDownloaded(String key,ImageView imgView)
            {
                if (target == message)
                {
                    loadCallback.onVideoThumbnailDownloaded(key, imgView);
                }
            }

            @Override
            public void onHeadPhotoDownloaded(ImageView imgView,String localPath)
            {
                loadCallback.onHeadPhotoDownloaded(imgView, localPath);
            }
        };
    }

    /**
     * Compares the first extra parameter, the key the load reports, with the view's current tag.
     * For example, if a cell tagged "/a.jpg" is rebound to "/b.jpg", a late bitmap for "/a.jpg" is
     * dropped.
     */
    private ImageLoader.LoadCallback imageCallback = new ImageLoader.LoadCallback()
    {
        @Override
        public void onImageLoaded(ImageView view, Bitmap bitmap, Object... params)
        {
            if (view != null && bitmap != null)
            {
                try
                {
                    String oldKey = (String)params[0];
                    String key = (String)view.getTag();
                    if (oldKey != null && oldKey.equals(key))
                    {
                        view.setImageBitmap(bitmap);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    };
}
