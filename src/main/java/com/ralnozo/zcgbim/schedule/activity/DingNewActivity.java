/*
 * Screen for composing a new "ding" message to selected members, as either a voice recording or
 * typed text, with a send time and a reminder option, posted to the server over HTTP. onCreate
 * clears the shared recipient list, sets the send time one hour ahead and wires the views, then
 * sets the send button state. A recording sets voicePath and voiceDuration and reveals a player
 * that runs through the shared MediaPlayer; a Timer posts to playbackHandler once a second to move
 * the seek bar. Pickers started for result update the recipients (read from
 * ScheduleSelectListActivity.selectedMembers), the send time and the reminder index. The send
 * button works on a background thread: it checks the input, uploads the voice file in voice mode,
 * then calls the BuildNewDingInfo API and finishes if the server reports success.
 */
package com.ralnozo.zcgbim.schedule.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.support.AppUtils;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.support.HttpHelper2;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.group.GroupAvatarLoader;
import com.ralnozo.zcgbim.schedule.ScheduleDataPick;
import com.ralnozo.zcgbim.schedule.util.ScheduleDateUtils;
import com.ralnozo.zcgbim.schedule.util.ScheduleMediaPlayer;
import com.ralnozo.zcgbim.schedule.view.DingRecorderRelativeLayout;
import com.ralnozo.zcgbim.utils.ImageUtils;
import com.ralnozo.zcgbim.utils.KeyboardUtil;
import com.ralnozo.zcgbim.util.SoftKeyboardHelper;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 新建钉钉
 *
 */
public class DingNewActivity extends BaseActivity {
    private TextView sendButton;
    /**
     * Request code for the recipient picker; onActivityResult uses it as a switch case label,
     * which works because it is a final int with a constant initializer.
     */
    private final int personRequestCode = 10;
    /**
     * Request code for the send-time picker; also used as a switch case label.
     */
    private final int timeRequestCode = 11;
    private LinearLayout headPhotoLayout;
    private RelativeLayout personalSelectLayout;
    private RelativeLayout sendTimeLayout;
    private TextView sendTimeText;


    private LinearLayout voiceLayout;//语音
    private LinearLayout selectLayout;//切换bar

    private TextView voiceTabLabel;// 语音
    private View voiceLine;//语音分割线
    private TextView textTabLabel;// 文字
    private View textTabLine;//文字分割线
    private EditText contentEdit;
    private DingRecorderRelativeLayout recorderLayout;//语音录制
    private ImageLoader photoLoader;
    /**
     * Reminder labels indexed by warnIndex. The index returned by ScheduleHintActivity is used
     * directly into this array, so it has to stay in 0..6.
     */
    private String[] warnOptions = {"不提醒", "立即发送", "提前5分钟", "提前15分钟", "提前30分钟", "提前一小时", "提前一天"};
    /**
     * Selected reminder option, 1 by default. It is sent to the server as the "way" parameter.
     */
    private int warnIndex = 1;

