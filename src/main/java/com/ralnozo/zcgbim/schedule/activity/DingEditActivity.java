/*
 * Edits an existing ding passed in as a serialized ScheduleBaseInfo under "bean". A text ding gets
 * an editable content box, and any other kind gets a read-only voice player. Receivers are chosen
 * through ScheduleSelectListActivity, whose static selectedMembers list this screen clears, fills
 * and reads back as shared state. onCreate must bind the views before loadEditData fills them and
 * wires the send button, which posts the new text and receiver ids to Ding/DoUpdateDingInfo on a
 * worker thread and, on success, returns the updated bean with RESULT_OK. Voice playback uses a
 * shared MediaPlayer prepared asynchronously, with a one-second Timer pushing progress to the seek
 * bar.
 */
package com.ralnozo.zcgbim.schedule.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.support.AppUtils;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.group.GroupAvatarLoader;
import com.ralnozo.zcgbim.schedule.ScheduleDataPick;
import com.ralnozo.zcgbim.schedule.model.ScheduleBaseInfo;
import com.ralnozo.zcgbim.schedule.util.ScheduleChangeListener;
import com.ralnozo.zcgbim.schedule.util.ScheduleDateUtils;
import com.ralnozo.zcgbim.schedule.util.ScheduleMediaPlayer;
import com.ralnozo.zcgbim.utils.ImageUtils;
import com.ralnozo.zcgbim.voice.VoiceFileLoader;

