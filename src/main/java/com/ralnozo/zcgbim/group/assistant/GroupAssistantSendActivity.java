/*
 * Sends one message to several contacts at once. The starting intent supplies a member count, a
 * display string of nicknames and a comma-separated list of user ids, and the user then sends text
 * with emoji, a voice recording or a gallery image. Every send path builds a GroupAssistantInfo
 * through createMessage and pushes it to each id on a worker thread, retrying a failed id a
 * limited number of times. It then stores the message through GroupAssistantStorage and finishes
 * the activity on the UI thread. The bottom bar switches between a voice-recorder mode and a text
 * mode, with an emoji pager and an extra panel sharing space with the soft keyboard; textEmpty,
 * the panel visibilities and pendingBitmap are the state these handlers share.
 */
package com.ralnozo.zcgbim.group.assistant;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.IMApplication;
import com.ralnozo.zcgbim.customserver.face.CirclePageIndicator;
import com.ralnozo.zcgbim.customserver.face.FaceGridAdapter;
import com.ralnozo.zcgbim.customserver.face.FacePagerAdapter;
import com.ralnozo.zcgbim.push.PushInfo;
import com.ralnozo.zcgbim.push.PushService;
import com.ralnozo.zcgbim.util.CallDurationTracker;
import com.ralnozo.zcgbim.utils.EmojiParser;
import com.ralnozo.zcgbim.utils.FileSizeUtil;
import com.ralnozo.zcgbim.utils.ImageUtils;
import com.ralnozo.zcgbim.utils.UriPathResolver;
import com.ralnozo.zcgbim.voice.AudioRecorder;
import com.ralnozo.zcgbim.voice.AudioRecorderButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Also serves as the touch listener for the input field, so onTouch receives touches on it.
 */
public class GroupAssistantSendActivity extends BaseActivity implements View.OnTouchListener {

	RelativeLayout rootLayout;
	private InputMethodManager inputMethodManager;
	private RelativeLayout bottomEditLayout,loadingLayout;
	private TextView titleText;// 标题
	private ImageView voiceButton, faceButton, sendButton; // 底部确定按钮
	private AudioRecorderButton recorderButton; // 音频按钮
	private ImageView photoButton;
	/**
	 * Declared final with a constant value so it can serve as a case label in onActivityResult.
	 */
	private final int pickRequestCode = 2;
	private EditText inputEdit; // 输入框
	private LinearLayout faceLayout, morePanel;
	private ViewPager facePager;
	private List<String> faceNames;
	private TextView nicknamesText;
	private TextView peopleCountText;
	/**
	 * Recipient count from the count extra; zero closes the screen in onCreate, and createMessage
	 * stores the value as the message type.
	 */
	private int memberCount = 0;
	private String nicknames;
	/**
	 * Comma-separated recipient ids; each send path splits on commas and pushes once per element,
	 * so "u1,u2" yields pushes to two ids.
	 */
	private String userIds;
	/**
	 * Blocks re-entry into the send button's click handler while it runs.
	 */
	private boolean sending = false;
	/**
	 * Static, so the recorder warm-up in initVoice runs at most once per process rather than once
	 * per activity instance.
	 */
	private static boolean voiceInitialized = false;
	/**
	 * True when the trimmed input is empty or the bar is in voice mode; while true, the send
	 * button toggles the extra panel instead of sending.
	 */
	private boolean textEmpty = false;

