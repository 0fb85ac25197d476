/*
 * Plays the video whose path or URL arrives in the "videoUrl" intent extra, and lets a long press
 * save a copy. The URL is kept in a field so that the save callback can reuse it. The player is
 * released on the back key and again in onDestroy.
 */
package com.ralnozo.zcgbim.video;

import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.utils.FileUtils;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.customserver.photo.LongClickDialog;

/**
 * 视频播放界面
 */
public class VideoPlayActivity extends BaseActivity {
    private VideoSuperPlayer vedioPlayer;
    private String videoUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_play_activity);

        try {
            vedioPlayer = (VideoSuperPlayer) findViewById(R.id.video_play);
            // Both callbacks are left empty, but one must be set because the player calls it
            // without a null check.
            vedioPlayer.setVideoPlayCallback(new VideoSuperPlayer.VideoPlayCallback() {  //设置回调监听
                @Override
                public void onPlayCompleted() {
                    // 播放完成回调
                }

                @Override
                public void onPlayError() {
                    // 播放错误回调
                }
            });
            findViewById(R.id.video_play_longclick_view).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        LongClickDialog action = new LongClickDialog(VideoPlayActivity.this, new LongClickDialog.SaveCallback() {
                            @Override
                            public void onSave() {
                                try {
                                    // The copy is named after the current milliseconds; a null or
                                    // empty returned path counts as failure.
                                    String preFixFileName = System.currentTimeMillis() + ".mp4";
                                    String fileSavePath = FileUtils.saveFile(videoUrl, preFixFileName);
                                    if (!TextUtils.isEmpty(fileSavePath)) {
                                        Toast.makeText(VideoPlayActivity.this, "文件已保存至" + fileSavePath, Toast.LENGTH_LONG).show();
                                        // Scanning the saved file makes it visible to the media
                                        // store.
                                        MediaScannerConnection.scanFile(VideoPlayActivity.this, new String[] { fileSavePath },
                                                null, null);
                                    } else {
                                        Toast.makeText(VideoPlayActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(VideoPlayActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        action.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });
            String url = getIntent().getStringExtra("videoUrl");
            videoUrl = url;
            // Starts at position 0; autoplay off still prepares, so playback begins once the
            // player is prepared.
            vedioPlayer.playVideo(url, 0, false); //开始播放视频
        } catch (Exception e) {
            e.printStackTrace();
            // Any setup failure closes the screen.
            finish();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                try {
                    // Releases the player before default handling; the later release in onDestroy
                    // then does nothing.
                    vedioPlayer.releasePlayer();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }

        return super.onKeyDown(keyCode, event);

    }

    @Override
    protected void onDestroy() {
        try {
            if (vedioPlayer != null) {
                vedioPlayer.releasePlayer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
