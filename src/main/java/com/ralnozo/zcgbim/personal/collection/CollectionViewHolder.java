/*
 * Fills one row of the collection list for a message. bindItem stores the message and makes a
 * download callback bound to it. It sets the name, date and head photo, hides every section, then
 * shows only the one that matches the message type. Downloads write their local paths back into
 * the message, so the next bind takes the cached branch. They touch views only while the holder
 * still shows that message, because the row may have been recycled. Image loads tag the view with
 * the key first, and imageCallback sets a bitmap only if the tag still matches.
 */
package com.ralnozo.zcgbim.personal.collection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.support.AutoLinkTextView;
import com.ralnozo.zcgbim.customserver.CustomServiceMessage;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.utils.EmojiParser;
import com.ralnozo.zcgbim.utils.FileUtils;
import com.ralnozo.zcgbim.utils.ImageLoadListener;
import com.ralnozo.zcgbim.utils.ImageUtils;
import com.ralnozo.zcgbim.voice.VoiceFileLoader;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 收藏View
 * 
 */
public class CollectionViewHolder {
    private Context context;
    /**
     * onVoiceDownloaded notifies this adapter so the row re-binds with the new voice path.
     */
    private CollectionListAdapter adapter;
    private MediaPlayer mediaPlayer;

    private ImageView headPhoto;
    private TextView nameText;
    private AutoLinkTextView contentText;
    private ImageView contentImage;
    private TextView timeText;
    private ImageView downloadTypeIcon;
    private ImageView voiceAnimView;
    private TextView voiceTimeText;
    private RelativeLayout voiceLayout;
    private RelativeLayout fileLayout;
    private TextView fileFormatText;
    private TextView fileNameText;
    private TextView fileSizeText;
    private RelativeLayout videoLayout;
    private RelativeLayout locationLayout;
    private ImageView playButton;
    private ImageView locationImage;
    private TextView locationNameText;
    private TextView locationAddressText;
    private RelativeLayout webShareLayout;
    private ImageView webShareImage;
    private TextView webShareNameText;
    /**
     * The message currently bound. Download callbacks compare their own message against it to tell
     * whether the row has been recycled.
     */
    private CustomServiceMessage item;
    private ImageLoader imageLoader;

    private Animation rotateAnim;

    // 动画资源文件
    private AnimationDrawable voiceDrawable = null;

    /**
     * The ImageLoader comes from the adapter, so all rows of one adapter share it.
     */
    public CollectionViewHolder(Context context, View convertView, CollectionListAdapter adapter) {
        this.adapter = adapter;
        this.mediaPlayer = adapter.mediaPlayer;
        this.context = context;
        this.imageLoader = adapter.imageLoader;

        bindViews(convertView);
    }

    /**
     * 初始化组件
     * 
     * @param convertView
     */
    private void bindViews(View convertView) {

        // Views are looked up once per inflated row and reused on every later bind.
        rotateAnim = AnimationUtils.loadAnimation(context, R.anim.right_rotate);
        voiceDrawable = (AnimationDrawable) context.getResources().getDrawable(R.drawable.left_voice_gif);

        this.contentText = ((AutoLinkTextView) convertView.findViewById(R.id.collection_list_content));
        this.headPhoto = ((ImageView) convertView.findViewById(R.id.collection_list_user_info_headphoto));
        this.contentImage = ((ImageView) convertView.findViewById(R.id.collection_list_image));
        this.nameText = ((TextView) convertView.findViewById(R.id.collection_list_user_info_name));
        this.timeText = ((TextView) convertView.findViewById(R.id.collection_list_time));
        this.downloadTypeIcon = ((ImageView) convertView.findViewById(R.id.collection_list_download_type));

        this.voiceLayout = ((RelativeLayout) convertView.findViewById(R.id.collection_list_voice_relativeLayout));
        this.voiceAnimView = ((ImageView) convertView.findViewById(R.id.collection_list_voice_anim));
        this.voiceTimeText = ((TextView) convertView.findViewById(R.id.collection_list_voice_time));

        this.fileLayout = ((RelativeLayout) convertView.findViewById(R.id.collection_list_file_relativeLayout));
        this.fileFormatText = ((TextView) convertView.findViewById(R.id.collection_list_file_format));
        this.fileNameText = ((TextView) convertView.findViewById(R.id.collection_list_file_name));
        this.fileSizeText = ((TextView) convertView.findViewById(R.id.collection_list_file_size));

        this.videoLayout = ((RelativeLayout) convertView.findViewById(R.id.collection_list_video_relativelayout));
        this.playButton = ((ImageView) convertView.findViewById(R.id.left_play_btn));

        this.locationLayout = ((RelativeLayout) convertView
                .findViewById(R.id.collection_list_location_relativelayout));
        this.locationImage = ((ImageView) convertView.findViewById(R.id.collection_list_location_image));
        this.locationNameText = ((TextView) convertView.findViewById(R.id.collection_list_location_name));
        this.locationAddressText = ((TextView) convertView.findViewById(R.id.collection_list_location_address));

        this.webShareLayout = ((RelativeLayout) convertView
                .findViewById(R.id.collection_list_web_share_relativeLayout));
        this.webShareImage = ((ImageView) convertView.findViewById(R.id.collection_list_web_share_image));
        this.webShareNameText = ((TextView) convertView.findViewById(R.id.collection_list_web_share_name));

    }

