/*
 * Binds one CustomServiceMessage to a recycled list row. bind hides every content section, fills
 * the name, date and avatar, then shows only the section picked by the message type, and sets a
 * status icon for file and voice rows. Missing media is fetched through ImageUtils, FileUtils or
 * VoiceFileLoader with a listener tied to that message. The listener writes the new path back into
 * the message, but it draws only while the holder still shows that message. Images go through the
 * adapter's ImageLoader, and each view's tag holds the path it expects, so late bitmaps for a
 * reused view are dropped.
 */
package com.ralnozo.zcgbim.personal.clouddisk;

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

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p>
 * 云盘Item绑定器
 * </p>
 */
public class CloudDiskItemHolder {

    // 上下文对象
    private Context context;

    // 列表适配器
    private CloudDiskAdapter adapter;

    /**
     * The message currently shown; download listeners compare against it to tell whether the row
     * was rebound while they waited.
     */
    private CustomServiceMessage item;// 当前对应的collection项目
    private ImageLoader imageLoader;// 图片加载器
    private MediaPlayer mediaPlayer;// 音频播放器

    /**
     * Spinning animation attached to the status icon while the message's direction is 1.
     */
    private Animation rotateAnimation;// 转动动画

    // ===============本地所有的需要展示的消息内容=========================
    private AutoLinkTextView contentText;// 內容
    private ImageView headPhoto;// 头像
    private ImageView pictureView;// 图片
    private TextView nameText;// 姓名
    private TextView timeText;// 时间
    /**
     * Status icon shown only for file and voice rows, chosen by the message's direction value.
     */
    private ImageView downloadTypeIcon;// 发送状态图标
    private RelativeLayout voiceLayout;// 语音布局
    private TextView voiceTimeText;// 语音文本
    private ImageView voiceAnimView;// 语音动画
    /**
     * Frame animation loaded once per holder in bindViews and set as the voice icon's background
     * only while the message is starred.
     */
    private AnimationDrawable voiceDrawable = null;// 左 语音播放浏览

    private RelativeLayout fileLayout;// 文件布局
    private TextView fileFormatText;// 文件类型
    private TextView fileNameText;// 文件名称
    private TextView fileSizeText;// 文件大小

    private RelativeLayout videoLayout;// 视频布局
    /**
     * Besides the play symbol, this view receives the video thumbnail bitmap.
     */
    private ImageView playButton;// 左 播放按钮

    private RelativeLayout locationLayout;// 位置布局
    private ImageView locationImage;// 左 位置截图
    private TextView locationNameText;// 地址
    private TextView locationAddressText;// 详细地址

    private RelativeLayout webShareLayout;// 网页链接布局
    private ImageView webShareImage;// 网页截图
    private TextView webShareNameText;// 网页标题


    /**
     * 方法描述: 创建一个列表item绑定器
     *
     * @param context 上下文对象。
     * @param view    This view must already be initialized.
     */
    public CloudDiskItemHolder(Context context, View view, CloudDiskAdapter adapter) {
        this.adapter = adapter;
        // The player and loader come from the adapter, so all rows of one adapter share them.
        this.mediaPlayer = adapter.mediaPlayer;
        this.context = context;
        this.imageLoader = adapter.imageLoader;

        // Every findViewById lookup happens once here; bind then only updates these cached views.
        bindViews(view);
    }

    /**
     * 方法描述: 绑定视图
     *
     * @param view This view must already be initialized.
     */
    private void bindViews(View view) {
        // 转动动画
        rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.right_rotate);

        // 语音播放动画
        voiceDrawable = (AnimationDrawable) context.getResources().getDrawable(R.drawable.left_voice_gif);

        // 文本
        contentText = (AutoLinkTextView) view.findViewById(R.id.collection_list_content);

        // 头像
        headPhoto = (ImageView) view.findViewById(R.id.collection_list_user_info_headphoto);

        // 图片
        pictureView = (ImageView) view.findViewById(R.id.collection_list_image);

        // 用户昵称
        nameText = (TextView) view.findViewById(R.id.collection_list_user_info_name);

        // 时间
        timeText = (TextView) view.findViewById(R.id.collection_list_time);