import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class DingEditActivity extends BaseActivity {
    private RelativeLayout personalSelectLayout, sendTimeLayout, warnLayout;

    private ImageLoader photoLoader;

    private TextView sendButton;
    private TextView sendTimeText, warnText;
    private LinearLayout headPhotoLayout;

    private LinearLayout voiceLayout;
    private LinearLayout playLayout;
    private ImageView playButton;
    private SeekBar progressSeek;
    private TextView seekTimeText;
    private MediaPlayer mediaPlayer;
    private Timer progressTimer;
    private TimerTask progressTimerTask;

    /**
     * Indexed by both warnPosition and the bean's noticeType, so valid positions are 0 to 6; any
     * other index throws ArrayIndexOutOfBoundsException.
     */
    private String[] reminderLabels = {"不提醒", "立即发送", "提前5分钟", "提前15分钟", "提前30分钟", "提前一小时",
            "提前一天"};
    /**
     * Request codes matched in onActivityResult; the reminder picker uses the literal 3 instead of
     * a named constant.
     */
    private final int selectPersonRequest = 10, pickTimeRequest = 11;
    /**
     * Starts at 1 and is sent to ScheduleHintActivity as "pos"; it changes only when that screen
     * returns OK.
     */
    private int warnPosition = 1;
    /**
     * hour and minute start at -1, but initDateTime overwrites them before any view reads them.
     */
    private int year, month, day, hour = -1, minute = -1;

    /**
     * Built on the main thread, so messages sent from the Timer's background thread are handled on
     * the UI thread, where touching the views is allowed.
     */
    @SuppressLint("HandlerLeak")
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int time = mediaPlayer.getCurrentPosition();
            seekTimeText.setText(formatDuration(time));
            int duration = mediaPlayer.getDuration();
            if (duration > 0) {
                // Scales the playback position to the seek bar's range, for example max 100,
                // position 15000 ms and duration 60000 ms give 100*15000/60000 = 25. The duration
                // > 0 check above avoids dividing by zero before the length is known.
                long pos = progressSeek.getMax() * time / duration;
                progressSeek.setProgress((int) pos);
            }
        }
    };
    public ScheduleBaseInfo dingBean;
    private EditText contentEdit;

    /**
     * Handed to VoiceFileLoader by togglePlayback; once the bean's extra is non-empty, it calls
     * togglePlayback again, so that second pass takes the play branch.
     */
    public ScheduleChangeListener dingChangeListener = new ScheduleChangeListener() {
        @Override
        public void onSchedule(ScheduleBaseInfo schedule) {
            try {
                if (!TextUtils.isEmpty(schedule.getExtra())) {
                    togglePlayback();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Cleared while prepareAsync is running and set again only in onPrepared, so taps made during
     * preparation are ignored instead of resetting the player.
     */
    private boolean canPlay = true;

    /**
     * 加载钉编辑数据
     */
    private void loadEditData() {
        try {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // If the bundle is absent or has no "bean", dingBean stays null and none of the
                // edit setup below runs.
                dingBean = (ScheduleBaseInfo) bundle.getSerializable("bean");
            }
            if (dingBean != null) {
                // Flags "0100" selects the text layout; any other value shows the voice player
                // instead.
                if (TextUtils.equals(dingBean.getFlags(), "0100")) {
                    voiceLayout.setVisibility(View.GONE);
                    contentEdit.setVisibility(View.VISIBLE);
                    contentEdit.setText(dingBean.getContent());
                    // Places the cursor after the existing text.
                    contentEdit.setSelection(dingBean.getContent().length());
                } else {
                    voiceLayout.setVisibility(View.VISIBLE);
                    contentEdit.setVisibility(View.GONE);
                    // getStatus() is read as a length in seconds and turned into milliseconds for
                    // formatDuration, for example 75 becomes 75000 and shows as "1:15".
                    seekTimeText.setText(formatDuration(dingBean.getStatus() * 1000));
                }
                // Adds to a list that onCreate has just cleared, so the picker and the avatar row
                // start from exactly the bean's receivers.
                ScheduleSelectListActivity.selectedMembers.addAll(dingBean.getReceivesUsers());
                refreshAvatars();
                // Send time and reminder are shown grayed out and cannot be clicked; the update
                // request below sends neither of them.
                sendTimeLayout.setEnabled(false);
                warnLayout.setEnabled(false);
                ((TextView) findViewById(R.id.title_textview)).setText("修改");
                sendButton.setText("完成");
                TextView textleft = (TextView) findViewById(R.id.ding_send_time_left_textview);
                textleft.setTextColor(getResources().getColor(R.color.gray));
                sendTimeText.setTextColor(getResources().getColor(R.color.gray));
                sendTimeText.setText(ScheduleDateUtils.formatScheduleDateTime(dingBean.getTimingSendTime()));
                textleft = (TextView) findViewById(R.id.activity_schedule_new_warn_left_text);
                textleft.setTextColor(getResources().getColor(R.color.gray));
                warnText.setTextColor(getResources().getColor(R.color.gray));
                // If noticeType is outside 0 to 6, this throws and the catch below skips wiring
                // the send button.
                warnText.setText(reminderLabels[dingBean.getNoticeType()]);
                //配置发送
                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        //修改操作保存
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    String id = dingBean.getId();
                                    String content = dingBean.getContent();
                                    // Only a text ding takes its content from the box; a voice
                                    // ding resends its stored content unchanged.
                                    if (TextUtils.equals(dingBean.getFlags(), "0100")) {
                                        content = contentEdit.getText().toString().trim();
                                    }
                                    String receiverIds = "";
                                    // Builds a leading-comma list and then strips the first comma,
                                    // so ids a and b give ",a,b" and then "a,b". An empty
                                    // selection gives an empty string.
                                    for (int i = 0; i < ScheduleSelectListActivity.selectedMembers
                                            .size(); i++) {
                                        receiverIds = receiverIds
                                                + ","
                                                + ScheduleSelectListActivity.selectedMembers
                                                .get(i).getUserId();
                                    }
                                    receiverIds = receiverIds.replaceFirst(",", "");
                                    // Only the content is URI-encoded; the id, enterprise id and
                                    // receiver ids go into the query as they are.
                                    String res = HttpHelper.getAppApi("Ding/DoUpdateDingInfo?id=" + id +
                                            "&strText=" + Uri.encode(content) +
                                            "&entid=" + AppUtils.enterpriseId +
                                            "&ArrayFriendIds=" + receiverIds);
                                    if (!TextUtils.isEmpty(res)) {
                                        JSONObject obj = new JSONObject(res);
                                        String msg = obj.optString("msg");
                                        // Any server message is shown whether or not the update
                                        // succeeded.
                                        if (!TextUtils.isEmpty(msg)) {
                                            showToastOnActivity(msg);
                                        }
                                        // Only a true "flag" updates the bean and returns it to
                                        // the caller; on failure or an empty response, the screen
                                        // stays open.
                                        if (obj.optBoolean("flag")) {
                                            dingBean.setContent(content);
                                            // Stores the shared static list itself in the bean
                                            // rather than a copy of it.
                                            dingBean.setReceivesUsers(ScheduleSelectListActivity.selectedMembers);
                                            Intent intent = new Intent();
                                            Bundle bd = new Bundle();
                                            bd.putSerializable("bean", dingBean);
                                            intent.putExtras(bd);
                                            setResult(RESULT_OK, intent);
                                            runOnUiThread(DingEditActivity.this::finish);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    showToastOnActivity("修改失败");
                                }
                            }
                        }).start();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ding_edit_activity);
        // Clears members left over from an earlier screen so that loadEditData's addAll does not
        // merge with them.
        ScheduleSelectListActivity.selectedMembers.clear();
        photoLoader = new ImageLoader(this);
        // Must run before bindViewsAndListeners, which formats the send-time text from year,
        // month, day, hour and minute.
        initDateTime();
        bindViewsAndListeners();
        initviews();
        loadEditData();
        // Runs last because it needs both contentEdit and dingBean to be set.
        updateSendButton();
    }

    private void updateSendButton() {
        try {
            String content = contentEdit.getText().toString().trim();
            // && binds tighter than ||, so the button is disabled for a text ding with blank
            // trimmed content, or for any ding with no receivers. A voice ding needs only
            // receivers. If dingBean is null, the catch leaves the button as it was.
            if (TextUtils.equals(dingBean.getFlags(), "0100") && TextUtils.isEmpty(content)
                    || ScheduleSelectListActivity.selectedMembers.size() == 0) {
                sendButton.setEnabled(false);
                sendButton.setTextColor(getResources().getColor(R.color.gray));
            } else {
                sendButton.setEnabled(true);
                sendButton.setTextColor(getResources().getColor(R.color.white));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initviews() {
        // A player obtained from ScheduleMediaPlayer's getInstance, so this screen does not create
        // its own.
        mediaPlayer = ScheduleMediaPlayer.getInstance().getPlayer();

        voiceLayout = (LinearLayout) findViewById(R.id.ding_voice_linearLayout);
        progressSeek = (SeekBar) findViewById(R.id.ding_detail_seek);
        // Consumes every touch, so the seek bar only shows progress and cannot be dragged.
        progressSeek.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        playLayout = (LinearLayout) findViewById(R.id.ll_ding_detail_play);
        playButton = (ImageView) findViewById(R.id.iv_ding_detail_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });
        seekTimeText = (TextView) findViewById(R.id.tv_ding_detail_seek_time);
    }

    private void initDateTime() {
        try {
            long date = System.currentTimeMillis();
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(date);
            // Hour and minute come from the device clock.
            hour = cal.get(Calendar.HOUR_OF_DAY);
            minute = cal.get(Calendar.MINUTE);

            // The first three entries of this array are stored as year, month and day.
            int[] times = com.othershe.calendarview.c.a_2.a();
            year = times[0];
            month = times[1];
            day = times[2];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies a bitmap only if the view's tag still equals the URL it was loaded for, so a view
     * retagged for another avatar keeps its newer image.
     */
    ImageLoader.LoadCallback imageCallback = new ImageLoader.LoadCallback() {

        @Override
        public void onImageLoaded(ImageView imageView, Bitmap bitmap, Object... params) {
            if (imageView != null && bitmap != null) {
                String url = (String) params[0];
                if (url != null && url.equals((String) imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    };

    /**
     * Receives the local files of head image URLs passed to ImageUtils.loadAvatar and loads them
     * into the view when the member is still selected.
     */
    public class MemberAvatarCallback extends GroupAvatarLoader {

        @Override
        public void loadAvatar(final String memberId, final ImageView view,
                               final String avatarUrl) {

            try {
                for (int i = 0; i < ScheduleSelectListActivity.selectedMembers.size(); i++) {
                    UserInfo member = ScheduleSelectListActivity.selectedMembers.get(i);
                    if (member.getHeadImg().equals(memberId) && ImageUtils
                            .isCached(member.getHeadImg(), avatarUrl)) {
                        // Keeps the local file on the member, so the next refreshAvatars takes the
                        // direct-load branch.
                        member.setLocalHeadImg(avatarUrl);
                        // Sets the tag that imageCallback compares before showing the bitmap.
                        view.setTag(avatarUrl);
                        photoLoader.loadImage(view, "", avatarUrl, imageCallback);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private MemberAvatarCallback avatarCallback = new MemberAvatarCallback();

    @Override
    public void finish() {
        super.finish();
        // Empties the shared list so the next screen that uses it starts clean, then releases the
        // player and timers.
        ScheduleSelectListActivity.selectedMembers.clear();
        stopPlayback();
    }

    private void bindViewsAndListeners() {
        ((ImageView) findViewById(R.id.left_bnt)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        warnLayout = (RelativeLayout) findViewById(R.id.activity_schedule_new_warn);
        warnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(DingEditActivity.this, ScheduleHintActivity.class);
                // The current position lets the hint screen start from it; the result comes back
                // under request code 3.
                intent.putExtra("pos", warnPosition);
                startActivityForResult(intent, 3);
            }
        });
        warnText = (TextView) findViewById(R.id.activity_schedule_new_warn_text);
        contentEdit = (EditText) findViewById(R.id.ding_content);
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-checks the send button's enabled state after every edit.
                updateSendButton();
            }
        });
        sendButton = (TextView) findViewById(R.id.title_send_text);
        headPhotoLayout = (LinearLayout) findViewById(R.id.select_headphoto_linearLayout);
        personalSelectLayout = (RelativeLayout) findViewById(R.id.ding_select_personal_relativeLayout);
        personalSelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DingEditActivity.this,
                        ScheduleSelectListActivity.class);
                // Flags the picker as opened from an edit; the chosen members are read back from
                // selectedMembers when it returns OK.
                intent.putExtra("isEdit", true);
                startActivityForResult(intent, selectPersonRequest);
            }
        });

        sendTimeLayout = (RelativeLayout) findViewById(R.id.ding_send_time_relativeLayout);
        sendTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DingEditActivity.this,
                        ScheduleDataPick.class);
                intent.putExtra("year", year);
                intent.putExtra("month", month);
                intent.putExtra("day", day);
                intent.putExtra("hour", hour);
                // The key is spelled "minuts" and matches the key read back in onActivityResult.
                intent.putExtra("minuts", minute);
                startActivityForResult(intent, pickTimeRequest);
            }
        });
        sendTimeText = (TextView) findViewById(R.id.ding_send_time_textview);

        sendTimeText.setText(ScheduleDateUtils
                .formatDateTimeWithWeekday(year, month,
                        day, hour, minute));

    }


    private void stopPlayback() {
        try {
            mediaPlayer.stop();
            playButton.setBackgroundResource(R.drawable.ding_detail_play);
            // Resets the time label to the full stored length rather than to zero.
            seekTimeText.setText(formatDuration(dingBean.getStatus() * 1000));
            progressSeek.setProgress(0);
            // Also run from the catch, so the timers are cancelled even if stopping the player
            // throws.
            cancelTimers();
        } catch (Exception e) {
            cancelTimers();
            e.printStackTrace();
        }
    }

    /**
     * 播放
     */
    private void togglePlayback() {
        if (canPlay) {
            // An empty extra means no source URL yet. The bean goes to VoiceFileLoader, and
            // dingChangeListener re-enters this method later.
            if (TextUtils.isEmpty(dingBean.getExtra())) {
                new VoiceFileLoader().loadScheduleVoice(dingBean, dingChangeListener);
            } else {
                // A tap while playing stops playback, so the same button toggles between play and
                // stop.
                if (mediaPlayer.isPlaying()) {
                    stopPlayback();
                } else {
                    String url = dingBean.getExtra();
                    if (url.isEmpty()) {
                        Toast.makeText(DingEditActivity.this,
                                "找不到播放资源！", Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            // reset clears the previous source, which setDataSource needs on a
                            // player that has already been used.
                            mediaPlayer.reset();
                            mediaPlayer.setDataSource(url);
                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            mediaPlayer.prepareAsync();
                            canPlay = false;
                            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                public void onPrepared(MediaPlayer player) {
                                    try {
                                        canPlay = true;
                                        playButton.setBackgroundResource(R.drawable.ding_detail_stop);
                                        player.start();
                                        // A Timer cannot be reused after cancel and a TimerTask
                                        // cannot be scheduled twice; cancelTimers nulls both, so
                                        // each play after a stop gets fresh ones.
                                        if (progressTimer == null) {
                                            progressTimer = new Timer();
                                            progressTimerTask = new TimerTask() {
                                                @Override
                                                public void run() {
                                                    // The task runs on the Timer thread and only posts a
                                                    // message, so all view updates stay on the UI
                                                    // thread.
                                                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                                        progressHandler.sendEmptyMessage(0);
                                                    }
                                                }
                                            };
                                        }
                                        progressTimer.schedule(progressTimerTask, 0, 1000);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    canPlay = true;
                                    stopPlayback();
                                }
                            });
                            // Returning false makes MediaPlayer call the completion listener after
                            // an error, so stopPlayback also runs then.
                            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                @Override
                                public boolean onError(MediaPlayer mp, int what, int extra) {
                                    return false;
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    private void cancelTimers() {
        // Both fields are nulled so the null check in onPrepared creates new ones on the next
        // play.
        if (progressTimerTask != null) {
            progressTimerTask.cancel();
            progressTimerTask = null;
        }
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * Turns milliseconds into minutes:seconds, padding seconds to two digits. For example, 65000
     * gives "1:05" and 600000 gives "10:00"; minutes are not padded.
     */
    public static String formatDuration(int time) {
        int seconds = time / 1000 % 60;
        int minuts = time / 1000 / 60;
        String duration;
        if (seconds < 10) {
            duration = minuts + ":0" + time / 1000 % 60;
        } else {
            duration = minuts + ":" + time / 1000 % 60;
        }
        return duration;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Members come back through the shared static list, so only the button state and
                // the avatar row need refreshing.
                case selectPersonRequest:
                    try {
                        updateSendButton();
                        refreshAvatars();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case pickTimeRequest:
                    try {
                        // Missing extras fall back to 0; a null data intent throws and is caught,
                        // leaving the previous time on screen.
                        year = data.getIntExtra("year", 0);
                        month = data.getIntExtra("month", 0);
                        day = data.getIntExtra("day", 0);
                        hour = data.getIntExtra("hour", 0);
                        minute = data.getIntExtra("minuts", 0);
                        sendTimeText.setText(ScheduleDateUtils
                                .formatDateTimeWithWeekday(year, month,
                                        day, hour, minute));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    try {
                        // A missing "pos" resets the choice to 0, the first label.
                        warnPosition = data.getIntExtra("pos", 0);
                        warnText.setText(reminderLabels[warnPosition]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void refreshAvatars() {
        try {
            // Rebuilt from scratch each time, so repeated calls do not stack views.
            headPhotoLayout.removeAllViews();
            // Shows at most three avatars; the count label after them gives the full number, so
            // five members show three images and "5人".
            for (int i = 0; i < ScheduleSelectListActivity.selectedMembers.size() && i < 3; i++) {
                UserInfo member = ScheduleSelectListActivity.selectedMembers.get(i);
                ImageView view = new ImageView(this);
                int size = AppUtils.dpToPx(this, 40.0F);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        size, size);
                lp.leftMargin = AppUtils.dpToPx(this, 10.0F);
                view.setLayoutParams(lp);
                headPhotoLayout.addView(view);
                // Uses the local file if it is the head image's cache; otherwise it shows the default
                // image and asks ImageUtils.loadAvatar to fetch one through avatarCallback.
                if (!TextUtils.isEmpty(member.getLocalHeadImg())
                        && ImageUtils.isCached(member.getHeadImg(), member.getLocalHeadImg())) {
                    view.setTag(member.getLocalHeadImg());
                    photoLoader.loadImage(view, "", member.getLocalHeadImg(),
                            imageCallback);
                } else {
                    view.setImageResource(R.drawable.touxiang);
                    // Members with no head image keep the default image.
                    if (!TextUtils.isEmpty(member.getHeadImg())) {
                        ImageUtils.loadAvatar(view,
                                member.getHeadImg(), avatarCallback);
                    }
                }
            }

            TextView personName = new TextView(this);
            personName.setText(ScheduleSelectListActivity.selectedMembers.size() + "人");
            personName.setTextColor(getResources().getColor(R.color.black));
            personName.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.leftMargin = AppUtils.dpToPx(this, 10.0F);
            personName.setLayoutParams(layoutParams);
            headPhotoLayout.addView(personName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