    // 关闭语音播放动画
    private void stopVoiceAnim() {
        try {
            if (voiceDrawable != null) {
                voiceDrawable.stop();
                // After stopping, the static left_voice3 frame replaces the animation as the
                // background.
                voiceAnimView.setBackgroundResource(R.drawable.left_voice3);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 开始语音播放动画
    private void startVoiceAnim() {
        try {
            // The drawable is attached as the background before start so its frames draw on this
            // view.
            voiceAnimView.setBackgroundDrawable(voiceDrawable);
            voiceDrawable.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 渲染Item
     * 
     * @param item
     */
    @SuppressLint("SimpleDateFormat")
    public void bindItem(CustomServiceMessage item) {
        if (item != null) {
            try {
                this.item = item;
                // A new callback captures this message, so a download that finishes after the row
                // is re-bound still writes into the message that asked for it.
                this.messageCallback = newMessageCallback(item);
                // 隐藏所有布局
                hideAllLayouts();
                // 显示名称
                nameText.setText(item.getGroupId());
                // 显示时间
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                // The timestamp is read as milliseconds since the epoch and shown as a date only;
                // for example, 86400000 shows as 1970-01-02 in a UTC time zone.
                timeText.setText(format.format(new Date(item.getTimestamp())));

                // 加载头像
                if (!TextUtils.isEmpty(item.getSenderName())
                        && ImageUtils.isCached(item.getSenderNickname(), item.getSenderName())) {
                    headPhoto.setTag(item.getSenderName());
                    imageLoader.loadImage(headPhoto, "", item.getSenderName(), imageCallback);
                } else {
                    headPhoto.setImageResource(R.drawable.touxiang);
                    ImageUtils.downloadHeadPhoto(headPhoto, item.getSenderNickname(), messageCallback);
                }

                // These are the types the search screen's tap handler acts on; any other type
                // shows only the name, date and photo.
                switch (item.getType()) {
                    case 1:
                    case 100:
                    case 101:
                    case 102:
                    case 103:
                        messageText(item);
                        break;
                    case 2:
                        imageMessage(item);
                        break;
                    case 3:
                    case 31:
                        voiceMessage(item);
                        break;
                    case 4:
                        fileMessage(item);
                        break;
                    case 5:
                        videoMessage(item);
                        break;
                    case 7:
                        locationMessage(item);
                        break;
                    case 8:
                        newsMessage(item);
                        break;
                    case 12:
                        textMessage(item);
                        break;
                    default:
                        break;
                }

                // Every bind clears any animation from the download icon and hides it.
                downloadTypeIcon.clearAnimation();
                downloadTypeIcon.setVisibility(View.GONE);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    private void resetVoice() {
        try {
            stopVoiceAnim();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void playVoice(CustomServiceMessage item) {
        try {
            // Stopping first makes start run the frames from the beginning, since
            // AnimationDrawable.start does nothing while the animation is already running.
            resetVoice();
            startVoiceAnim();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 语音
     * 
     * @param item
     */
    private void voiceMessage(CustomServiceMessage item) {
        voiceLayout.setVisibility(View.VISIBLE);
        // sortOrder is shown followed by two single quotes, e.g. 12 becomes "12''".
        voiceTimeText.setText(item.getSortOrder() + "''");
        // thumbnail is the local voice file path. Without it, a load starts unless direction is 2.
        // A failed load sets 2 and redraws, so the re-bind that follows skips loading instead of
        // retrying.
        if (TextUtils.isEmpty(item.getThumbnail())) {
            if (item.getDirection() != 2) {
                VoiceFileLoader loader = new VoiceFileLoader();
                loader.loadVoiceFile(item.getToUserId(), messageCallback);
                item.setDirection(1);
            }
        } else {
            // The search screen's tap handler sets starred on the clip chosen to play, so only
            // that row animates.
            if (item.isStarred()) {
                playVoice(item);
            } else {
                resetVoice();
            }
        }
    }

    /**
     * 文件
     * 
     * @param item
     */
    private void fileMessage(CustomServiceMessage item) {
        fileLayout.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(item.getFileExtension())) {
            fileFormatText.setText("?");
        } else {
            // An extension shows as its first letter in upper case, e.g. "pdf" becomes "P"; an
            // empty extension shows "?".
            fileFormatText.setText(item.getFileExtension().substring(0, 1).toUpperCase());
        }

        fileNameText.setText(item.getFileBaseName());
        // The size label shows the voiceLength value.
        fileSizeText.setText(item.getVoiceLength());

        // subtitle holds the local file path. While it is empty, each bind fetches from title, and
        // onFileDownloaded stores the path or sets direction 2 without redrawing.
        if (TextUtils.isEmpty(item.getSubtitle())) {
            FileUtils.downloadFile(item.getTitle(), messageCallback);
            item.setDirection(1);
        }
    }

    /**
     * 视频
     * 
     * @param item
     */
    private void videoMessage(CustomServiceMessage item) {
        videoLayout.setVisibility(View.VISIBLE);
        // quoteText holds the local thumbnail path once it exists. Otherwise the thumbnail is
        // fetched using quoteSender, and the callback stores the result in quoteText.
        if (!TextUtils.isEmpty(item.getQuoteText()) && FileUtils.exists(item.getQuoteText())) {
            playButton.setTag(item.getQuoteText());
            imageLoader.loadCachedImage(playButton, item.getQuoteText(), imageCallback);
        } else {
            FileUtils.downloadVideoThumbnail(playButton, item.getQuoteSender(), messageCallback);
        }
    }

    /**
     * 位置
     * 
     * @param item
     */
    private void locationMessage(CustomServiceMessage item) {
        locationLayout.setVisibility(View.VISIBLE);
        // voiceUrl holds the local map image path. While it is empty, the image is fetched from
        // imageUrl, and headPhotoCallback writes the result into voiceUrl.
        if (TextUtils.isEmpty(item.getVoiceUrl())) {
            ImageUtils.downloadImage(locationImage, item.getImageUrl(), headPhotoCallback(item));
        } else {
            locationImage.setTag(item.getVoiceUrl());
            imageLoader.loadImage(locationImage, "", item.getVoiceUrl(), imageCallback);
        }
        // Empty fields are hidden and their text cleared, so a recycled row does not keep the
        // previous message's address.
        if (!TextUtils.isEmpty(item.getAddress())) {
            locationNameText.setVisibility(View.VISIBLE);
            locationNameText.setText(item.getAddress());
        } else {
            locationNameText.setVisibility(View.GONE);
            locationNameText.setText("");
        }

        if (!TextUtils.isEmpty(item.getDetailAddress())) {
            locationAddressText.setVisibility(View.VISIBLE);
            locationAddressText.setText(item.getDetailAddress());
        } else {
            locationAddressText.setVisibility(View.GONE);
            locationAddressText.setText("");
        }
    }

    /**
     * 新闻
     * 
     * @param item
     */
    private void newsMessage(CustomServiceMessage item) {
        webShareLayout.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(item.getMark())) {
            // The mark value is the title shown for a shared link; the label is cleared when there
            // is none.
            webShareNameText.setText(item.getMark());
        } else {
            webShareNameText.setText("");
        }
    }

    /**
     * 文本
     * 
     * @param item
     */
    private void textMessage(CustomServiceMessage item) {
        contentText.setVisibility(View.VISIBLE);
        // fileSize is passed as the link, the same value the search screen opens as a page address
        // for this type.
        contentText.setLinkText(item.getContent(), context, item.getFileSize());
    }

    /**
     * 文本
     * 
     * @param item
     */
    private void messageText(CustomServiceMessage item) {
        contentText.setVisibility(View.VISIBLE);
        // Emoji codes in the content are turned into images by EmojiParser before display.
        contentText.setText(EmojiParser.parse(context, item.getContent(), true));
    }

    /**
     * 图片
     * 
     * @param isi
     */
    private void imageMessage(CustomServiceMessage isi) {
        contentImage.setVisibility(View.VISIBLE);
        // senderAvatar holds the local image path and filePath the source to fetch from;
        // onImageDownloaded stores the result in senderAvatar.
        if (!TextUtils.isEmpty(isi.getSenderAvatar())
                && ImageUtils.isCached(isi.getFilePath(), isi.getSenderAvatar())) {
            contentImage.setTag(isi.getSenderAvatar());
            imageLoader.loadImage(contentImage, "", isi.getSenderAvatar(), imageCallback);
        } else {
            contentImage.setImageResource(R.drawable.im_default_image);
            ImageUtils.downloadImage(contentImage, isi.getFilePath(), messageCallback);
        }

    }

    /**
     * 隐藏所有布局
     */
    private void hideAllLayouts() {
        contentText.setVisibility(View.GONE);
        contentImage.setVisibility(View.GONE);
        voiceLayout.setVisibility(View.GONE);
        fileLayout.setVisibility(View.GONE);
        videoLayout.setVisibility(View.GONE);
        locationLayout.setVisibility(View.GONE);
        webShareLayout.setVisibility(View.GONE);
    }

    /**
     * The first callback holds no message. bindItem replaces it before any method that passes it
     * on runs, so each download writes into a bound message.
     */
    public ImageLoadListener messageCallback = newMessageCallback(null);

    private ImageLoadListener newMessageCallback(final CustomServiceMessage item) {
    return new ImageLoadListener() {

        @Override
        public void onVoiceDownloaded(String path) {
            try {
                // An empty path sets direction 2 so later binds stop loading. Otherwise the path
                // goes into thumbnail with direction 3. Both branches redraw so voiceMessage runs
                // again with the new state.
                if (TextUtils.isEmpty(path)) {
                    item.setDirection(2);
                    adapter.notifyDataSetChanged();
                } else {
                    item.setThumbnail(path);
                    item.setDirection(3);
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onImageDownloaded(ImageView v, String url) {

            try {
                // The path is saved even if the row was recycled, so the next bind of this message
                // loads it from disk; the view changes only while this message is still bound.
                item.setSenderAvatar(url);
                if (item == CollectionViewHolder.this.item) {
                    v.setTag(url);
                    imageLoader.loadImage(v, "", url, imageCallback);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFileDownloaded(String localPath) {
            try {
                if (TextUtils.isEmpty(localPath)) {
                    // No redraw happens here; the stored path or flag takes effect at the next
                    // bind.
                    item.setDirection(2);
                } else {
                    item.setSubtitle(localPath);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onVideoThumbnailDownloaded(String imagePath, ImageView imageView) {
            try {
                // The thumbnail path is saved into quoteText, and the view is updated only if this
                // message is still bound.
                item.setQuoteText(imagePath);
                if (item == CollectionViewHolder.this.item) {
                    imageView.setTag(imagePath);
                    imageLoader.loadCachedImage(imageView, imagePath, imageCallback);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onHeadPhotoDownloaded(ImageView view, String path) {
            try {
                // The photo path is saved into senderName, which the head photo check reads on
                // later binds.
                item.setSenderName(path);
                if (item == CollectionViewHolder.this.item) {
                    view.setTag(path);
                    imageLoader.loadImage(view, "", path, imageCallback);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    }

    /**
     * This callback is used only for location images and writes the downloaded path into voiceUrl;
     * its other callbacks do nothing.
     */
    private ImageLoadListener headPhotoCallback(final CustomServiceMessage item) {
    return new ImageLoadListener() {

        @Override
        public void onVoiceDownloaded(String path) {

        }

        @Override
        public void onImageDownloaded(ImageView v, String url) {
            try {
                item.setVoiceUrl(url);
                if (item == CollectionViewHolder.this.item) {
                    v.setTag(url);
                    imageLoader.loadImage(v, "", url, imageCallback);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFileDownloaded(String localPath) {

        }

        @Override
        public void onVideoThumbnailDownloaded(String imagePath, ImageView imageView) {

        }

        @Override
        public void onHeadPhotoDownloaded(ImageView view, String path) {

        }
    };
    }

    /**
     * The first extra parameter is taken as the load key. The bitmap is set only when that key
     * equals the view's tag, so a late result for an earlier message does not land on a recycled
     * row; a null view or bitmap is ignored.
     */
    private ImageLoader.LoadCallback imageCallback = new ImageLoader.LoadCallback() {
        @Override
        public void onImageLoaded(ImageView view, Bitmap bitmap, Object... params) {
            if (view != null && bitmap != null) {
                try {
                    String url = (String) params[0];
                    if (url != null && url.equals((String) view.getTag())) {
                        view.setImageBitmap(bitmap);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