        // 发送状态
        downloadTypeIcon = (ImageView) view.findViewById(R.id.collection_list_download_type);

        // 文本语音布局
        voiceLayout = (RelativeLayout) view.findViewById(R.id.collection_list_voice_relativeLayout);
        voiceAnimView = (ImageView) view.findViewById(R.id.collection_list_voice_anim);
        voiceTimeText = (TextView) view.findViewById(R.id.collection_list_voice_time);

        // 文件布局
        fileLayout = (RelativeLayout) view.findViewById(R.id.collection_list_file_relativeLayout);
        fileFormatText = (TextView) view.findViewById(R.id.collection_list_file_format);
        fileNameText = (TextView) view.findViewById(R.id.collection_list_file_name);
        fileSizeText = (TextView) view.findViewById(R.id.collection_list_file_size);

        // 视屏布局
        videoLayout = (RelativeLayout) view.findViewById(R.id.collection_list_video_relativelayout);
        playButton = (ImageView) view.findViewById(R.id.left_play_btn);

        // 位置布局
        locationLayout = (RelativeLayout) view.findViewById(R.id.collection_list_location_relativelayout);
        locationImage = (ImageView) view.findViewById(R.id.collection_list_location_image);
        locationNameText = (TextView) view.findViewById(R.id.collection_list_location_name);
        locationAddressText = (TextView) view.findViewById(R.id.collection_list_location_address);

