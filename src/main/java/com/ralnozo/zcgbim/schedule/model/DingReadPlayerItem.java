/*
 * Shows one row of a received schedule list as a text entry or as a voice entry with play control,
 * progress bar and elapsed time. It also reports to the server that the current user has read an
 * item once its audio is available. bind sets up the row and the click path. playItem loads the
 * voice file through VoiceFileLoader when no local path exists, marks the item read, and plays it
 * on the one MediaPlayer from ScheduleMediaPlayer. The static currentItem is shared across all
 * rows; a per-row Timer stores its progress and posts UI refreshes to the Handler, and
 * stopPlayback resets it and redraws the list through the adapter.
 */
package com.ralnozo.zcgbim.schedule.model;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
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
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.schedule.adapter.ScheduleItemAdapter;
import com.ralnozo.zcgbim.schedule.util.ScheduleChangeListener;
import com.ralnozo.zcgbim.schedule.util.ScheduleMediaPlayer;
import com.ralnozo.zcgbim.voice.VoiceFileLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DingReadPlayerItem {

	private static int playbackState = 1;

	/**
	 * One entry shared by every row of this kind; blank until something plays, so stopPlayback and
	 * the timer never find it null.
	 */
	public static ScheduleBaseInfo currentItem = new ScheduleBaseInfo();

	private Timer timer;
	private TimerTask timerTask;

	/**
	 * The row whose timer tracks the playing item, so any row can cancel it.
	 */
	private static DingReadPlayerItem timerOwner;

	private LinearLayout radioLayout;

	private LinearLayout playLayout;

	private ImageView playIcon;

	private ImageView coverView;

	private SeekBar seekBar;

	private TextView titleView;

	private TextView nameView;

	private TextView dateView;

	/**
	 * The same player object is handed to every row, so calls here affect audio started by any
	 * row.
	 */
	private MediaPlayer player;

	private TextView seekTimeView;

	/**
	 * Used both to cut the clock to whole minutes and to parse the send time, so both sides of the
	 * expiry check have minute precision.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	private CheckBox recycleCheckBox;

	private ScheduleItemAdapter adapter;
	private Context context;

	/**
	 * Rows are reused, so the timer checks this against currentItem before updating this row's
	 * views.
	 */
	private ScheduleBaseInfo boundItem;

	public DingReadPlayerItem(Context context, View view) {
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
		// The bar only displays progress, and the bar and check box do not take focus, so taps on
		// the row still reach the list.
		seekBar.setEnabled(false);
		seekBar.setFocusable(false);
		titleView = (TextView) view.findViewById(R.id.tv_ding_title);
		recycleCheckBox = (CheckBox) view.findViewById(R.id.cb_recycle);
		recycleCheckBox.setFocusable(false);
	}

	/**
	 * Stops playback of any row, not only this one, because the player is shared.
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
	 * Called whenever an item is shown in this row. Flag "0100" selects the text layout and "0101"
	 * the voice layout; other flags leave the content views unchanged. Any exception, such as a
	 * null flag or sender, is printed and ends the binding early.
	 */
	public void bind(ScheduleItemAdapter adapter, final ScheduleBaseInfo item, int position, boolean isRecycle) {

		try {
			this.adapter = adapter;
			if (isRecycle) {
				enterRecycleMode();
			} else {
				exitRecycleMode();
			}
			// Runs after the recycle-mode call has cleared the box, so the item's stored selection
			// is what shows.
			recycleCheckBox.setChecked(item.getSelected());
			boundItem = item;
			// current time cut down to whole minutes
			long nowTime = dateFormat.parse(dateFormat.format(Long.valueOf(System.currentTimeMillis()))).getTime();
			long startTime = 0;
			try {
				// An unparsable send time leaves startTime at 0, so the item is drawn as expired.
				startTime = dateFormat.parse(item.getTimingSendTime()).getTime();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			this.adapter = adapter;
			String flag = item.getFlags();
			if (flag.equals("0100")) {// 文字布丁
				UserInfo userinfo = item.getSenderUser();
				titleView.setText(item.getContent());
				if (TextUtils.equals(userinfo.getUserId(), AccountManager.getCurrentAccount().getUserId()))
					nameView.setText("我");
				else
					nameView.setText(userinfo.getNickname());
				dateView.setText(item.getTimingSendTime());

				// Gray styling applies once the send minute is past: a send time of 10:30 is
				// expired from 10:31, not at 10:30.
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
			} else if (flag.equals("0101")) {// 语音布丁
				UserInfo userinfo = item.getSenderUser();
				if (TextUtils.equals(userinfo.getUserId(), AccountManager.getCurrentAccount().getUserId()))
					nameView.setText("我");
				else
					nameView.setText(userinfo.getNickname());
				dateView.setText(item.getTimingSendTime());

				// enabled marks the playing item, so a row rebound mid-playback shows the stop
				// icon and restarts its timer.
				if (item.getEnabled()) {
					playIcon.setBackgroundResource(R.drawable.ding_media_stop);
				} else {
					playIcon.setBackgroundResource(R.drawable.ding_media_play);
				}

				// The label and bar come from the sortIndex and sendMode that the timer and
				// stopPlayback write on the item.
				seekTimeView.setText(formatTime(item.getSortIndex() * 1000));
				seekBar.setProgress(item.getSendMode());
				if (item.getEnabled()) {
					startTimer();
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

			// Rewired on each bind so the click acts on the item now shown.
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
	 * Sends a GET to the read-marking endpoint with the item id and current user id on its own
	 * thread, since Android refuses network calls on the main thread. Failures are only printed
	 * and nothing waits for the result.
	 */
	private void markAsRead(final String id) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url;
				try {
					url = "Ding/DoUpdDingUserIsRead?id=" + id + "&userid=" + AccountManager.getCurrentAccount().getUserId();
					HttpHelper.getAppApi(url);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * A tap on the item that is playing stops it, and a tap on another item switches to it. An
	 * item without a path is loaded first and comes back through playCallback.
	 */
	private void playItem(final ScheduleBaseInfo item) {

		if (TextUtils.isEmpty(item.getExtra())) {
			VoiceFileLoader loader = new VoiceFileLoader();
			loader.loadScheduleVoice(item, playCallback);
		} else {
			// Sent on every tap once the path is known, including a tap that stops playback, so an
			// item can be reported read more than once.
			markAsRead(item.getId());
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
					// Set only after stopping the old playback, since stopPlayback clears
					// whichever item currentItem names.
					currentItem = item;
					try {
						item.setEnabled(true);
						playIcon.setBackgroundResource(R.drawable.ding_media_stop);
						// reset lets the shared player take a new source whatever its previous
						// state; the synchronous prepare allows start right after.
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
								// Returning false leaves the error unhandled, so the completion
								// listener fires and stopPlayback runs.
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

	private AsyncTask readTask = null;
	/**
	 * VoiceFileLoader calls this when loading ends; it plays only once a path exists, so an empty
	 * result does not start another load.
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
	 * Created on the row's constructing thread, normally the UI thread, so timer messages touch
	 * the views there.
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
					// Converts milliseconds to bar units: 30000 ms of a 120000 ms clip with a max
					// of 100 gives progress 25.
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
		// A cancelled Timer cannot be reused, so the old pair is always cleared first. The null
		// check then always builds a new Timer that fires at once and every second after.
		cancelTimer();
		if (timerOwner != null && timerOwner != this) {
			timerOwner.cancelTimer();
		}
		timerOwner = this;
		if (timer == null) {
			timer = new Timer();
			timerTask = new TimerTask() {
				@Override
				public void run() {
					// Runs on the timer thread. It always stores the position in seconds and the scaled
					// progress on currentItem, but refreshes this row only while it shows that
					// item and the bar is not pressed.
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
	 * Depends on the adapter from an earlier bind. It sets sortIndex from the item's status value
	 * and sendMode to 0, then rebinds all rows so the stopped item's icon and progress reset.
	 */
	private void stopPlayback() {
		player.stop();
		cancelTimer();
		if (timerOwner != null) {
			timerOwner.cancelTimer();
			timerOwner = null;
		}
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
	 * Milliseconds become minutes and zero-padded seconds, with the remainder dropped: 75000 gives
	 * "1:15", 5000 gives "0:05".
	 */
	public static String formatTime(int timeMs) {
		if (timeMs / 1000 % 60 < 10)
			return timeMs / 1000 / 60 + ":0" + timeMs / 1000 % 60;
		else
			return timeMs / 1000 / 60 + ":" + timeMs / 1000 % 60;
	}

}
