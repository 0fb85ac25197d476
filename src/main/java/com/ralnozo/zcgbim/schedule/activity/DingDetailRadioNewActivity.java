/*
 * Shows one voice reminder: its send time, its duration, up to three recipient avatars with a head
 * count, and a play control backed by a shared MediaPlayer. initData reads the "bean" extra, fills
 * the views, copies the receivers into the static ScheduleSelectListActivity.selectedMembers list
 * and marks the reminder read on a background thread. Tapping play calls togglePlayback, which
 * downloads the voice first when no local path is stored; the download listener then calls
 * togglePlayback again. While audio plays, a one-second Timer posts to a Handler that moves the
 * seek bar, and stopPlayback tears that timer down and resets the views.
 */
package com.ralnozo.zcgbim.schedule.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.utils.ImageUtils;
import com.ralnozo.zcgbim.support.AppUtils;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.schedule.model.ScheduleBaseInfo;
import com.ralnozo.zcgbim.schedule.util.ScheduleChangeListener;
import com.ralnozo.zcgbim.schedule.util.ScheduleMediaPlayer;
import com.ralnozo.zcgbim.voice.VoiceFileLoader;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.group.GroupAvatarLoader;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class DingDetailRadioNewActivity extends BaseActivity implements
        OnClickListener {
    private TextView titleText;

    private TextView editButton;
    /**
     * Comes from the ScheduleMediaPlayer singleton, so it can outlive this activity;
     * togglePlayback resets it before each use and onDestroy detaches this screen's listeners.
     */
    private MediaPlayer mediaPlayer;

    private LinearLayout playButtonLayout;
    private TextView dateText;
    private SeekBar playSeekBar;
    private ImageView playIcon;
    private TextView seekTimeText;

    private TimerTask progressTimerTask;
    private Timer progressTimer;
    /**
     * Created on the main thread with the no-arg constructor, so messages sent from the Timer
     * thread run here, where views may be touched.
     */
    private Handler progressHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int position = mediaPlayer.getCurrentPosition();
            seekTimeText.setText(formatTime(position));
            int duration = mediaPlayer.getDuration();
            if (duration > 0) {
                // Scales elapsed milliseconds to the bar's range, e.g. position 30000, max 100,
                // duration 60000 gives 30000*100/60000 = 50; the duration check skips the division
                // while the length is unknown.
                long progress = position * playSeekBar.getMax() / duration;
                playSeekBar.setProgress((int) progress);
            }
        }

    };
    /**
     * Passed to VoiceFileLoader by togglePlayback; when the callback brings a non-empty extra
     * (local file path), playback is retried, which now takes the play branch.
     */
    public ScheduleChangeListener voiceDownloadListener = new ScheduleChangeListener() {
        @Override
        public void onSchedule(ScheduleBaseInfo scheduleBaseInfo) {
            try {
                if (!TextUtils.isEmpty(scheduleBaseInfo.getExtra())) {
                    togglePlayback();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private ScheduleBaseInfo dingBean;
    private LinearLayout headPhotoLayout;
    private ImageLoader imageLoader;

    /**
     * One instance serves every avatar download started by refreshMemberAvatars.
     */
    private MemberAvatarCallback memberAvatarCallback = new MemberAvatarCallback();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ding_radio_detail);
        // The list is static and shared with other screens, so it is emptied before initData adds
        // this reminder's receivers.
        ScheduleSelectListActivity.selectedMembers.clear();
        imageLoader = new ImageLoader(this);
        initViews();
        initData();
    }

    @Override
    protected void onDestroy() {
        // Stops first, then clears the listeners, because the shared player would otherwise keep
        // callbacks that reach into this destroyed activity's views.
        stopPlayback();
        mediaPlayer.setOnPreparedListener(null);
        mediaPlayer.setOnCompletionListener(null);
        mediaPlayer.setOnErrorListener(null);
        super.onDestroy();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        headPhotoLayout = (LinearLayout) findViewById(R.id.select_headphoto_linearLayout_radio);
        editButton = (TextView) findViewById(R.id.btn_search);
        findViewById(R.id.btn_left).setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.tv_title);
        titleText.setText("语音提醒");
        titleText.setGravity(Gravity.LEFT);
        findViewById(R.id.linearLayout1).setBackgroundResource(R.drawable.ding_detail_media_title_bg);
        dateText = (TextView) findViewById(R.id.tv_detail_radio_date);
        playSeekBar = (SeekBar) findViewById(R.id.ding_detail_seek);
        playButtonLayout = (LinearLayout) findViewById(R.id.ll_ding_detail_play);
        playIcon = (ImageView) findViewById(R.id.iv_ding_detail_play);
        seekTimeText = (TextView) findViewById(R.id.tv_ding_detail_seek_time);
        RelativeLayout selectPersonalLayout = (RelativeLayout) findViewById(R.id.ding_select_personal_relativeLayout_radio);
        // Opens the unread-member list for this reminder, keyed by its id.
        selectPersonalLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DingDetailRadioNewActivity.this, DingUnreadMemberListActivity.class);
                intent.putExtra("id", dingBean.getId());
                startActivity(intent);
            }
        });
    }

    /**
     * 初始化数据
     */
    private void initData() {
        mediaPlayer = ScheduleMediaPlayer.getInstance().getPlayer();

        // bundle传值
        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry a Bundle whose "bean" entry is a ScheduleBaseInfo; later
        // code assumes it is non-null.
        dingBean = (ScheduleBaseInfo) bundle.getSerializable("bean");
        dateText.setText(dingBean.getTimingSendTime());
        // Status is treated as a length in seconds, e.g. status 75 becomes 75000 ms and shows
        // "1:15".
        seekTimeText.setText(this.formatTime(dingBean.getStatus() * 1000));
        // 判断是否自己发的
        boolean isRecycle = bundle.getBoolean("isRecycle");
        // The edit button gets its text and listener only when the reminder is not in the recycle
        // view and the sender is the current account; otherwise tapping it does nothing.
        if (!isRecycle) {
            if (TextUtils.equals(dingBean.getSenderUser().getUserId(), AccountManager.getCurrentAccount().getUserId())) {
                editButton.setText("编辑");
                editButton.setOnClickListener(this);
            }
        }
        playButtonLayout.setOnClickListener(this);

        // 设置头像
        ScheduleSelectListActivity.selectedMembers.addAll(dingBean.getReceivesUsers());
        refreshMemberAvatars();

        markAsRead();
    }

    private void markAsRead() {
        // Runs the request off the main thread; the response is ignored and any failure is only
        // printed.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder stringBuilder = new StringBuilder();
                    // Builds a query such as Ding/DoUpdDingUserIsRead?id=<id>&userid=<user id>,
                    // with the values appended as they are.
                    stringBuilder.append("Ding/DoUpdDingUserIsRead?")
                            .append("id=").append(dingBean.getId())
                            .append("&userid=").append(AccountManager.getCurrentAccount().getUserId());
                    HttpHelper.getAppApi(stringBuilder.toString());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    // 监听事件
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_ding_detail_play:
                togglePlayback();
                break;
            case R.id.btn_search:
                Intent intent = new Intent(this, DingEditActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("bean", dingBean);
                intent.putExtras(bundle);
                // The editor returns the updated bean, handled in onActivityResult.
                startActivityForResult(intent, 101);
                break;
            case R.id.btn_left:
                this.finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is RESULT_OK; for any request code, the returned bean replaces dingBean, the avatar
        // row is rebuilt from its receivers, and result 1000 is passed on to this screen's caller.
        if (-1 == resultCode) {
            dingBean = (ScheduleBaseInfo) data.getExtras().getSerializable("bean");
            ScheduleSelectListActivity.selectedMembers.clear();
            ScheduleSelectListActivity.selectedMembers.addAll(dingBean.getReceivesUsers());
            refreshMemberAvatars();
            setResult(1000);
        }
        super.onActivityResult(requestCode, resultCode, data);

    }


    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen stops audio only if it is actually playing.
        if (mediaPlayer.isPlaying()) {
            stopPlayback();
        }
    }

    private void togglePlayback() {
        // Three cases: no local file yet, so download and let voiceDownloadListener re-enter;
        // already playing, so stop; otherwise start playing from the stored path.
        if (TextUtils.isEmpty(dingBean.getExtra())) {
            VoiceFileLoader voiceFileLoader = new VoiceFileLoader();
            voiceFileLoader.loadScheduleVoice(dingBean, voiceDownloadListener);
        } else if (mediaPlayer.isPlaying()) {
            stopPlayback();
        } else {
            final String pathName = dingBean.getExtra();
            if (pathName.isEmpty()) {
                Toast.makeText(this, "找不到播放资源！", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    // The shared player may be stopped or mid-use from earlier playback, and
                    // setDataSource is only valid after reset puts it back in the idle state.
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(pathName);
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    // Preparation runs asynchronously; playback and the progress timer start only
                    // in onPrepared.
                    mediaPlayer.prepareAsync();

                    mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            try {
                                playIcon.setBackgroundResource(R.drawable.ding_detail_stop);
                                mp.start();
                                // stopPlayback nulls both fields, so each new playback builds a
                                // fresh Timer and task; a cancelled Timer cannot be scheduled
                                // again.
                                if (progressTimer == null) {
                                    progressTimer = new Timer();
                                    progressTimerTask = new TimerTask() {
                                        @Override
                                        public void run() {
                                            if (mediaPlayer != null
                                                    && mediaPlayer.isPlaying()) {
                                                progressHandler.sendEmptyMessage(0);
                                            }

                                        }
                                    };
                                }
                                // First tick fires at once, then every 1000 ms; the task posts
                                // only while the player reports playing.
                                progressTimer.schedule(progressTimerTask, 0, 1000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // Natural end resets the views exactly as a manual stop does.
                            stopPlayback();
                        }
                    });

                    mediaPlayer.setOnErrorListener(new OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            // Returning false means the player then calls the completion listener,
                            // so an error also ends in stopPlayback.
                            return false;
                        }
                    });


                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Shared by the play toggle, onPause, completion and onDestroy; it stops the player and
     * cancels the timer so no more progress messages are posted.
     */
    private void stopPlayback() {
        mediaPlayer.stop();
        if (progressTimerTask != null) {
            progressTimerTask.cancel();
            progressTimerTask = null;
        }
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }

        playIcon.setBackgroundResource(R.drawable.ding_detail_play);
        // Puts back the full-length label from status rather than the last elapsed time.
        seekTimeText.setText(this.formatTime(dingBean.getStatus() * 1000));
        playSeekBar.setProgress(0);

        if (dingBean != null) {
            // Resets these bean fields after each stop, copying status into the sort index.
            dingBean.setEnabled(false);
            dingBean.setSortIndex(dingBean.getStatus());
            dingBean.setSendMode(0);
        }
    }


    /**
     * 格式时间
     *
     */
    public static String formatTime(int time) {

        // Converts milliseconds to minutes:seconds, padding seconds below ten, e.g. 65000 gives
        // "1:05" and 600000 gives "10:00"; minutes are not wrapped into hours, so 3700000 gives
        // "61:40".
        return time / 1000 % 60 < 10 ? time / 1000 / 60 + ":0" + time / 1000 % 60
                : time / 1000 / 60 + ":" + time / 1000 % 60;
    }

    @Override
    public void finish() {
        super.finish();
        // Empties the static list when leaving so these receivers do not leak into the next screen
        // that uses it.
        ScheduleSelectListActivity.selectedMembers.clear();
    }


    private void refreshMemberAvatars() {
        try {
            headPhotoLayout.removeAllViews();

            // Draws at most three 40dp avatars; the label added after the loop shows the full
            // count, e.g. five receivers give three images and "5人".
            for (int i = 0; i < ScheduleSelectListActivity.selectedMembers.size() && i < 3; i++) {
                final UserInfo membership = ScheduleSelectListActivity.selectedMembers.get(i);
                // 循环加载图片头像
                ImageView avater = new ImageView(this);
                int width = AppUtils.dpToPx(this, 40.0F);
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(width, width);
                params.leftMargin = AppUtils.dpToPx(this, 10.0F);
                avater.setLayoutParams(params);
                headPhotoLayout.addView(avater);

                // A cached local file is loaded directly, tagged with its path for
                // imageLoadCallback's check; otherwise a default image is shown and, if a remote
                // address exists, a download is started that reports to memberAvatarCallback.
                if (!TextUtils.isEmpty(membership.getLocalHeadImg())
                        && ImageUtils.isCached(membership.getHeadImg(), membership.getLocalHeadImg())) {
                    avater.setTag(membership.getLocalHeadImg());
                    imageLoader.loadImage(avater, "", membership.getLocalHeadImg(), imageLoadCallback);
                } else {
                    avater.setImageResource(R.drawable.touxiang);
                    if (!TextUtils.isEmpty(membership.getHeadImg())) {
                        ImageUtils.loadAvatar(avater, membership.getHeadImg(), memberAvatarCallback);
                    }
                }

            }


            TextView textView = new TextView(this);
            textView.setText(ScheduleSelectListActivity.selectedMembers.size() + "人");
            textView.setTextColor(this.getResources().getColor(R.color.black));
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);

            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
            params.leftMargin = AppUtils.dpToPx(this, 10.0F);
            textView.setLayoutParams(params);
            headPhotoLayout.addView(textView);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs after an avatar download: every member whose remote address matches and whose file is
     * now cached gets the local path stored, so the next refresh takes the cached branch, and the
     * image is loaded into the view.
     */
    public class MemberAvatarCallback extends GroupAvatarLoader {

        @Override
        public void loadAvatar(String avatarPath, ImageView view, String photoPath) {
            try {

                for (int i = 0; i < ScheduleSelectListActivity.selectedMembers.size(); i++) {
                    final UserInfo membership = ScheduleSelectListActivity.selectedMembers.get(i);
                    if (membership.getHeadImg().equals(avatarPath) && ImageUtils.isCached(membership.getHeadImg(), photoPath)) {
                        membership.setLocalHeadImg(photoPath);
                        view.setTag(photoPath);
                        imageLoader.loadImage(view, "", photoPath, imageLoadCallback);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Treats args[0] as the loaded image's path and applies the bitmap only when it equals the
     * view's tag, so a result for a different path is dropped; a null view or bitmap is ignored.
     */
    ImageLoader.LoadCallback imageLoadCallback = new ImageLoader.LoadCallback() {
        @Override
        public void onImageLoaded(ImageView imageView, Bitmap bitmap, Object... args) {
            if (imageView == null || bitmap == null) {
                return;
            }
            String imageName = (String) args[0];
            if (imageName != null && imageName.equals((String) imageView.getTag())) {
                imageView.setImageBitmap(bitmap);
            }
        }
    };

}