    /**
     * year, month, day, hour and minute hold the chosen send time. month is 1-based because
     * initDefaultTime adds 1 to Calendar.MONTH.
     */
    private int year;
    private int month;
    private int day;
    private int hour = -1;
    /**
     * Whole units from the recorder's float duration. stopPlayback multiplies it by 1000 before
     * formatTime, so it is treated as seconds.
     */
    private int voiceDuration;
    private int minute = -1;
    private RelativeLayout warnLayout;
    private TextView warnText;
    private final int voiceMode = 1;
    private final int textMode = 2;
    /**
     * Decides what is sent, either the recording or the typed text. The screen starts in voice
     * mode.
     */
    private int inputMode = voiceMode;
    /**
     * An empty string means no recording. updateSendButton, stopPlayback and togglePlayback all
     * test this value.
     */
    private String voicePath = "";
    /**
     * Set in initViews from the ScheduleMediaPlayer singleton, so the player object is shared
     * rather than owned by this screen.
     */
    private MediaPlayer mediaPlayer;
    private SeekBar progressSeekBar;
    private LinearLayout playLayout;
    private ImageView playButton;
    private TextView seekTimeText;
    /**
     * Created in onPrepared and cancelled and nulled by cancelTimers, so each playback after a
     * stop gets a new timer and a new task.
     */
    private Timer progressTimer;
    private TimerTask progressTask;
    @SuppressLint("HandlerLeak")
    private Handler playbackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int pos = mediaPlayer.getCurrentPosition();
            String seekTime = formatTime(pos);
            seekTimeText.setText(seekTime);
            int dur = mediaPlayer.getDuration();
            if (dur > 0) {
                // Maps the play position onto the bar's range. With pos 15000 ms, max 100 and dur
                // 60000 the bar shows 25. The dur > 0 check skips the division while the duration
                // is unknown.
                long pro = pos * progressSeekBar.getMax() / dur;
                progressSeekBar.setProgress((int) pro);
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ding_new_activity);
        // Drops selections left over from an earlier use of the static list. This must come before
        // updateSendButton, which checks the list size.
        ScheduleSelectListActivity.selectedMembers.clear();//清空好友
        photoLoader = new ImageLoader(this);
        // Order matters. The time fields must be set before initContentViews formats sendTimeText.
        // initContentViews must create contentEdit and sendButton before initViews and
        // updateSendButton use them.
        initDefaultTime();
        initContentViews();
        initViews();
        updateSendButton();
    }

    /**
     * Shows or hides the seek bar, play row and time label together. Any exception is only
     * printed.
     */
    private void setPlayerViewsVisibility(int visibility) {
        try {
            progressSeekBar.setVisibility(visibility);
            playLayout.setVisibility(visibility);
            seekTimeText.setVisibility(visibility);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        mediaPlayer = ScheduleMediaPlayer.getInstance().getPlayer();
        voiceLayout = (LinearLayout) findViewById(R.id.ding_voice_linearLayout);
        progressSeekBar = (SeekBar) findViewById(R.id.ding_detail_seek);
        progressSeekBar.setFocusable(false);
        // The touch is consumed (returns true), so the bar cannot be dragged. Touching it only
        // brings back the input panel.
        progressSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                showVoiceInput();
                return true;
            }
        });
        playLayout = (LinearLayout) findViewById(R.id.ll_ding_detail_play);
        playButton = (ImageView) findViewById(R.id.iv_ding_detail_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayback();
            }
        });
        seekTimeText = (TextView) findViewById(R.id.tv_ding_detail_seek_time);
        voiceLayout = (LinearLayout) findViewById(R.id.ding_voice_linearLayout);


        voiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showVoiceInput();
            }
        });
        // The player stays hidden until a recording exists; onRecordFinished shows it.
        setPlayerViewsVisibility(View.GONE);
        recorderLayout = (DingRecorderRelativeLayout) findViewById(R.id.ding_voice_play_btn);
        recorderLayout.setDingRecorderListener(new DingRecorderRelativeLayout.DingRecorderListener() {
            @Override
            public void onRecordFinished(final float duration, final String filePath) {
                // The update is posted with runOnUiThread, so the views change on the main thread
                // whatever thread calls the listener.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            voiceDuration = (int) duration;
                            voicePath = filePath;
                            // An empty path leaves the player hidden and the send state unchanged.
                            // stopPlayback still runs to reset the recorder state.
                            if (!TextUtils.isEmpty(voicePath)) {
                                setPlayerViewsVisibility(View.VISIBLE);
                                updateSendButton();
                            }
                            // Resets the play button, the time label (now showing the new
                            // duration) and the recorder state.
                            stopPlayback();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onDurationChanged(float duration) {
                // A negative duration is treated as a discard: the recording is forgotten, the
                // player hidden and the send button rechecked.
                if (duration < 0) {
                    voiceDuration = 0;
                    voicePath = "";
                    setPlayerViewsVisibility(View.GONE);
                    updateSendButton();
                }
            }

            @Override
            public void onPlay() {
                // The recorder's own play and pause controls use the same toggle and stop paths as
                // the play button.
                togglePlayback();
            }

            @Override
            public void onPause() {
                stopPlayback();
            }
        });
        selectLayout = (LinearLayout) findViewById(R.id.ding_select_linearLayout);
        // Voice mode tab
        selectVoiceLayout = (LinearLayout) findViewById(R.id.ding_select_voice_linearLayout);
        selectVoiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputMode = voiceMode;

                // getScaledDrawable sets bounds because setCompoundDrawables draws a drawable at
                // the bounds it already has.
                voiceTabLabel.setCompoundDrawables(getScaledDrawable(R.drawable.ding_voice_select_image), null, null, null);
                voiceTabLabel.setTextColor(getResources().getColor(R.color.blue));
                voiceLine.setBackgroundResource(R.color.blue);

                textTabLabel.setCompoundDrawables(getScaledDrawable(R.drawable.ding_text_unselect_image), null, null, null);
                textTabLabel.setTextColor(getResources().getColor(R.color.black));
                textTabLine.setBackgroundResource(R.color.white);

                voiceLayout.setVisibility(View.VISIBLE);
                contentEdit.setVisibility(View.GONE);
                recorderLayout.setVisibility(View.VISIBLE);

                // Voice mode has no text field to type into, so the keyboard is closed.
                KeyboardUtil.hideKeyboard(DingNewActivity.this, contentEdit);
            }
        });
        voiceTabLabel = (TextView) findViewById(R.id.ding_select_voice_textView);
        voiceLine = findViewById(R.id.ding_select_voice_line);
        // Text mode tab
        textTabLayout = (LinearLayout) findViewById(R.id.ding_select_text_linearLayout);
        textTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputMode = textMode;

                voiceTabLabel.setCompoundDrawables(getScaledDrawable(R.drawable.ding_voice_unselect_image), null, null, null);
                voiceTabLabel.setTextColor(getResources().getColor(R.color.black));
                voiceLine.setBackgroundResource(R.color.white);

                textTabLabel.setCompoundDrawables(getScaledDrawable(R.drawable.ding_text_select_image), null, null, null);
                textTabLabel.setTextColor(getResources().getColor(R.color.blue));
                textTabLine.setBackgroundResource(R.color.blue);

                voiceLayout.setVisibility(View.GONE);
                contentEdit.setVisibility(View.VISIBLE);
                recorderLayout.setVisibility(View.GONE);

                // Focus is requested before the keyboard is shown so that typing goes into
                // contentEdit.
                contentEdit.setFocusable(true);
                contentEdit.requestFocus();

                KeyboardUtil.showKeyboard(DingNewActivity.this);
            }
        });

        textTabLabel = (TextView) findViewById(R.id.ding_select_text_textView);
        textTabLine = findViewById(R.id.ding_select_text_line);

        // Showing the keyboard brings back the tab bar. Hiding it collapses the panel only in text
        // mode; see hideVoiceInput.
        SoftKeyboardHelper.watch(this, new SoftKeyboardHelper.KeyboardHeightListener() {
            @Override
            public void onKeyboardShown(int height) {
                showVoiceInput();
            }

            @Override
            public void onKeyboardHidden(int height) {
                hideVoiceInput();
            }
        });
    }

    /**
     * Also called from finish and onDestroy. The catch still cancels the timers, so no tick keeps
     * running after a failed stop.
     */
    private void stopPlayback() {
        try {
            mediaPlayer.stop();
            playButton.setBackgroundResource(R.drawable.ding_detail_play);
            // Resets the label to the full length. For example, voiceDuration 7 gives 7000 ms,
            // shown as "0:07".
            seekTimeText.setText(formatTime(voiceDuration * 1000));
            progressSeekBar.setProgress(0);
            cancelTimers();
            // The recorder state depends only on whether a recording exists.
            if (TextUtils.isEmpty(voicePath)) {
                recorderLayout.setState(3);
            } else {
                recorderLayout.setState(1);
            }
        } catch (Exception e) {
            cancelTimers();
            e.printStackTrace();
        }
    }


    /**
     * False while prepareAsync is pending, which blocks a second toggle. onPrepared and onError
     * set it back to true.
     */
    private boolean ready = true;

    private void togglePlayback() {
        if (!ready) {
            return;
        }

        if (mediaPlayer.isPlaying()) {
            stopPlayback();
        } else {
            String path = voicePath;
            if (path.isEmpty()) {
                Toast.makeText(DingNewActivity.this, "找不到播放资源！", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                // reset returns the player to the idle state, where setDataSource is allowed,
                // whatever the previous playback left behind.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(path);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // Preparation happens asynchronously; playback and the progress timer start in
                // onPrepared.
                mediaPlayer.prepareAsync();
                ready = false;
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        try {
                            ready = true;
                            playButton.setBackgroundResource(R.drawable.ding_detail_stop);
                            mp.start();
                            // A new Timer and TimerTask are built only when cancelTimers has
                            // cleared them. A TimerTask cannot be scheduled again once scheduled.
                            if (progressTimer == null) {
                                progressTimer = new Timer();
                                progressTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        // Runs on the Timer thread, so it only sends a message;
                                        // playbackHandler updates the views. The first tick is
                                        // immediate, then one every 1000 ms.
                                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                            playbackHandler.sendEmptyMessage(0);
                                        }
                                    }
                                };
                            }
                            progressTimer.schedule(progressTask, 0, 1000);
                            recorderLayout.setState(2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        stopPlayback();
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                        // Returning false makes MediaPlayer call the completion listener, so
                        // stopPlayback also runs after an error.
                        ready = true;
                        return false;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Nulling both lets togglePlayback create fresh ones on the next playback.
     */
    private void cancelTimers() {
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }

    }

    /**
     * Formats milliseconds as minutes:seconds with the seconds padded to two digits. 125000 gives
     * "2:05" and 70000 gives "1:10". Minutes are not capped, so 3600000 gives "60:00".
     */
    public static String formatTime(int totalTime) {
        int seconds = (totalTime / 1000) % 60;
        int minutes = (totalTime / 1000) / 60;
        if (seconds < 10) {
            return minutes + ":0" + seconds;
        } else {
            return minutes + ":" + seconds;
        }

    }

    private LinearLayout selectVoiceLayout;
    private LinearLayout textTabLayout;


    /**
     * Returns null if the lookup fails. setCompoundDrawables accepts null and then shows no icon.
     */
    private Drawable getScaledDrawable(int id) {
        Drawable spdraw = null;
        try {
            spdraw = getResources().getDrawable(id);
            spdraw.setBounds(0, 0, spdraw.getMinimumWidth(), spdraw.getMinimumHeight());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return spdraw;
    }

    /**
     * The tab bar is always shown; the recorder only in voice mode.
     */
    private void showVoiceInput() {
        selectLayout.setVisibility(View.VISIBLE);
        if (inputMode == voiceMode)
            recorderLayout.setVisibility(View.VISIBLE);
        else
            recorderLayout.setVisibility(View.GONE);
    }

    /**
     * In voice mode nothing is hidden, so the recorder stays reachable after the keyboard closes.
     */
    private void hideVoiceInput() {
        if (inputMode == textMode) {
            selectLayout.setVisibility(View.GONE);
            recorderLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Default send time is now plus one hour, with Calendar rolling the date. For example, 23:30
     * on the 31st of a 31-day month becomes 00:30 on the 1st of the next month.
     */
    private void initDefaultTime() {
        try {
            long now = System.currentTimeMillis();
            long oneAfter = now + 3600 * 1000;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(oneAfter);

            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
            day = calendar.get(Calendar.DATE);
            month = calendar.get(Calendar.MONTH) + 1;
            year = calendar.get(Calendar.YEAR);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Send is enabled only when there is a recording or non-empty trimmed text, and at least one
     * recipient. voicePath counts even in text mode. It is rechecked after each text change,
     * recording change and recipient pick.
     */
    private void updateSendButton() {
        try {
            String txtContent = contentEdit.getText().toString().trim();
            ScheduleSelectListActivity.selectedMembers.size();
            if ((TextUtils.isEmpty(voicePath) && TextUtils.isEmpty(txtContent)) || ScheduleSelectListActivity.selectedMembers.size() == 0) {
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
    private void initContentViews() {
        ImageView cancelButton = (ImageView) findViewById(R.id.left_bnt);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }

        });
        // Touching this area closes the keyboard and the input panel. It returns false so the
        // touch still reaches the views below.
        View touzhuView = findViewById(R.id.ding_condition_view);
        touzhuView.setVisibility(View.VISIBLE);
        touzhuView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                KeyboardUtil.hideKeyboard(DingNewActivity.this, contentEdit);
                selectLayout.setVisibility(View.GONE);
                recorderLayout.setVisibility(View.GONE);
                return false;
            }
        });
        warnLayout = (RelativeLayout) findViewById(R.id.activity_schedule_new_warn);
        warnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(DingNewActivity.this, ScheduleHintActivity.class);
                // The current choice is passed as "pos". The result comes back under request code
                // 3 and is handled in onActivityResult.
                intent.putExtra("pos", warnIndex);
                startActivityForResult(intent, 3);
            }
        });
        warnText = (TextView) findViewById(R.id.activity_schedule_new_warn_text);
        warnText.setText(warnOptions[warnIndex]);
        contentEdit = (EditText) findViewById(R.id.ding_content);
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateSendButton();
            }
        });
        sendButton = (TextView) findViewById(R.id.title_send_text);

        sendButton.setOnClickListener(new View.OnClickListener() {
            // Blocks a second send while a request thread is running. The finally block clears it
            // on every exit path, early returns included.
            private boolean switching = false;

            @Override
            public void onClick(View view) {
                if (switching) {
                    return;
                }
                switching = true;
                // Network work runs off the main thread. finish is posted back with runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String userKey = AccountManager.getCurrentAccount().getUserId();
                            String strTxt = contentEdit.getText().toString().trim();
                            String sendTime = ScheduleDateUtils.formatDateTime(year, month, day, hour, minute);

                            String way = AppUtils.enterpriseId;
                            String type = "";
                            String length = "";

                            // In voice mode the local path is sent as the content, to be replaced
                            // by the upload result below, and length carries voiceDuration. In
                            // text mode length stays empty.
                            if (inputMode == voiceMode) {
                                strTxt = voicePath;
                                length = "" + voiceDuration;
                                type = "0101";
                            } else {
                                type = "0100";
                            }

                            // Builds a comma list. Ids a, b, c give ",a,b,c", and replaceFirst
                            // removes the leading comma to give "a,b,c". An empty selection stays
                            // "".
                            String ArrayFriendIds = "";
                            for (int i = 0; i < ScheduleSelectListActivity.selectedMembers.size(); i++) {
                                ArrayFriendIds += "," + ScheduleSelectListActivity.selectedMembers.get(i).getUserId();
                            }
                            ArrayFriendIds = ArrayFriendIds.replaceFirst(",", "");

                            // Checks run in this order: content, then recipients, then the upload.
                            // Each failure shows a toast and returns without calling the API.
                            if (TextUtils.isEmpty(strTxt)) {
                                showToastOnActivity("请输入文字或语音");
                                return;
                            }
                            if (TextUtils.isEmpty(ArrayFriendIds)) {
                                showToastOnActivity("请选择接收人");
                                return;
                            }
                            if (inputMode == voiceMode) {
                                if (TextUtils.isEmpty(strTxt)) {
                                    showToastOnActivity("语音错误");
                                    return;
                                }
                                // Uploads the recording. A non-empty return value replaces the
                                // local path as strText, and an empty one aborts the send.
                                strTxt = HttpHelper2.uploadFile(strTxt);
                                if (TextUtils.isEmpty(strTxt)) {
                                    showToastOnActivity("上传语音失败");
                                    return;
                                }
                            }
                            // Only strText and sendtime are URL-encoded; the other values are put
                            // into the query as they are.
                            String strParams = "Ding/BuildNewDingInfo?userid=" + userKey + "&type=" + type + "&strText=" +
                                    Uri.encode(strTxt) + "&sendtime=" + Uri.encode(sendTime) +
                                    "&entid=" + way + "&length=" + length + "&ArrayFriendIds=" + ArrayFriendIds + "&way=" + warnIndex;

                            // An empty response does nothing. Otherwise any "msg" is shown, and
                            // only "flag" true sets RESULT_OK and closes the screen.
                            String responseText = HttpHelper.getAppApi(strParams);
                            if (!TextUtils.isEmpty(responseText)) {
                                JSONObject jObject = new JSONObject(responseText);
                                String msg = jObject.optString("msg");
                                if (!TextUtils.isEmpty(msg)) {
                                    showToastOnActivity(msg);
                                }
                                if (jObject.optBoolean("flag")) {
                                    setResult(RESULT_OK);
                                    runOnUiThread(DingNewActivity.this::finish);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            switching = false;
                        }
                    }
                }).start();

            }

        });
        headPhotoLayout = (LinearLayout) findViewById(R.id.select_headphoto_linearLayout);
        personalSelectLayout = (RelativeLayout) findViewById(R.id.ding_select_personal_relativeLayout);
        // On return this screen reads the selection from
        // ScheduleSelectListActivity.selectedMembers, not from the result Intent.
        personalSelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DingNewActivity.this, ScheduleSelectListActivity.class);
                startActivityForResult(intent, personRequestCode);
            }
        });
        sendTimeLayout = (RelativeLayout) findViewById(R.id.ding_send_time_relativeLayout);
        sendTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the current time so the picker starts there. The minute goes under the
                // key "minuts", the same key onActivityResult reads back.
                Intent intent = new Intent(DingNewActivity.this, ScheduleDataPick.class);
                intent.putExtra("year", year);
                intent.putExtra("month", month);
                intent.putExtra("day", day);
                intent.putExtra("hour", hour);
                intent.putExtra("minuts", minute);
                startActivityForResult(intent, timeRequestCode);
            }
        });
        sendTimeText = (TextView) findViewById(R.id.ding_send_time_textview);
        // Shows the default time set by initDefaultTime until the picker returns a new one.
        sendTimeText.setText(ScheduleDateUtils.formatDateTimeWithWeekday(year, month, day, hour, minute));
    }

    @Override
    public void finish() {
        // Clears the shared recipient list and stops playback. onDestroy stops playback again, so
        // both paths release the player state.
        super.finish();
        ScheduleSelectListActivity.selectedMembers.clear();//清空好友
        stopPlayback();
    }

    @Override
    protected void onDestroy() {
        stopPlayback();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled. A cancelled picker leaves the time, reminder and recipients
        // as they were.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case personRequestCode:
                    try {
                        updateSendButton();
                        showSelectedAvatars();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case timeRequestCode:
                    try {
                        // Missing extras default to 0.
                        year = data.getIntExtra("year", 0);
                        month = data.getIntExtra("month", 0);
                        day = data.getIntExtra("day", 0);
                        hour = data.getIntExtra("hour", 0);
                        minute = data.getIntExtra("minuts", 0);
                        sendTimeText.setText(ScheduleDateUtils.formatDateTimeWithWeekday(year, month, day, hour, minute));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    try {
                        // The returned position indexes warnOptions directly. An out-of-range
                        // value throws, and the try block catches it, leaving the label unchanged.
                        warnIndex = data.getIntExtra("pos", 0);
                        warnText.setText(warnOptions[warnIndex]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets a bitmap only if the view's tag still equals the loaded path (params[0]). A late load
     * for a view that has since been retagged is ignored.
     */
    ImageLoader.LoadCallback avatarLoadListener = new ImageLoader.LoadCallback() {

        @Override
        public void onImageLoaded(ImageView view, Bitmap bitmap, Object... params) {

            if (view == null || bitmap == null) {
                return;
            }

            String url = (String) params[0];
            if (url == null || !url.equals((String) view.getTag())) {
                return;
            }

            view.setImageBitmap(bitmap);
        }

    };


    /**
     * Passed to ImageUtils.loadAvatar for avatars that are not yet cached locally.
     */
    private AvatarLoadCallback avatarCallback = new AvatarLoadCallback();


    /**
     * 显示选中的头像列表
     */
    private void showSelectedAvatars() {
        // Rebuilds the row each time: at most three avatars (i < 3) plus a count label. For
        // example, five recipients give three images and "5人".
        try {
            headPhotoLayout.removeAllViews();
            for (int i = 0; i < ScheduleSelectListActivity.selectedMembers.size(); i++) {
                if (i < 3) {
                    UserInfo user = ScheduleSelectListActivity.selectedMembers.get(i);
                    ImageView imgv = new ImageView(this);
                    int size = AppUtils.dpToPx(this, 40.0F);
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(size, size);
                    param.leftMargin = AppUtils.dpToPx(this, 10.0F);
                    imgv.setLayoutParams(param);
                    headPhotoLayout.addView(imgv);

                    // A cached local file is loaded through photoLoader, with the tag set for the
                    // check in avatarLoadListener. Otherwise a placeholder is shown and the remote
                    // image is requested when a URL exists.
                    if (!TextUtils.isEmpty(user.getLocalHeadImg()) && ImageUtils.isCached(user.getHeadImg(), user.getLocalHeadImg())) {
                        imgv.setTag(user.getLocalHeadImg());
                        photoLoader.loadImage(imgv, "", user.getLocalHeadImg(), avatarLoadListener);
                    } else {
                        imgv.setImageResource(R.drawable.touxiang);
                        if (!TextUtils.isEmpty(user.getHeadImg())) {
                            ImageUtils.loadAvatar(imgv, user.getHeadImg(), avatarCallback);
                        }
                    }
                }
            }

            TextView numberCountText = new TextView(this);
            numberCountText.setText(ScheduleSelectListActivity.selectedMembers.size() + "人");
            numberCountText.setTextColor(getResources().getColor(R.color.black));
            numberCountText.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
            lp.leftMargin = AppUtils.dpToPx(this, 10.0F);
            numberCountText.setLayoutParams(lp);
            headPhotoLayout.addView(numberCountText);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When a download finishes, finds each member whose headImg matches id and whose file is
     * cached. It stores the local path on that member so later rebuilds use the cached file, then
     * loads it into the view.
     */
    public class AvatarLoadCallback extends GroupAvatarLoader {
        @Override
        public void loadAvatar(String id, ImageView convertView, String filePath) {
            try {
                for (int i = 0; i < ScheduleSelectListActivity.selectedMembers.size(); i++) {
                    UserInfo user = ScheduleSelectListActivity.selectedMembers.get(i);
                    if (user.getHeadImg().equals(id) && ImageUtils.isCached(user.getHeadImg(), filePath)) {
                        user.setLocalHeadImg(filePath);
                        convertView.setTag(filePath);
                        photoLoader.loadImage(convertView, "", filePath, avatarLoadListener);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


}
