/*
 * Drives one row of a schedule list that shows either a text entry or a voice entry with a play
 * control, a progress bar and an elapsed-time label. bind fills the row from a ScheduleBaseInfo
 * and wires the play area to playItem. If needed, playItem fetches the audio path through
 * VoiceFileLoader, then plays it on the single MediaPlayer from ScheduleMediaPlayer. The static
 * currentItem is shared by every row and marks the entry now playing. A Timer writes that entry's
 * progress into it each second and, when this row shows it, asks the Handler to refresh the views;
 * stopPlayback resets it and redraws the whole list through the adapter.
 */
package com.ralnozo.zcgbim.schedule.model;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.schedule.adapter.ScheduleChoiceAdapter;
import com.ralnozo.zcgbim.schedule.util.ScheduleChangeListener;
import com.ralnozo.zcgbim.schedule.util.ScheduleMediaPlayer;
import com.ralnozo.zcgbim.voice.VoiceFileLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DingPlayerItem {

	private static int playbackState = 1;

	/**
	 * Shared by all rows; holds a blank entry until the first playback, so the timer and
	 * stopPlayback always have an object to write to.
	 */
	public static ScheduleBaseInfo currentItem = new ScheduleBaseInfo();

	/**
	 * Recreated by every startTimer call and dropped by cancelTimer, so it is non-null only while
	 * this row polls progress.
	 */
	private Timer timer;
	private TimerTask timerTask;

	private LinearLayout radioLayout;

	private LinearLayout playLayout;

	private ImageView playIcon;

	private ImageView coverView;

	private SeekBar seekBar;

	private TextView titleView;

	private TextView nameView;

	private TextView dateView;

	/**
	 * Not owned by this row: every instance gets the same player from ScheduleMediaPlayer, so
	 * stopping or resetting it here also ends audio started by any other row.
	 */
	private MediaPlayer player;

	private TextView seekTimeView;

	/**
	 * Minute precision is used both to trim the clock and to parse the send time, so the expiry
	 * check compares whole minutes.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	private CheckBox recycleCheckBox;

	private ScheduleChoiceAdapter adapter;
	private Context context;

	/**
	 * Needed because list rows are reused for different items; the timer compares it with
	 * currentItem before touching this row's views.
	 */
	private ScheduleBaseInfo boundItem;

	public DingPlayerItem(Context context, View view) {
		this.context = context;
		bindViews(view);
	}

	private void bindViews(View view) {
		player = ScheduleMediaPlayer.getInstance().getPlayer();

		nameView = (TextView) view.findViewById(R.id.tv_ding_radio_name);
		dateView = (TextView) view.findViewById(R.id.tv_ding_radio_date);

		radioLayout = (LinearLayout) view.findViewById(R.id.ll_ding_radio);
		playLayout = (LinearLayout) view.findViewById(R.id.ll_play);

		playIcon = (ImageView) view.findViewById(R.id.iv_play);

		seekTimeView = (TextView) view.findViewById(R.id.tv_seek_time);

		coverView = (ImageView) view.findViewById(R.id.iv_img);

		seekBar = (SeekBar) view.findViewById(R.id.seek);
		// Progress is display-only: the bar cannot be dragged, and neither it nor the check box
		// takes focus, so taps on the row still reach the list.
		seekBar.setEnabled(false);
		titleView = (TextView) view.findViewById(R.id.tv_ding_title);
		recycleCheckBox = (CheckBox) view.findViewById(R.id.cb_recycle);

		recycleCheckBox.setFocusable(false);
		seekBar.setFocusable(false);
	}

	/**
	 * The player is shared, so any audio is stopped here no matter which row started it.
	 */
	public void enterRecycleMode() {
		recycleCheckBox.setVisibility(View.VISIBLE);
		playLayout.setEnabled(false);
		recycleCheckBox.setEnabled(false);
		if (player.isPlaying()) {
			stopPlayback();
		}
	}

	public void exitRecycleMode() {
		recycleCheckBox.setVisibility(View.GONE);
		playLayout.setEnabled(true);
		recycleCheckBox.setChecked(false);
	}

	/**
	 * Called each time the list shows an item in this row. Flag "0100" gives the text layout and
	 * "0101" the voice layout; any other flag leaves the previous content views as they were. An
	 * exception, such as a null flag or sender, is printed, and the rest of the binding is
	 * skipped.
	 */
	public void bind(ScheduleChoiceAdapter adapter, final ScheduleBaseInfo item, int position, boolean isRecycle) {

		try {
			this.adapter = adapter;
			if (isRecycle) {
				enterRecycleMode();
			} else {
				exitRecycleMode();
			}
			boundItem = item;
			// current time cut down to whole minutes
			long nowTime = dateFormat.parse(dateFormat.format(Long.valueOf(System.currentTimeMillis()))).getTime();
			long startTime = 0;
			try {
				// If the send time cannot be parsed, startTime stays 0 and the item is drawn as
				// expired, since the current time is always later.
				startTime = dateFormat.parse(item.getTimingSendTime()).getTime();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// Runs after exitRecycleMode has cleared the box, so the item's own selection wins.
			recycleCheckBox.setChecked(item.getSelected());
			String flag = item.getFlags();
			if (flag.equals("0100")) {// 文字布丁
				UserInfo userinfo = item.getSenderUser();
				titleView.setText(item.getContent());
				if (TextUtils.equals(userinfo.getUserId(), AccountManager.getCurrentAccount().getUserId()))
					nameView.setText("我");
				else
					nameView.setText(userinfo.getNickname());
				dateView.setText(item.getTimingSendTime());

				// Expired means the send minute is already past: with the clock at 10:31 and a
				// send time of 10:30 the gray style is used, and at exactly 10:30 the normal style
				// stays.
				if (nowTime > startTime) {
					coverView.setBackgroundResource(R.drawable.ding_item_text_expire);
					titleView.setTextColor(context.getResources().getColor(R.color.detail_gray));
					nameView.setTextColor(context.getResources().getColor(R.color.detail_gray));
					dateView.setTextColor(context.getResources().getColor(R.color.detail_gray));
				} else {
					coverView.setBackgroundResource(R.drawable.ding_item_text);
					titleView.setTextColor(context.getResources().getColor(R.color.black));
					nameView.setTextColor(context.getResources().getColor(R.color.blue));
					dateView.setTextColor(context.getResources().getColor(R.color.black));
				}
				hideViews(new View[] { playLayout, seekBar, seekTimeView });
				showViews(new View[] { titleView });
				cancelTimer();
			} else if (flag.equals("0101")) {// 语音布丁
				UserInfo userinfo = item.getSenderUser();
				if (TextUtils.equals(userinfo.getUserId(), AccountManager.getCurrentAccount().getUserId()))
					nameView.setText("我");
				else
					nameView.setText(userinfo.getNickname());
				dateView.setText(item.getTimingSendTime());

				// enabled marks the item that is playing, so a row rebound during playback shows
				// the stop icon and restarts its own timer.
				if (item.getEnabled()) {
					playIcon.setBackgroundResource(R.drawable.ding_media_stop);
				} else {
					playIcon.setBackgroundResource(R.drawable.ding_media_play);
				}

				// The time label and bar are restored from the sortIndex and sendMode values that
				// the timer and stopPlayback store on the item, not read from the player.
				seekTimeView.setText(formatTime(item.getSortIndex() * 1000));
				seekBar.setProgress(item.getSendMode());
				if (item.getEnabled()) {
					startTimer();
				} else {
					cancelTimer();
				}
				if (nowTime > startTime) {
					coverView.setBackgroundResource(R.drawable.ding_item_media_expire);
					nameView.setTextColor(context.getResources().getColor(R.color.detail_gray));
					dateView.setTextColor(context.getResources().getColor(R.color.detail_gray));
					seekTimeView.setTextColor(context.getResources().getColor(R.color.detail_gray));

				} else {
					coverView.setBackgroundResource(R.drawable.ding_item_media);
					nameView.setTextColor(context.getResources().getColor(R.color.blue));
					dateView.setTextColor(context.getResources().getColor(R.color.black));
					seekTimeView.setTextColor(context.getResources().getColor(R.color.black));
				}
				hideViews(new View[] { titleView });
				showViews(new View[] { playLayout, seekBar, seekTimeView });
			}

			// Set again on every bind so the click always acts on the item now in this row.
			playLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					playItem(item);
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A tap on the playing item stops it; a tap on another item stops whatever plays and starts
	 * this one. Without a local path the voice file is loaded first, and playCallback re-enters
	 * here once the path is known.
	 */
	private void playItem(final ScheduleBaseInfo item) {

		if (TextUtils.isEmpty(item.getExtra())) {
			VoiceFileLoader loader = new VoiceFileLoader();
			loader.loadScheduleVoice(item, playCallback);
		} else {
			if (player.isPlaying() && item.getId().equals(currentItem.getId())) {
				stopPlayback();
			} else {
				String path = item.getExtra();
				if (path.isEmpty()) {
					Toast.makeText(context, "找不到播放资源！", Toast.LENGTH_SHORT).show();
				} else {
					if (player.isPlaying()) {
						stopPlayback();
					}
					// Assigned only after the previous playback has stopped, because stopPlayback
					// resets whatever currentItem points to.
					currentItem = item;
					item.setEnabled(true);
					playIcon.setBackgroundResource(R.drawable.ding_media_stop);
					try {
						// reset returns the shared player to idle so a new source can be set;
						// prepare is synchronous, so start can follow at once.
						player.reset();
						player.setDataSource(path);
						player.setAudioStreamType(AudioManager.STREAM_MUSIC);
						player.prepare();
						player.start();
						startTimer();
						player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
								stopPlayback();
							}
						});
						player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

							@Override
							public boolean onError(MediaPlayer mp, int what, int extra) {
								// Returning false leaves the error unhandled, so the player then
								// reports completion and stopPlayback runs.
								return false;
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						cancelTimer();
						item.setEnabled(false);
						currentItem = new ScheduleBaseInfo();
						playIcon.setBackgroundResource(R.drawable.ding_media_play);
						Toast.makeText(context, "找不到播放资源！", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	/**
	 * Called by VoiceFileLoader when loading ends. It plays only if the item now has a path, so an
	 * empty result does not loop back into another load.
	 */
	public ScheduleChangeListener playCallback = new ScheduleChangeListener() {

		@Override
		public void onSchedule(ScheduleBaseInfo item) {
			try {
				if (!TextUtils.isEmpty(item.getExtra())) {
					playItem(item);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Created on the thread that builds the row, normally the UI thread, so message 0 from the
	 * timer thread updates the views there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				int audioPosition = player.getCurrentPosition();
				seekTimeView.setText(formatTime(audioPosition));
				// 同时也需要设置SeekBar的进度
				int duration = player.getDuration();
				if (duration > 0) {
					// Scales milliseconds to the bar's range: at 30000 ms of 120000 ms with a max
					// of 100, the progress is 25.
					long pos = audioPosition * seekBar.getMax() / duration;
					seekBar.setProgress((int) pos);
				}
				break;
			case 1:
				playbackState = 1;

				break;
			default:
				break;
			}
		}
	};

	private static List<String> pendingIds = new ArrayList<String>();

	/**
	 * 开始定时器
	 */
	private void startTimer() {
		// A cancelled Timer cannot be scheduled again, so the old pair is always dropped first.
		// The null check then always creates a fresh Timer, whose task runs at once and then every
		// second.
		cancelTimer();
		if (timer == null) {
			timer = new Timer();
			timerTask = new TimerTask() {
				@Override
				public void run() {
					// Runs on the timer thread. It always records the position in seconds and the
					// scaled progress on currentItem, but posts a view refresh only when this row
					// still shows that item and the bar is not pressed.
					if (player != null && player.isPlaying()) {
						// 获取当前进度
						int pos = player.getCurrentPosition();
						currentItem.setSortIndex(pos / 1000);
						int max = player.getDuration();
						if (max > 0) {
							// 设置进度条
							long process = pos * seekBar.getMax() / max;
							currentItem.setSendMode((int) process);
						}

						if (boundItem.getId().equals(currentItem.getId())) {
							if (player.isPlaying()) {
								if (!seekBar.isPressed()) {
									handler.sendEmptyMessage(0);
								}
							}
						}
					}
				}
			};
		}
		timer.schedule(timerTask, 0, 1 * 1000);
	}

	/**
	 * Needs the adapter set by an earlier bind. sortIndex is set from the item's status value and
	 * sendMode is set to 0, and notifyDataSetChanged rebinds every row so the ended item loses its
	 * stop icon and progress.
	 */
	private void stopPlayback() {
		player.stop();
		cancelTimer();
		currentItem.setEnabled(false);
		currentItem.setSortIndex(currentItem.getStatus());
		currentItem.setSendMode(0);
		adapter.notifyDataSetChanged();

	}

	private void cancelTimer() {
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private void showViews(View[] views) {
		for (View view : views) {
			view.setVisibility(View.VISIBLE);
		}
	}

	private void hideViews(View[] views) {
		for (View view : views) {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Renders milliseconds as minutes and two-digit seconds, dropping the remainder: 75000 gives
	 * "1:15", 5000 gives "0:05", 3600000 gives "60:00".
	 */
	public static String formatTime(int timeMs) {
		if (timeMs / 1000 % 60 < 10)
			return timeMs / 1000 / 60 + ":0" + timeMs / 1000 % 60;
		else
			return timeMs / 1000 / 60 + ":" + timeMs / 1000 % 60;
	}

}