        // 网页布局
        webShareLayout = (RelativeLayout) view.findViewById(R.id.collection_list_web_share_relativeLayout);
        webShareImage = (ImageView) view.findViewById(R.id.collection_list_web_share_image);
        webShareNameText = (TextView) view.findViewById(R.id.collection_list_web_share_name);
    }

    /**
     * 方法描述: 关闭音频动画
     */
    private void stopVoiceAnimation() {
        try {
            // After stopping, the icon falls back to the still left_voice3 frame, so a rebound row
            // does not keep a running background.
            if (voiceDrawable != null) {
                voiceDrawable.stop();
                voiceAnimView.setBackgroundResource(R.drawable.left_voice3);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 方法描述: 开启播放语音的动画
     */
    private void startVoiceAnimation() {
        try {
            voiceAnimView.setBackgroundDrawable(voiceDrawable);
            voiceDrawable.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 方法描述: 绑定数据。先填入基本数据。
     */
    @SuppressLint("SimpleDateFormat")
    public void bind(CustomServiceMessage message) {
        // A null message leaves the row as it was, including whatever the previous binding showed.
        if (message != null) {
            try {
                // Recorded before any listener is created below, so those listeners can later
                // check whether the row still shows this message.
                this.item = message;

                // 隐藏所有布局
                hideAllLayouts();

                // 对姓名赋值
                nameText.setText(message.getGroupId());

                // 对时间赋值
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                // The timestamp is read as milliseconds since the epoch and shown as
                // year-month-day in the device's default time zone.
                timeText.setText(sdf.format(new Date(message.getTimestamp())));

                // 绑定头像
                if (!TextUtils.isEmpty(message.getSenderName()) && ImageUtils.isCached(message.getSenderNickname(), message.getSenderName())) {
                    // The avatar loads from the path kept in senderName only when that value is
                    // set and ImageUtils.isCached accepts it. The tag marks the path this view
                    // expects, and imageLoadCallback ignores a bitmap for any other path, which
                    // matters once the row is reused.
                    headPhoto.setTag(message.getSenderName());
                    imageLoader.loadImage(headPhoto, "", message.getSenderName(), imageLoadCallback);
                } else {
                    // Otherwise a placeholder shows at once and the avatar is fetched by nickname.
                    // onHeadPhotoDownloaded stores the result in senderName, so a later bind can
                    // take the cached branch.
                    headPhoto.setImageResource(R.drawable.touxiang);
                    ImageUtils.downloadHeadPhoto(headPhoto, message.getSenderNickname(), voiceCallback(message));
                }

                // 不同类型消息展示不同布局
                switch (message.getType()) {
                    // Types 1 and 100 to 103 all render as plain text with emoji parsing; a type
                    // not listed in this switch leaves every content section hidden.
                    case 1:
                    case 100:
                    case 101:
                    case 102:
                    case 103: {
                        // 显示文字
                        contentText.setVisibility(View.VISIBLE);
                        contentText.setText(EmojiParser.parse(context, message.getContent(), true));
                        break;
                    }
                    case 2: {
                        pictureView.setVisibility(View.VISIBLE);

                        // 消息中获取到的地址，可能为空
                        if (!TextUtils.isEmpty(message.getSenderAvatar()) && FileUtils.exists(message.getSenderAvatar())) {
                            // The image path kept in senderAvatar is used only while that file
                            // exists locally. Otherwise the placeholder shows and the image is
                            // fetched from getFilePath, and onImageDownloaded saves the new path
                            // into senderAvatar.
                            pictureView.setTag(message.getSenderAvatar());
                            imageLoader.loadImage(pictureView, "", message.getSenderAvatar(), imageLoadCallback);
                        } else {
                            // 图片显示默认占位
                            pictureView.setImageResource(R.drawable.im_default_image);
                            // 按需下载图片
                            ImageUtils.downloadImage(pictureView, message.getFilePath(), voiceCallback(message));
                        }
                        break;
                    }
                    case 3:
                    case 31: {
                        // 显示语音时间和阅读状态
                        voiceLayout.setVisibility(View.VISIBLE);
                        // getSortOrder supplies the voice length with two apostrophes appended, so
                        // 5 displays as 5''.
                        voiceTimeText.setText(message.getSortOrder() + "''");

                        // 如果语音文件还没下载则立即下载
                        if (TextUtils.isEmpty(message.getThumbnail()) && message.getDirection() != 2) {
                            // 下载语音文件
                            new com.ralnozo.zcgbim.voice.VoiceFileLoader().loadVoiceFile(message.getToUserId(), voiceCallback(message));
                            // The fetch starts while thumbnail holds no voice path and the
                            // direction is not 2, so a fetch marked failed is not started again on
                            // rebind. Direction 1 makes the status icon spin until
                            // onVoiceDownloaded sets 3 or 2.
                            message.setDirection(1);
                        } else {
                            // Once a voice path exists, the starred flag, toggled by a tap on the
                            // search screen, decides whether the animation runs.
                            if (message.isStarred()) {
                                startVoice(message);
                            } else {
                                // An unstarred row stops and shows the still frame, which also
                                // clears an animation left by the previous message of a recycled
                                // row.
                                stopVoice();
                            }
                        }
                        break;
                    }
                    case 4: {
                        // 显示文件信息
                        fileLayout.setVisibility(View.VISIBLE);
                        // Only the first character of the extension is shown, upper-cased, so pdf
                        // becomes P; an empty or null extension shows a question mark.
                        if (TextUtils.isEmpty(message.getFileExtension())) {
                            fileFormatText.setText("?");
                        } else {
                            fileFormatText.setText(message.getFileExtension().substring(0, 1).toUpperCase());
                        }

                        fileNameText.setText(message.getFileBaseName());
                        fileSizeText.setText(message.getVoiceLength());
                        break;
                    }
                    case 5: {
                        // 显示视频布局
                        videoLayout.setVisibility(View.VISIBLE);

                        // 先查看视频缩略图是否在本地有缓存
                        if (!TextUtils.isEmpty(message.getQuoteText()) && FileUtils.exists(message.getQuoteText())) {
                            // A thumbnail path in quoteText is used only if that file exists.
                            // Otherwise the thumbnail is fetched from getQuoteSender, and
                            // onVideoThumbnailDownloaded saves it into quoteText before loading
                            // it.
                            playButton.setTag(message.getQuoteText());
                            imageLoader.loadCachedImage(playButton, message.getQuoteText(), imageLoadCallback);
                        } else {
                            // 若无缓存则加载原图
                            FileUtils.downloadVideoThumbnail(playButton, message.getQuoteSender(), voiceCallback(message));
                        }
                        break;
                    }
                    case 7: {
                        // 显示位置布局
                        locationLayout.setVisibility(View.VISIBLE);

                        // 加载位置截图
                        if (TextUtils.isEmpty(message.getVoiceUrl())) {
                            // Without a saved screenshot path in voiceUrl, the image is fetched
                            // from getImageUrl, and imageCallback stores the result in voiceUrl so
                            // later binds load it directly.
                            ImageUtils.downloadImage(locationImage, message.getImageUrl(), imageCallback(message));
                        } else {
                            locationImage.setTag(message.getVoiceUrl());
                            imageLoader.loadImage(locationImage, "", message.getVoiceUrl(), imageLoadCallback);
                        }

                        // 显示地址
                        if (!TextUtils.isEmpty(message.getAddress())) {
                            // Each branch sets visibility and text together, because the recycled
                            // row may still show the previous message's address.
                            locationNameText.setVisibility(View.VISIBLE);
                            locationNameText.setText(message.getAddress());
                        } else {
                            locationNameText.setVisibility(View.GONE);
                            locationNameText.setText("");
                        }

                        // 显示详细地址
                        if (!TextUtils.isEmpty(message.getDetailAddress())) {
                            locationAddressText.setVisibility(View.VISIBLE);
                            locationAddressText.setText(message.getDetailAddress());
                        } else {
                            locationAddressText.setVisibility(View.GONE);
                            locationAddressText.setText("");
                        }
                        break;
                    }
                    case 8: {
                        // 显示网页链接布局
                        webShareLayout.setVisibility(View.VISIBLE);
                        // 显示网页标题
                        if (!TextUtils.isEmpty(message.getMark())) {
                            // When mark is empty the title is set to an empty string rather than
                            // left alone, so a recycled row never keeps an old title.
                            webShareNameText.setText(message.getMark());
                        } else {
                            webShareNameText.setText("");
                        }
                        break;
                    }
                    case 12: {
                        // 显示文字
                        contentText.setVisibility(View.VISIBLE);

                        String content = message.getContent();
                        // Type 12 also uses the text section, but its content and the getFileSize
                        // value go to setLinkText instead of EmojiParser; the search screen opens
                        // that same getFileSize value on tap.
                        contentText.setLinkText(content, context, message.getFileSize());
                        break;
                    }
                }

                // 判断发送状态
                downloadTypeIcon.clearAnimation();
                // The icon is cleared and hidden first because the holder is recycled; only types
                // 4, 3 and 31 can show it again.
                downloadTypeIcon.setVisibility(View.GONE);
                if (message.getType() == 4 || message.getType() == 3 || message.getType() == 31) {
                    switch (message.getDirection()) {
                        // Direction 2 shows the failure icon and 1 shows the sending icon with the
                        // spin. Any other value, such as the 3 set after a finished download,
                        // keeps it hidden.
                        case 2: {
                            downloadTypeIcon.setVisibility(View.VISIBLE);
                            downloadTypeIcon.setImageResource(R.drawable.custom_service_item_right_sendfail);
                            break;
                        }
                        case 1: {// 等待发送中或者发送中
                            downloadTypeIcon.setVisibility(View.VISIBLE);
                            downloadTypeIcon.setImageResource(R.drawable.custom_service_item_right_sending);
                            downloadTypeIcon.setAnimation(rotateAnimation);
                            break;
                        }
                        default: {
                            downloadTypeIcon.setVisibility(View.GONE);
                            break;
                        }
                    }
                }
            } catch (Throwable e) {
                // Any Throwable, errors included, is logged, and the row stays partly bound rather
                // than stopping the list from drawing.
                e.printStackTrace();
            }
        }
    }

    /**
     * 停止语音播放
     */
    private void stopVoice() {
        try {
            stopVoiceAnimation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 方法描述: 播放语音
     *
     * @param message the CustomServiceMessage
     */
    private void startVoice(final CustomServiceMessage message) {
        try {
            // Stopping first lets start take effect, because AnimationDrawable.start does nothing
            // while already running; a rebound starred row therefore restarts from the first
            // frame.
            stopVoice();
            startVoiceAnimation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 隐藏所有内容布局
     */
    private void hideAllLayouts() {
        // 文本
        contentText.setVisibility(View.GONE);

        // 图片
        pictureView.setVisibility(View.GONE);

        // 语音
        voiceLayout.setVisibility(View.GONE);

        // 文件
        fileLayout.setVisibility(View.GONE);

        // 视频
        videoLayout.setVisibility(View.GONE);

        // 位置
        locationLayout.setVisibility(View.GONE);

        // 网页
        webShareLayout.setVisibility(View.GONE);
    }

    /**
     * 加载原图后的监听事件
     */
    private ImageLoadListener imageCallback(final CustomServiceMessage item) {
        // Listener for location screenshots; only onImageDownloaded acts, and the other events are
        // ignored.
        return new ImageLoadListener() {
        @Override
        public void onImageDownloaded(ImageView view, String filePath) {
            try {
                // 保存位置截图
                item.setVoiceUrl(filePath);
                // The path is saved on the message even if the row now shows another message, so
                // the next bind of that message finds it; the view is updated only while the
                // holder still shows it.
                if (item == CloudDiskItemHolder.this.item) {
                    view.setTag(filePath);

                    // 显示图片
                    imageLoader.loadImage(view, "", filePath, imageLoadCallback);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onHeadPhotoDownloaded(ImageView view, String url) {
        }

        @Override
        public void onFileDownloaded(String path) {
        }

        @Override
        public void onVoiceDownloaded(String path) {
        }

        @Override
        public void onVideoThumbnailDownloaded(String path, ImageView message) {
        }
    };
    }

    /**
     * 图片加载完毕后的监听事件
     */
    private ImageLoader.LoadCallback imageLoadCallback = new ImageLoader.LoadCallback() {

        @Override
        public void onImageLoaded(ImageView imageView, Bitmap bitmap,
                                  Object... params) {
            try {
                // A null view or bitmap is ignored, and the bitmap is applied only when the first
                // parameter equals the path set as the view's tag before loading. If the row was
                // rebound in between, the tag has changed and the bitmap is discarded.
                if (imageView == null || bitmap == null) {
                    return;
                }

                String filePath = (String) params[0];
                if (filePath != null && filePath.equals((String) imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 加载原图后的监听事件
     */
    private ImageLoadListener voiceCallback(final CustomServiceMessage item) {
        // Listener shared by the avatar, picture, voice and video fetches in bind; each callback
        // writes the fetched path into the captured message.
        return new ImageLoadListener() {
        @Override
        public void onImageDownloaded(ImageView view, String filePath) {
            try {
                // 保存图片路径
                item.setSenderAvatar(filePath);
                // Same rule as the location listener: always store the path, and draw only while
                // this message is still bound.
                if (item == CloudDiskItemHolder.this.item) {
                    view.setTag(filePath);

                    // 显示图片
                    imageLoader.loadImage(view, "", filePath, imageLoadCallback);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onHeadPhotoDownloaded(ImageView view, String url) {
            try {
                // 设置头像
                item.setSenderName(url);
                // The avatar path is stored in senderName, the same field that bind passes to
                // ImageUtils.isCached.
                if (item == CloudDiskItemHolder.this.item) {
                    view.setTag(url);

                    // 显示图片
                    imageLoader.loadImage(view, "", url, imageLoadCallback);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFileDownloaded(String path) {
            try {
                // An empty path marks the message failed with direction 2; otherwise the path goes
                // into subtitle, where the search screen looks for an openable file. No redraw is
                // requested here.
                if (TextUtils.isEmpty(path)) {
                    item.setDirection(2);
                } else {
                    item.setSubtitle(path);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onVoiceDownloaded(String path) {
            try {
                // Unlike the image callbacks, this one does not check the bound message: it
                // updates the message and redraws the whole list, so whichever row shows it
                // rebinds. Success stores the path in thumbnail and sets 3, which hides the icon
                // and lets the starred flag apply; failure sets 2, which shows the failure icon
                // and stops later fetches.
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
        public void onVideoThumbnailDownloaded(String path, ImageView message) {
            try {
                // 保存视频缩略图路径
                item.setQuoteText(path);
                // Video thumbnails go through loadCachedImage, as in bind's cached branch, rather
                // than loadImage.
                if (item == CloudDiskItemHolder.this.item) {
                    message.setTag(path);

                    // 显示图片
                    imageLoader.loadCachedImage(message, path, imageLoadCallback);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    }
}
