/*
 * Shows the signed-in user's saved cloud-disk items, lets them open, play, copy, forward or delete
 * each one, and uploads picked files as new entries. On creation a worker thread fetches the list,
 * and parseItem turns each JSON entry into a CustomServiceMessage in the shared items list.
 * refreshList then attaches local copies of downloaded files and pushes the list to
 * CloudDiskAdapter. Network calls run on new threads, and any change to items or to views is
 * posted back with runOnUiThread. One MediaPlayer plays voice items and is released in onDestroy.
 */
package com.ralnozo.zcgbim.personal.clouddisk;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.support.HttpHelper2;
import com.ralnozo.zcgbim.customserver.CustomServiceMessage;
import com.ralnozo.zcgbim.customserver.forward.ForwardMessageActivity;
import com.ralnozo.zcgbim.customserver.location.ShowLocation;
import com.ralnozo.zcgbim.customserver.photo.GalleryActivity;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.utils.FileOpener;
import com.ralnozo.zcgbim.utils.FileSizeUtil;
import com.ralnozo.zcgbim.utils.FileUtils;
import com.ralnozo.zcgbim.utils.ImageLoadListener;
import com.ralnozo.zcgbim.utils.NewFriendHint;
import com.ralnozo.zcgbim.utils.UriPathResolver;
import com.ralnozo.zcgbim.video.VideoPlayActivity;
import com.ralnozo.zcgbim.work.WorkContainerView;
import com.ralnozo.zcgbim.work.WorkMainDetail;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudDiskActivity extends BaseActivity {

	private ListView collectionListView;
	private CloudDiskAdapter adapter;
	private TextView emptyText;
	private ImageLoader photoLoader;

	private RelativeLayout loadingLayout;
	private ImageView btnAdd;
	/**
	 * Must stay a final int with a constant initializer because onActivityResult uses it as a
	 * switch case label.
	 */
	private final int pickFileRequestCode = 3;

	/**
	 * Set to the tapped item on each click; fileCallback takes its own parameter of the same name
	 * instead of reading this field.
	 */
	private CustomServiceMessage currentItem;

	/**
	 * Backs the adapter and is also handed by reference to CloudDiskSearchActivity, so it is only
	 * changed on the UI thread and each change is followed by refreshList.
	 */
	private List<CustomServiceMessage> items = new ArrayList<CustomServiceMessage>();

	/**
	 * Created with the activity and reused for every voice item through reset, setDataSource and
	 * prepare.
	 */
	private MediaPlayer player = new MediaPlayer();

	private RelativeLayout firstEnterLayout;
	private ImageView firstEnterImage;
	/**
	 * Lets onResume skip its refresh on the resume that follows onCreate, when loadCollection is
	 * already filling the list.
	 */
	private boolean firstResume = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.cloud_disk_activity);

		photoLoader = new ImageLoader(this);

		// When a clip ends on its own, the adapter's playing state is cleared so the row stops
		// showing playback.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				try {

					adapter.resetPlayingState();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		initViews();

		// Runs after initViews because it makes loadingLayout visible and its callbacks use
		// emptyText and the list view.
		loadCollection();
	}

	/**
	 * Later resumes rerun refreshList so local-file checks and the adapter reflect changes made in
	 * other screens, such as a download or a forward.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!firstResume) {
			refreshList();
		}

		firstResume = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			player.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops playback and clears the playing flags through the adapter; adapter is still null if
	 * the first load has not completed.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		try {
			if (adapter != null) {
				adapter.stopPlayback();
				adapter.resetPlayingState();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts to the UI thread, so the worker threads in loadCollection and handlePickedFile can
	 * call it directly.
	 */
	private void hideLoading() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadingLayout.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Shows the first-visit hint only when the list is empty and the NewFriendHint flag is set,
	 * then clears the flag so the hint appears once.
	 */
	public void checkEmptyState() {
		try {

			if (items.size() == 0 && NewFriendHint.isFirstEnter(this)) {
				firstEnterLayout.setVisibility(View.VISIBLE);

				NewFriendHint.setFirstEnter(false, this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the loading overlay, then fetches and parses the list off the UI thread.
	 */
	private void loadCollection() {
		loadingLayout.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {

					String url = "Chat/WoPanByItem?uid=" + AccountManager.getCurrentAccount().getUserId();
					String response = HttpHelper.getAppApi(url);
					if (!TextUtils.isEmpty(response)) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								try {
									List<CustomServiceMessage> newList = new ArrayList<CustomServiceMessage>();
									// Parsing runs inside the UI-thread runnable, so a malformed
									// response is handled there and emptyText is shown.
									JSONObject jo = new JSONObject(response);
									JSONArray dateArray = jo.getJSONArray("collectionList");
									for (int i = 0; i < dateArray.length(); i++) {
										JSONObject dateJO = dateArray.getJSONObject(i);
										parseItem(dateJO, newList);
									}
									// An empty parsed result leaves items as it was and only shows
									// the empty text; a non-empty result replaces the whole list.
									if (newList.size() > 0) {
										items.clear();
										items.addAll(newList);
										refreshList();
									} else {
										emptyText.setVisibility(View.VISIBLE);
									}

								} catch (Exception e) {
									emptyText.setVisibility(View.VISIBLE);
									e.printStackTrace();
								}

								// Runs whether parsing succeeded or failed, so the overlay is
								// always removed once a response arrives.
								hideLoading();
								checkEmptyState();
							}
						});
					} else {
						hideLoading();
					}

				} catch (Exception jsonException) {
					// Covers failures of the request itself, such as no current account or a
					// network error.
					hideLoading();
					jsonException.printStackTrace();
				}
			}
		}).start();
	}

	// Maps the server's type code to the message type and fills the matching fields
	private void parseItem(JSONObject jsonItem, List<CustomServiceMessage> itemList) {
		try {
			String id = jsonItem.getString("id");
			String type = jsonItem.getString("type");
			String strText = jsonItem.getString("strText");
			String length = jsonItem.getString("length");
			String serverDate = jsonItem.getString("serverDate");
			String fromId = jsonItem.getString("fromid");
			String nickname = jsonItem.getString("nickname");
			String headimg = jsonItem.getString("headimg");
			String dName = jsonItem.getString("dName");

			// Stays empty when the entry has no yuantu key, which only the image type reads.
			String yt = "";

			if (jsonItem.has("yuantu")) {
				yt = jsonItem.getString("yuantu");
			}

			// A missing or non-numeric TimeStamp throws before the message is built, so the entry
			// is skipped.
			long timestamp = jsonItem.getLong("TimeStamp");

			CustomServiceMessage message = new CustomServiceMessage();
			if (type.equals("5000")) {
				message.setType(9);
				message.setContent(strText);
			} else if (type.equals("5001")) {
				message.setType(10);
				message.setContent(strText);
			} else if (type.equals("5002")) {
				message.setType(11);
				message.setContent(strText);
			} else if (type.equals("0105")) {
				message.setType(6);
				message.setContent(strText);
			} else if (type.equals("0100")) {
				message.setType(1);
				message.setContent(strText);
			} else if (type.equals("0315")) {
				message.setType(100);
				message.setContent(strText);
			} else if (type.equals("0316")) {
				message.setType(101);
				message.setContent(strText);
			} else if (type.equals("0355")) {
				message.setType(102);
				message.setContent(strText);
			} else if (type.equals("0356")) {
				message.setType(103);
				message.setContent(strText);
			} else if (type.equals("0103")) {
				message.setType(2);
				message.setFilePath(strText);
				message.setExtraJson(yt);
			} else if (type.equals("0101")) {
				message.setType(3);
				message.setToUserId(strText);
				// A non-numeric length throws NumberFormatException, which the outer catch handles
				// by dropping this entry.
				message.setSortOrder(Integer.valueOf(length));
			} else if (type.equals("0108")) {
				message.setType(31);
				message.setToUserId(strText);
				message.setSortOrder(Integer.valueOf(length));
			} else if (type.equals("0104")) {
				message.setType(4);
				message.setTitle(strText);
				message.parseFilePath(strText);
				if (!TextUtils.isEmpty(dName)) {

					// A non-empty dName replaces the base name that parseFilePath derived from the
					// URL.
					message.setFileBaseName(dName);
				}
				message.setVoiceLength(length);
			}

			else if (type.equals("0102")) {
				message.setType(5);
				message.setQuoteSender(strText);
			} else if (type.equals("0106")) {
				message.setType(7);
				message.setImageUrl(strText);
				// Expects "lat,lon,name" with an optional detail part, e.g. "31.2,121.4,Park,Gate
				// 3" gives latitude 31.2, longitude 121.4, address Park and detail Gate 3; fewer
				// than three parts throws and the entry is skipped.
				String[] locationStrs = length.split(",");
				message.setLatitude(Double.valueOf(locationStrs[0]));
				message.setLongitude(Double.valueOf(locationStrs[1]));
				message.setAddress(locationStrs[2]);
				if (locationStrs.length > 3) {
					message.setDetailAddress(locationStrs[3]);
				}
			} else if (type.equals("0107")) {
				message.setType(8);
				message.setContent(strText);
				message.setMark(length);
			} else if (type.equals("0150")) {
				message.setType(12);
				message.setContent(strText);
				message.setFileSize(length);
			}

			// Set for every entry, including a type code that matched no branch, which keeps the
			// message's default type.
			message.setSenderId(id);
			message.setFromUserId(fromId);
			message.setServerDate(serverDate);
			message.setTimestamp(timestamp);
			// The head image goes into the sender-nickname field and the nickname into the
			// group-id field, the same fields the upload path fills.
			message.setSenderNickname(headimg);
			message.setGroupId(nickname);

			// Reached only when no step threw, so a bad entry never leaves a half-filled message
			// in the list.
			itemList.add(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initViews() {

		// Tapping the centre image dismisses the whole first-visit hint layout.
		firstEnterImage = (ImageView) this.findViewById(R.id.first_enter_center);
		firstEnterLayout = (RelativeLayout) this.findViewById(R.id.first_enter_image);
		firstEnterImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				firstEnterLayout.setVisibility(View.GONE);

			}
		});


		cloudDiskUrlText = (TextView) this.findViewById(R.id.cloud_disk_Url);
		emptyText = (TextView) findViewById(R.id.textViewNo);

		loadingLayout = (RelativeLayout) findViewById(R.id.RelativeLayoutJiazai);
		loadingLayout.setVisibility(View.GONE);

		// Lets the user tap the loading overlay away; the background work keeps running.
		loadingLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				loadingLayout.setVisibility(View.GONE);
			}
		});

		ImageView backBtn = (ImageView) findViewById(R.id.left_bnt);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		ImageView searchBtn = (ImageView) findViewById(R.id.btn_search);
		searchBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// The search screen gets the same list object, so its reads see later changes
					// made here.
					CloudDiskSearchActivity.allItems = items;
					Intent intent = new Intent(CloudDiskActivity.this, CloudDiskSearchActivity.class);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		btnAdd = (ImageView) findViewById(R.id.btn_add);
		btnAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {

					// Asks any app that can return an openable file of any MIME type; the result
					// comes back in onActivityResult.
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("*/*");
					intent.addCategory(Intent.CATEGORY_OPENABLE);

					startActivityForResult(intent, pickFileRequestCode);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		collectionListView = (ListView) findViewById(R.id.collection_listView);
		collectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// Position indexes items directly, which holds because the adapter is built on
					// this same list.
					CustomServiceMessage item = items.get(position);
					currentItem = item;
					// 2 image, 3/31 voice, 4 file, 5 video, 7 location, 8 link, 12 form
					switch (item.getType()) {
					case 2:
						// The gallery is opened only when the item has a sender avatar value; the
						// item is passed through a static field, not the intent.
						if (!TextUtils.isEmpty(item.getSenderAvatar())) {
							GalleryActivity.currentMessage = item;

							Intent intent = new Intent(CloudDiskActivity.this, GalleryActivity.class);
							intent.putExtra("position", "1");
							startActivity(intent);
						}

						break;
					case 31:
					case 3:
						// The starred flag acts as this item's play state: a tap flips it, so
						// tapping a playing clip stops it and tapping an idle one starts it.
						if (item.isStarred()) {

							adapter.resetPlayingState();
							item.setStarred(false);
						} else {

							adapter.resetPlayingState();
							item.setStarred(true);
						}

						refreshList();

						// Any clip still playing is stopped before the player is reset for a new
						// source.
						if (player != null && player.isPlaying()) {
							player.stop();
						}

						// prepare is synchronous, so the clip at getThumbnail is loaded before
						// start; a failure clears the flag again so the row doesn't show as
						// playing.
						if (item.isStarred() && !TextUtils.isEmpty(item.getThumbnail())) {
							try {
								player.reset();
								player.setDataSource(item.getThumbnail());
								player.prepare();
								player.start();
							} catch (Exception e) {
								e.printStackTrace();
								item.setStarred(false);
								refreshList();
							}
						}

						break;
					case 4:
						// direction: 1 downloading, 2 download failed, 3 available locally
						if (!TextUtils.isEmpty(item.getSubtitle()) && FileUtils.exists(item.getSubtitle())) {
							item.setDirection(3);
							FileOpener.openFile(new File(item.getSubtitle()), CloudDiskActivity.this);
						} else {
							// With no local copy the download starts, and fileCallback opens the
							// file or marks it failed when it finishes.
							FileUtils.downloadFile(item.getTitle(), fileCallback(item));
							item.setDirection(1);
						}
						refreshList();
						break;

					case 5:
						Intent intent = new Intent(CloudDiskActivity.this, VideoPlayActivity.class);
						intent.putExtra("videoUrl", item.getQuoteSender());// 视频播放路径
						startActivity(intent);
						break;

					case 7:
						Intent locationIntent = new Intent(CloudDiskActivity.this, ShowLocation.class);
						locationIntent.putExtra("lat", item.getLatitude());
						locationIntent.putExtra("lon", item.getLongitude());
						locationIntent.putExtra("name", item.getAddress());
						locationIntent.putExtra("address", item.getDetailAddress());
						startActivity(locationIntent);
						break;
					case 8:

						// The link text is handed to the system as a URI, and ACTION_VIEW lets any
						// app that handles it open it.
						Uri uri = Uri.parse(item.getContent());
						Intent linkIntent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(linkIntent);
						break;

					case 12:
						// Appends login parameters with the right separator, e.g. "form" becomes
						// "form?loginUserID=…" while "form?a=1" becomes "form?a=1&loginUserID=…".
						String url = item.getFileSize();
						if (url.contains("?")) {
							url += "&";
						} else {
							url += "?";
						}
						url += "loginUserID=" + AccountManager.getCurrentAccount().getUserId() + "&loginUserName=" + AccountManager.getCurrentAccount().getAccount();
						url += "&enterprise=" + WorkContainerView.enterprise + "&token=" + AccountManager.getCurrentAccount().getToken();
						Intent intentForm = new Intent(CloudDiskActivity.this, WorkMainDetail.class);
						intentForm.putExtra("loadUrl", url);
						intentForm.putExtra("isUseBrowser", false);
						startActivity(intentForm);
						break;

					default:
						break;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Returns true once the dialog is shown, which consumes the long press so the short-click
		// handler does not also run.
		collectionListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				try {

					final CustomServiceMessage item = items.get(position);
					LongClickDialog dialog = new LongClickDialog(CloudDiskActivity.this, new LongClickDialog.ActionListener() {
						@Override
						public void onDelete() {
							new Thread(new Runnable() {

								@Override
								public void run() {
									try {
										// The delete request uses the server id kept in senderId
										// by parseItem and by the upload path.
										String url = "Chat/DeleteWoPan?id=" + item.getSenderId();
										String response = HttpHelper.getAppApi(url);
										if (!TextUtils.isEmpty(response)) {
											JSONObject jo = new JSONObject(response);
											boolean flag = jo.getBoolean("flag");
											String msg = jo.getString("msg");
											// The server's message is shown whether or not the
											// delete succeeded.
											if (!TextUtils.isEmpty(msg)) {

												showToastOnActivity(msg);
											}

											// The item is removed only when the server reports
											// success, and only on the UI thread because items
											// backs the adapter.
											if (flag) {
												runOnUiThread(new Runnable() {

													@Override
													public void run() {
														items.remove(item);
														refreshList();
													}
												});
											}

										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}).start();
						}

						@Override
						public void onCopy() {
							try {

								ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
								cmb.setText(item.getContent());

								Toast.makeText(CloudDiskActivity.this, "复制成功", Toast.LENGTH_SHORT).show();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onForward() {
							try {

								ForwardMessageActivity.sharedMessage = item;
								Intent intent = new Intent(CloudDiskActivity.this, ForwardMessageActivity.class);
								startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, item);
					dialog.show();
					return true;
				} catch (Exception e) {
					e.printStackTrace();
				}

				return false;
			}
		});
	}

	/**
	 * Only a successful pick is handled; a cancelled picker returns another result code and is
	 * ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Throwable is caught so no failure while resolving or uploading the picked file
			// reaches the activity.
			case pickFileRequestCode:
				try {

					handlePickedFile(data);

				} catch (Throwable e) {
					e.printStackTrace();
				}

				break;

			default:
				break;
			}
		}
	}

	/**
	 * Turns the returned Uri into a file path, checks its size, then uploads it and records it as
	 * a new file item.
	 */
	private void handlePickedFile(Intent data) {
		String filePath = "";
		if (data != null) {
			Uri uri = data.getData();
			// A Uri with an authority is a content Uri and is resolved through its DATA column;
			// one without is read as a plain path.
			if (!TextUtils.isEmpty(uri.getAuthority())) {

				Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
				// A null cursor ends the pick silently, without the failure toast and without the
				// resolver fallback.
				if (cursor == null) {
					return;
				}
				try {
					int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					if (columnIndex >= 0 && cursor.moveToFirst()) {
						filePath = cursor.getString(columnIndex);
					}
				} finally {
					cursor.close();
				}
			} else {
				filePath = uri.getPath();
			}

			if (TextUtils.isEmpty(filePath)) {
				// Used when neither the DATA column nor the Uri path yields a value.
				filePath = UriPathResolver.getPath(this, uri);
			}
		}

		if (TextUtils.isEmpty(filePath)) {
			showToastOnActivity("获取文件失败");
			return;
		}

		File file = new File(filePath);
		long fileSize = FileSizeUtil.getFileSize(file);
		// An empty or unreadable file is dropped without a message.
		if (fileSize <= 0) {
			return;
		}

		if (FileSizeUtil.isOverLimit(fileSize)) {
			showToastOnActivity("文件超过大小限制");
			return;
		}

		final String formattedFileSize = FileSizeUtil.formatSize(fileSize);

		// 上传
		loadingLayout.setVisibility(View.VISIBLE);

		// Copied into a final local so the worker thread's anonymous class can read it.
		final String tempFilePath = filePath;

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {

					// The file is uploaded first; the returned URL is then sent to the server as
					// the new item's text.
					String httpFilePath = HttpHelper2.uploadFile(tempFilePath);
					String length = formattedFileSize;

					// A random UUID with its hyphens removed gives a 32-character hex token for
					// this insert request.
					String token = UUID.randomUUID().toString().replaceAll("-", "");
					String encodedFileUrl = Uri.encode(httpFilePath);
					String encodedSize = Uri.encode(length);
					String uid = AccountManager.getCurrentAccount().getUserId();
					// The URL and formatted size are Uri-encoded since they can contain characters
					// that would break the query string.
					String url = "Chat/InsertToWoPan?uid=" + uid + "&fromid=" + uid + "&type=0104" + "&strText=" + encodedFileUrl + "&length=" + encodedSize + "&token=" + token + "&yt=";

					String response = HttpHelper.getAppApi(url);

					if (!TextUtils.isEmpty(response)) {
						JSONObject jo = new JSONObject(response);
						String msg = jo.getString("msg");
						if (!TextUtils.isEmpty(msg)) {

							showToastOnActivity(msg);
						}
						
						boolean flag = jo.getBoolean("flag");

						if (flag) {
							// The local file is saved against its uploaded URL before the new item
							// is built and shown.
							FileUtils.saveLocalFile(tempFilePath, httpFilePath);

							final CustomServiceMessage message = new CustomServiceMessage();
							message.setType(4);
							message.setTitle(httpFilePath);
							message.parseFilePath(httpFilePath);
							message.setVoiceLength(length);
							message.setSenderId(jo.getString("id"));
							message.setFromUserId(uid);
							message.setSenderNickname(AccountManager.getCurrentAccount().getHeadImg());
							message.setServerDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
							message.setTimestamp(System.currentTimeMillis());
							message.setGroupId(AccountManager.getCurrentAccount().getNickname());

							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// Either branch puts the new item at the front, so the latest
									// upload is listed first.
									if (items.size() > 0) {
										items.add(0, message);
									} else {
										items.add(message);
									}
									refreshList();
								}
							});
						}
						// The overlay is hidden whether or not the server accepted the insert.
						hideLoading();
					} else {
						hideLoading();
						showToastOnActivity("上传失败");
					}
				} catch (Exception e) {
					hideLoading();
					e.printStackTrace();
				}

			}
		}).start();
	}

	/**
	 * Also called from onResume and from download callbacks, so it first fills in the local copies
	 * of files fetched since the last pass.
	 */
	private void refreshList() {
		try {
			for (int i = 0; i < items.size(); i++) {
				CustomServiceMessage item = items.get(i);

				// attach the local copy of files that were already downloaded
				if (item.getType() == 4) {
					if (TextUtils.isEmpty(item.getSubtitle())) {
						String filePath = FileUtils.getLocalPath(item.getTitle());
						if (FileUtils.exists(filePath)) {
							item.setSubtitle(filePath);
						}
					}
				}
			}
			// The adapter is built once on the shared list; later calls only notify it of changes.
			if (adapter == null) {
				adapter = new CloudDiskAdapter(this, items, photoLoader);
				collectionListView.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}

			// Keeps the empty text in step with the list after each load, delete, upload or
			// download.
			if (items.size() > 0) {
				emptyText.setVisibility(View.GONE);
			} else {
				emptyText.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private TextView cloudDiskUrlText;
	/**
	 * Builds a download listener bound to one item; only onFileDownloaded acts, the other
	 * callbacks are left empty.
	 */
	private ImageLoadListener fileCallback(final CustomServiceMessage currentItem) {
		return new ImageLoadListener() {
		@Override
		public void onImageDownloaded(ImageView imageView, String imageUrl) {
		}

		@Override
		public void onVoiceDownloaded(String imageUrl) {
		}

		@Override
		public void onVideoThumbnailDownloaded(String imageUrl, ImageView imageView) {
		}

		@Override
		public void onHeadPhotoDownloaded(ImageView imageView, String imageUrl) {
		}

		// A returned path that exists marks the item as local (3) and opens it; an empty or
		// missing path marks it failed (2).
		@Override
		public void onFileDownloaded(String filePath) {
			try {

				if (!TextUtils.isEmpty(filePath) && FileUtils.exists(filePath)) {
					currentItem.setSubtitle(filePath);
					currentItem.setDirection(3);
					FileOpener.openFile(new File(filePath), CloudDiskActivity.this);
				} else {
					currentItem.setDirection(2);
				}
				// Runs in both outcomes so the row shows the new direction state.
				refreshList();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	}
}