	/**
	 * All three extras are required; a zero count, empty nicknames or empty ids closes the screen
	 * before any view is looked up. initViews must run first because initFacePanel and
	 * showVoiceRecorder use the panels and buttons it finds, and the screen opens in voice mode.
	 * Any exception during setup also closes it.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_assistant_send_activity);

		memberCount = getIntent().getIntExtra("count", 0);
		nicknames = getIntent().getStringExtra("nicknames");
		userIds = getIntent().getStringExtra("userids");
		if (memberCount == 0 || TextUtils.isEmpty(nicknames)||
				TextUtils.isEmpty(userIds)) {
			finish();
			return;
		}
		try {
			initViews();
			initFacePanel();
			initVoice();
			showVoiceRecorder();
		} catch (Exception e) {
			finish();
			e.printStackTrace();
		}

	}

	/**
	 * After a one-second delay on a worker thread, starts a recording on the UI thread, discards
	 * it and releases the recorder; exceptions are only logged.
	 */
	private void initVoice() {
		if (!voiceInitialized) {
			// The flag is set before the thread starts, so an activity created during the delay
			// does not start a second warm-up.
			voiceInitialized = true;
			new Thread(new Runnable() {

				@Override
				public void run() {

					// 每个app只需要执行一次
					SystemClock.sleep(1000);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								AudioRecorder instance = AudioRecorder
										.getInstance();
								instance.prepareAndStart();
								instance.discardRecording();
								instance.releaseRecorder();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			}).start();
		}
	}

	private void initViews() {
		// Overlay shown while a send or image load is in progress; tapping it only hides it and
		// does not stop the work.
		loadingLayout = (RelativeLayout) findViewById(R.id.RelativeLayoutJiazai);
		loadingLayout.setVisibility(View.GONE);
		loadingLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadingLayout.setVisibility(View.GONE);
			}
		});
		peopleCountText = (TextView) findViewById(R.id.group_assistant_send_people_count);
		peopleCountText.setText("你将发送消息给" + memberCount + "位同事");
		nicknamesText = (TextView) findViewById(R.id.group_assistant_send_nicknames);
		nicknamesText.setText(nicknames);
		rootLayout = (RelativeLayout) findViewById(R.id.custom_service_list_detail_root);
		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						try {
							int heightDiff = rootLayout.getRootView()
									.getHeight() - rootLayout.getHeight();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		bottomEditLayout = (RelativeLayout) this
				.findViewById(R.id.custom_service_detail_bottom_edit_relativeLayout);
		titleText = (TextView) this.findViewById(R.id.tv_title);
		inputEdit = (EditText) findViewById(R.id.custom_service_detail_bottom_edit);
		inputEdit.setOnTouchListener(this);
		inputEdit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// Keeps the send button icon and textEmpty in line with the trimmed text, and caps
			// input at 2000 trimmed characters. With 2005 characters, the text is cut to the first
			// 2000, re-rendered through EmojiParser and the cursor placed at 2000. Replacing the
			// text calls this watcher again, which then sees 2000 characters and stops.
			public void afterTextChanged(Editable s) {
				try {
					String text = s.toString().trim();
					if (TextUtils.isEmpty(text)) {
						sendButton
								.setBackgroundResource(R.drawable.custom_service_detail_bottom_select);
						textEmpty = true;
					} else {
						sendButton
								.setBackgroundResource(R.drawable.custom_service_detail_bottom_send);
						textEmpty = false;
						if (text.length() > 2000) {
							showToastOnActivity("超过输入上限");
							String newText = text.substring(0, 2000);
							inputEdit.setText(EmojiParser.parse(
									GroupAssistantSendActivity.this, newText,
									true));
							inputEdit.setSelection(newText.length());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		faceButton = (ImageView) this
				.findViewById(R.id.custom_service_detail_bottom_face);
		faceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Opening the emoji panel hides the keyboard first; closing it also hides the
					// extra panel and brings the keyboard back.
					if (faceLayout.getVisibility() == View.GONE) {
						inputMethodManager.hideSoftInputFromWindow(
								inputEdit.getWindowToken(), 0);
						try {
							Thread.sleep(80);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						faceLayout.setVisibility(View.VISIBLE);
					} else {
						faceLayout.setVisibility(View.GONE);
						morePanel.setVisibility(View.GONE);
						inputMethodManager.showSoftInput(inputEdit, 0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		((ImageView) findViewById(R.id.btn_left))
				.setOnClickListener(finishListener);

		sendButton = (ImageView) this
				.findViewById(R.id.custom_service_detail_bottom_select);
		// Doubles as send and panel toggle: with non-blank text it sends, otherwise it opens or
		// closes the extra panel.
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// Clicks are ignored while sending is set; it is cleared again before this
					// handler returns, on both the normal and the exception path.
					if (sending) {
						return;
					}
					sending = true;

					final String text = inputEdit.getText().toString().trim();
					// Both checks must pass: in voice mode textEmpty is true even if the field
					// still holds text, and then the click only toggles the panel.
					if (!TextUtils.isEmpty(text) && !textEmpty) {
						// 发文本消息
						inputEdit.setText("");
						loadingLayout.setVisibility(View.VISIBLE);

						// Pushes run off the UI thread; the trimmed text captured above is what
						// every recipient receives.
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									GroupAssistantInfo info = createMessage();
									info.setContent(text);
									String usersids[] = userIds.split(",");
									for (int i = 0; i < usersids.length; i++) {
										sendToContact(usersids[i], text, info);
									}
									// 保存消息
									GroupAssistantStorage.addItem(info);
									GroupAssistantStorage
											.saveItems(GroupAssistantSendActivity.this);
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											finish();
										}
									});
								} catch (Exception e) {
									e.printStackTrace();
								}
								// Runs after success and after a logged exception alike, so the
								// overlay is hidden whether or not the sends went through.
								hideLoading();
							}

							// Pushes the text to one id with the code "0100". On an enabled
							// result, the push's icon and time overwrite the group name and
							// timestamp on the message. Otherwise the per-id counter is read and
							// then bumped, and the call repeats while the value read is at most 3.
							// If the counter starts at 0, an id gets up to five attempts. A
							// Throwable is logged and ends the attempts for that id.
							private void sendToContact(String toUserId,
									String text, GroupAssistantInfo info) {
								if (info == null) {
									return;
								}
								try {
									PushInfo pushInfo = new PushInfo();
									pushInfo = PushService.sendCallRequest(
											"0100", AccountManager
													.getCurrentAccount().getUserId(),
											toUserId, text, "");

									if (pushInfo.isEnabled()) {
										info.setGroupName(pushInfo.getIcon());
										info.setTimestamp(pushInfo.getTime());
									} else {
										int count = info.getCountOf(toUserId);
										info.incrementCount(toUserId);
										if (count > 3) {
										} else {
											sendToContact(toUserId, text, info);
										}
									}
								} catch (Throwable e) {
									e.printStackTrace();
								}
							}
						}).start();

					} else {
						// Blank text: if the extra panel is open, close both panels and show the
						// keyboard. Otherwise open it, hide the keyboard and switch the bar back
						// to text mode.
						if (morePanel.getVisibility() == View.VISIBLE) {
							faceLayout.setVisibility(View.GONE);
							morePanel.setVisibility(View.GONE);
							inputMethodManager.showSoftInput(inputEdit, 0);
						} else if (morePanel.getVisibility() == View.GONE) {
							morePanel.setVisibility(View.VISIBLE);
							inputMethodManager.hideSoftInputFromWindow(
									inputEdit.getWindowToken(), 0);
							showTextInput();
						}
					}
					sending = false;
				} catch (Exception e) {
					e.printStackTrace();
					sending = false;
				}
			}
		});

		voiceButton = (ImageView) this
				.findViewById(R.id.custom_service_detail_bottom_voice);
		voiceButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// The edit row's visibility tells the current mode: visible means text mode,
					// so the click switches to the recorder, and the other way round.
					if (bottomEditLayout.getVisibility() == View.VISIBLE) {
						showVoiceRecorder();
					} else {
						showTextInput();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		recorderButton = (AudioRecorderButton) this
				.findViewById(R.id.id_recorder_button);
		// Finished recordings arrive at audioFinishListener.
		recorderButton.setAudioFinishRecorderListener(audioFinishListener);

		morePanel = (LinearLayout) this
				.findViewById(R.id.custom_service_detail_bottom_select_linearLayout);

		photoButton = (ImageView) findViewById(R.id.custom_service_detail_bottom_photo_image);
		photoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pickImage();
			}
		});

		faceLayout = (LinearLayout) this.findViewById(R.id.face_ll);
		facePager = (ViewPager) this.findViewById(R.id.face_pager);
	}

	/**
	 * Recomputes textEmpty from the current field because voice mode forces it to true; without
	 * this, a field that still holds text would keep the panel-toggle behaviour.
	 */
	private void showTextInput() {
		try {
			bottomEditLayout.setVisibility(View.VISIBLE);
			recorderButton.setVisibility(View.GONE);
			voiceButton
					.setImageResource(R.drawable.custom_service_detail_bottom_voice);
			String text = inputEdit.getText().toString().trim();

			if (TextUtils.isEmpty(text)) {
				sendButton
						.setBackgroundResource(R.drawable.custom_service_detail_bottom_select);
				textEmpty = true;
			} else {
				sendButton
						.setBackgroundResource(R.drawable.custom_service_detail_bottom_send);
				textEmpty = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hides the keyboard and both panels before showing the recorder, and sets textEmpty so
	 * send-button clicks in this mode toggle the extra panel instead of sending typed text.
	 */
	private void showVoiceRecorder() {
		try {
			inputMethodManager.hideSoftInputFromWindow(
					inputEdit.getWindowToken(), 0);
			faceLayout.setVisibility(View.GONE);
			morePanel.setVisibility(View.GONE);

			bottomEditLayout.setVisibility(View.GONE);
			recorderButton.setVisibility(View.VISIBLE);
			voiceButton
					.setImageResource(R.drawable.custom_service_detail_bottom_keyboard);

			sendButton
					.setBackgroundResource(R.drawable.custom_service_detail_bottom_select);
			textEmpty = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the recipient fields from the intent extras: the count as type, nicknames as nickname
	 * and the id list as remark. The fetchServerTime callback may set the group name and timestamp
	 * on the same object, and a later successful push in sendToContact overwrites both.
	 */
	private GroupAssistantInfo createMessage() {
		final GroupAssistantInfo info = new GroupAssistantInfo();
		CallDurationTracker.fetchServerTime(new CallDurationTracker.DurationCallback() {

			@Override
			public void onTime(String groupName, long timestamp) {
				info.setGroupName(groupName);
				info.setTimestamp(timestamp);

			}
		});
		info.setType(memberCount);
		info.setNickname(nicknames);
		info.setRemark(userIds);
		return info;
	}

	/**
	 * Runs the voice send on a plain thread, following the same push, store and finish sequence as
	 * the text path, with the recording path as content.
	 */
	class VoiceFinishAysncTask {

		public void execute(final String path, final float seconds) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						GroupAssistantInfo info = createMessage();
						info.setVoicePath(path);
						// The length is truncated to whole seconds, so a 3.7-second clip is stored
						// and pushed as 3.
						info.setStatus((int) seconds);
						String usersids[] = userIds.split(",");
						for (int i = 0; i < usersids.length; i++) {
							sendToContact(usersids[i], info);
						}
						// 保存消息
						GroupAssistantStorage.addItem(info);
						GroupAssistantStorage
								.saveItems(GroupAssistantSendActivity.this);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								finish();
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
					hideLoading();
				}

				// Same attempt rule as the text path, with code "0101" and the file path plus the
				// whole seconds as push arguments.
				private void sendToContact(String toUserId,
						GroupAssistantInfo info) {
					if (info == null) {
						return;
					}
					try {
						PushInfo pushInfo = new PushInfo();
						pushInfo = PushService.sendCallRequest("0101",
								AccountManager.getCurrentAccount().getUserId(),
								toUserId, path, String
										.valueOf((int) seconds));

						if (pushInfo.isEnabled()) {
							info.setGroupName(pushInfo.getIcon());
							info.setTimestamp(pushInfo.getTime());
						} else {
							int count = info.getCountOf(toUserId);
							info.incrementCount(toUserId);
							if (count > 3) {
							} else {
								sendToContact(toUserId, info);
							}
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}).start();
		}

	}

	/**
	 * Only a recording whose file reports a positive size is sent; a zero-size result is ignored
	 * and the overlay stays hidden.
	 */
	private AudioRecorderButton.AudioFinishListener audioFinishListener = new AudioRecorderButton.AudioFinishListener() {
		@Override
		public void onFinish(final float seconds, final String path) {
			if (FileSizeUtil.getFileSize(new File(path)) > 0) {
				loadingLayout.setVisibility(View.VISIBLE);
				new VoiceFinishAysncTask().execute(path, seconds);
			}
		}

		@Override
		public void onStart() {

		}
	};

	/**
	 * The chosen image comes back through onActivityResult under pickRequestCode.
	 */
	private void pickImage() {
		// select image
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, pickRequestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks and other request codes are ignored. The overlay is shown before
		// handling, and handlePickedImage hides it again on each failure it catches.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case pickRequestCode:
				if (data != null) {
					try {
						loadingLayout.setVisibility(View.VISIBLE);
						handlePickedImage(data);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Posts to the UI thread, so worker threads can call it directly.
	 */
	private void hideLoading() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					loadingLayout.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Encodes pendingBitmap as JPEG into a new file under ImageUtils.cacheDir and recycles the
	 * bitmap. It then pushes the new file path and the original photoPath to each recipient on a
	 * worker thread. handlePickedImage must set pendingBitmap before this runs.
	 */
	private void compressAndSendImage(final String photoPath) {
		try {
			// The trailing 1 is concatenated as text after the millisecond count, not added to it.
			final String filePath = ImageUtils.cacheDir
					+ System.currentTimeMillis() + 1 + ".jpg";
			// Cuts the path before the last occurrence of the given character and creates that
			// prefix as directories, so the output stream can be opened.
			String tempPath = filePath.substring(0,
					filePath.lastIndexOf((char) 47));
			File fileDir = new File(tempPath);
			fileDir.mkdirs();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			pendingBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			// Quality starts at 100; while the result is over 200 KB, it is re-encoded at 80, 60,
			// 40, 20 and finally 0, then the loop stops whatever the size. The test uses whole
			// kilobytes, so 205,000 bytes (200 after integer division) passes, while 206,000 (201)
			// is compressed again.
			int options = 80;

			// Max size:200kb

			while ((baos.toByteArray().length) / 1024 > 200 && options >= 0) { // 循环判断如果压缩后图片是否大于200kb,大于继续压缩
				baos.reset(); // 重置baos即清空baos
				pendingBitmap
						.compress(Bitmap.CompressFormat.JPEG, options, baos); // 这里压缩options%，把压缩后的数据存放到baos中
				options -= 20;// 每次都减少20
			}

			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(filePath);
				fos.write(baos.toByteArray());
				// The bitmap is freed once its bytes are in the file, so pendingBitmap is null
				// again before the push thread starts.
				if (pendingBitmap != null && !pendingBitmap.isRecycled()) {
					pendingBitmap.recycle();
					pendingBitmap = null;
				}
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							GroupAssistantInfo info = createMessage();
							info.setPhotoPath(filePath);
							info.setImagePath(photoPath);
							String usersids[] = userIds.split(",");
							for (int i = 0; i < usersids.length; i++) {
								sendToContact(usersids[i], info);
							}
							// 保存消息
							GroupAssistantStorage.addItem(info);
							GroupAssistantStorage
									.saveItems(GroupAssistantSendActivity.this);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									finish();
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
						hideLoading();
					}

					// Code "0103" with the compressed file path and the original path joined by a
					// comma; failures follow the same attempt rule as the other paths.
					private void sendToContact(String toUserId,
							GroupAssistantInfo info) {
						if (info == null) {
							return;
						}
						try {
							PushInfo pushInfo = new PushInfo();
							pushInfo = PushService.sendCallRequest("0103",
									AccountManager.getCurrentAccount().getUserId(),
									toUserId, filePath + "," + photoPath, "");

							if (pushInfo.isEnabled()) {
								info.setGroupName(pushInfo.getIcon());
								info.setTimestamp(pushInfo.getTime());
							} else {
								int count = info.getCountOf(toUserId);
								info.incrementCount(toUserId);
								if (count > 3) {
								} else {
									sendToContact(toUserId, info);
								}
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}).start();

			} catch (Exception e) {
				hideLoading();
				e.printStackTrace();
			} finally {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					hideLoading();
					e.printStackTrace();
				}
			}
		} catch (Throwable e) {
			hideLoading();
			e.printStackTrace();
		}
	}

	/**
	 * Frees any decoded bitmap still held and clears the reference; called before a new pick is
	 * decoded.
	 */
	private void recycleBitmap() {
		if (pendingBitmap != null && !pendingBitmap.isRecycled()) {
			pendingBitmap.recycle();
			pendingBitmap = null;
		}
	}

	/**
	 * Decoded picked image, handed from handlePickedImage to compressAndSendImage; null when
	 * nothing is pending.
	 */
	private Bitmap pendingBitmap = null;

	/**
	 * Resolves the picked Uri to a path: a Uri without an authority is used as a path directly,
	 * otherwise the media DATA column is queried, with UriPathResolver as fallback. Without a
	 * path, the overlay is hidden and a toast shown. With one, the image is decoded downscaled
	 * into pendingBitmap and handed to compressAndSendImage.
	 */
	private void handlePickedImage(Intent data) {
		try {
			String imageAbsPath = "";
			if (data != null) {
				Uri uri = data.getData();
				if (TextUtils.isEmpty(uri.getAuthority())) {
					imageAbsPath = uri.getPath();
				} else {
					Cursor cursor = this.getContentResolver().query(uri,
							new String[] { MediaStore.Images.Media.DATA },
							null, null, null);
					// A null cursor ends the handling with the overlay hidden.
					if (cursor == null) {
						hideLoading();
						return;
					}
					try {
						cursor.moveToFirst();
						imageAbsPath = cursor.getString(cursor
								.getColumnIndex(MediaStore.Images.Media.DATA));
					} finally {
						cursor.close();
					}
				}
				if (TextUtils.isEmpty(imageAbsPath)) {
					imageAbsPath = UriPathResolver.getPath(this, uri);
				}

			}
			if (TextUtils.isEmpty(imageAbsPath)) {
				hideLoading();
				showToastOnActivity("获取文件失败");
			} else {
				recycleBitmap();
				// 压缩图片
				Uri uri = data.getData();
				// First pass reads only dimensions: with inJustDecodeBounds set, the decoder fills
				// outWidth and outHeight and returns no bitmap, so the stream is opened again for
				// the real decode.
				InputStream is = getContentResolver().openInputStream(uri);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				try {
					pendingBitmap = BitmapFactory
							.decodeStream(is, null, options);
				} finally {
					is.close();
				}
				// Scale follows the longer side: 1920x1080 gives 1920/480 = 4, 1080x2400 gives
				// 2400/800 = 3, and an image within its limit keeps 1.
				int maxWidth = 480;
				int maxHeight = 800;
				int width = options.outWidth;
				int height = options.outHeight;
				int scale = 1;
				if (width >= height && width > maxWidth) {
					scale = options.outWidth / maxWidth;
				} else if (width < height && height > maxHeight) {
					scale = options.outHeight / maxHeight;
				}
				// Keeps the sample size at least 1.
				scale = scale <= 0 ? 1 : scale;
				BitmapFactory.Options options2 = new BitmapFactory.Options();
				options2.inSampleSize = scale;
				is = getContentResolver().openInputStream(uri);
				try {
					pendingBitmap = BitmapFactory.decodeStream(
							is, null, options2);
				} finally {
					is.close();
				}
				compressAndSendImage(imageAbsPath);
			}
		} catch (Throwable e) {
			hideLoading();
			e.printStackTrace();
		}
	}

	/**
	 * Back first closes whichever of the extra and emoji panels is open and consumes the key; only
	 * with both closed does it reach the default handling, which can leave the screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (morePanel.getVisibility() == View.VISIBLE) {
					morePanel.setVisibility(View.GONE);
					faceLayout.setVisibility(View.GONE);
					return true;
				} else if (faceLayout.getVisibility() == View.VISIBLE) {
					morePanel.setVisibility(View.GONE);
					faceLayout.setVisibility(View.GONE);
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return super.onKeyDown(keyCode, event);
	}

	View.OnClickListener finishListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * Copies the emoji map's keys into faceNames in the key set's iteration order, which grid
	 * clicks index into, and builds three grid pages. The indicator's listener records the current
	 * page in facePageIndex, which the click handler uses to turn a cell position into a faceNames
	 * index. Both panels start hidden.
	 */
	private void initFacePanel() {
		Set<String> keySet = IMApplication.getInstance().getEmojiMap()
				.keySet();
		faceNames = new ArrayList<String>();
		faceNames.addAll(keySet);

		List<View> faceGrids = new ArrayList<View>();
		for (int i = 0; i < 3; i++) {
			faceGrids.add(createFaceGrid(i));
		}
		FacePagerAdapter adp = new FacePagerAdapter(faceGrids);
		facePager.setAdapter(adp);
		facePager.setCurrentItem(facePageIndex);
		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(facePager);
		adp.notifyDataSetChanged();
		faceLayout.setVisibility(View.GONE);
		morePanel.setVisibility(View.GONE);

		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int i) {
				facePageIndex = i;
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

	}

	/**
	 * Page shown in the emoji pager; starts at 0 and is updated by the indicator's page listener.
	 */
	private int facePageIndex = 0;

	/**
	 * Builds one seven-column page whose cells come from FaceGridAdapter for page i; drags are
	 * consumed by forbidenScroll, so the grid itself does not scroll.
	 */
	private GridView createFaceGrid(final int i) {
		GridView gv = new GridView(this);
		gv.setNumColumns(7);
		gv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gv.setBackgroundColor(Color.TRANSPARENT);
		gv.setCacheColorHint(0);
		gv.setHorizontalSpacing(1);
		gv.setVerticalSpacing(1);
		gv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		gv.setGravity(Gravity.CENTER);
		FaceGridAdapter adp = new FaceGridAdapter(this, i);
		gv.setAdapter(adp);
		gv.setOnTouchListener(forbidenScroll());
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				try {
					int index = arg2;
					// The cell at position emojiPageSize acts as delete. If the character before
					// the cursor is ']', everything from the nearest preceding '[' up to the
					// cursor goes: with "ab[xy]" and the cursor at 6, range 2 to 6 is removed,
					// leaving "ab". Otherwise one character is removed, and nothing at position 0.
					if (arg2 == IMApplication.emojiPageSize) {
						int selectionStart = inputEdit.getSelectionStart();// 获取光标所在位置
						String body = inputEdit.getText().toString();
						if (selectionStart > 0) {
							String tempStr = body.substring(selectionStart - 1,
									selectionStart);
							if ("]".equals(tempStr)) {
								int start = body.lastIndexOf("[", selectionStart - 1);
								inputEdit.getText().delete(start,
										selectionStart);
							} else {
								inputEdit.getText().delete(selectionStart - 1,
										selectionStart);
							}
						}
					} else {
						// Other cells map by page offset: position 3 on page 2 is index 2 *
						// emojiPageSize + 3. The name is inserted at the cursor, the whole text
						// re-rendered through EmojiParser, and the cursor moved past the inserted
						// name.
						index = facePageIndex * IMApplication.emojiPageSize + arg2;
						String text = inputEdit.getText().toString();
						int selectionStart = inputEdit.getSelectionStart();
						StringBuilder newText = new StringBuilder(text);
						newText.insert(selectionStart, faceNames.get(index));
						inputEdit.setText(EmojiParser.parse(
								GroupAssistantSendActivity.this,
								newText.toString(), true));
						inputEdit.setSelection(selectionStart
								+ faceNames.get(index).length());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		return gv;
	}

	/**
	 * Returns true only for ACTION_MOVE, consuming drags while presses and releases still reach
	 * the grid, so item clicks keep working.
	 */
	private View.OnTouchListener forbidenScroll() {
		return new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return event.getAction() == MotionEvent.ACTION_MOVE;
			}
		};
	}

	/**
	 * Returns false in every case, so the touched view still handles the event itself, such as
	 * cursor placement in the field. For the list view id, any touch hides the keyboard and
	 * panels; for the input field, only the release shows the keyboard and hides the panels.
	 */
	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		switch (arg0.getId()) {
		case R.id.custom_service_detail_listView:
			inputMethodManager.hideSoftInputFromWindow(
					inputEdit.getWindowToken(), 0);
			faceLayout.setVisibility(View.GONE);
			morePanel.setVisibility(View.GONE);
			break;
		case R.id.custom_service_detail_bottom_edit:
			if (arg1.getAction() == MotionEvent.ACTION_UP) {
				inputMethodManager.showSoftInput(inputEdit, 0);
				faceLayout.setVisibility(View.GONE);
				morePanel.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
		return false;
	}
}
