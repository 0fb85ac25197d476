/*
 * Lists the current user's saved collection items. They are fetched from the app API on a worker
 * thread, parsed into CustomServiceMessage objects and placed in the collections list that
 * CollectionListAdapter draws. A tap opens an item according to its local type code, a long press
 * opens CollectionLongClickDialog for delete, copy or forward, and the search button passes the
 * same list to CollectionSearchActivity. One MediaPlayer plays the items of types 3 and 31; the
 * adapter stops it on pause, and onDestroy releases it. initViews must run before loadCollections,
 * because loading uses the views it binds.
 */
package com.ralnozo.zcgbim.personal.collection;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.customserver.CustomServiceMessage;
import com.ralnozo.zcgbim.customserver.forward.ForwardMessageActivity;
import com.ralnozo.zcgbim.customserver.location.ShowLocation;
import com.ralnozo.zcgbim.customserver.photo.GalleryActivity;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.utils.FileOpener;
import com.ralnozo.zcgbim.utils.FileUtils;
import com.ralnozo.zcgbim.utils.ImageLoadListener;
import com.ralnozo.zcgbim.video.VideoPlayActivity;
import com.ralnozo.zcgbim.work.WorkContainerView;
import com.ralnozo.zcgbim.work.WorkMainDetail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectionActivity extends BaseActivity {

	private CollectionListAdapter adapter;
	private ListView listView;
	private TextView emptyView;
	private ImageLoader photoManager;
	/**
	 * Backing list for the adapter and the search screen. The code shown changes it only on the UI
	 * thread.
	 */
	private List<CustomServiceMessage> collections = new ArrayList<CustomServiceMessage>();
	private CustomServiceMessage selectedMessage;
	/**
	 * One player is shared by all playable items; the item whose starred flag is set is treated as
	 * the playing one.
	 */
	private MediaPlayer mediaPlayer = new MediaPlayer();
	private RelativeLayout loadingLayout;
	/**
	 * Lets onResume skip its first refresh, because onCreate has already started a load.
	 */
	private boolean firstResume = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collection_activity);

		photoManager = new ImageLoader(this);
		// When a clip finishes, the adapter's play state is reset. The try also covers the case
		// where adapter is still null because no list has been shown yet.
		mediaPlayer.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				try {
					adapter.resetPlayState();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		initViews();
		loadCollections();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws from the in-memory list only and does not refetch from the server.
		if (!firstResume) {
			refreshList();
		}
		firstResume = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			if (adapter != null) {
				// Stops audio and clears the play state, so no row looks active when the screen
				// returns.
				adapter.stopPlayback();
				adapter.resetPlayState();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if (mediaPlayer != null) {
				// A released player cannot be reused, so releasing belongs only in onDestroy.
				mediaPlayer.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a download listener bound to one message, and only its file callback acts. When the
	 * returned path exists, it is stored as the subtitle, the direction is set to 3 and the file
	 * is opened. An empty or missing path sets the direction to 2. In both cases the list is
	 * redrawn so the row shows the new state.
	 */
	private ImageLoadListener downloadCallback(final CustomServiceMessage selectedMessage) {
		return new ImageLoadListener() {

		@Override
		public void onVoiceDownloaded(String url) {
		}

		@Override
		public void onHeadPhotoDownloaded(ImageView imageView, String Imageurl) {
		}

		@Override
		public void onVideoThumbnailDownloaded(String url, ImageView imageView) {
		}

		@Override
		public void onImageDownloaded(ImageView imageView, String imageUrl) {
		}

		@Override
		public void onFileDownloaded(String url) {
			try {
				boolean hasDownload = false;
				if (!TextUtils.isEmpty(url)) {
					if (FileUtils.exists(url)) {
						selectedMessage.setSubtitle(url);
						selectedMessage.setDirection(3);
						FileOpener.openFile(new File(url), CollectionActivity.this);
						hasDownload = true;
					}
				}

				if (!hasDownload) {
					selectedMessage.setDirection(2);
				}
				refreshList();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	}

	/**
	 * Posts to the UI thread, so it can be called both from the worker thread in loadCollections
	 * and from UI code.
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
	 * Shows the loading overlay, fetches on a worker thread and parses on the UI thread. A
	 * non-empty parse replaces the list's contents. An empty result or a parse failure shows the
	 * empty view but keeps any items already present. Every path, including an empty response or a
	 * network exception, ends by hiding the overlay.
	 */
	private void loadCollections() {
		loadingLayout.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final String url = "Chat/CollectionByItem?uid=" + AccountManager.getCurrentAccount().getUserId();
					final String response = HttpHelper.getAppApi(url);
					if (!TextUtils.isEmpty(response)) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								try {
									List<CustomServiceMessage> localList = new ArrayList<CustomServiceMessage>();
									JSONObject jsonObject = new JSONObject(response);
									JSONArray jsonArray = jsonObject.getJSONArray("collectionList");
									// Items that fail to parse are dropped inside parseCollection,
									// so localList can be shorter than the array.
									for (int index = 0; index < jsonArray.length(); ++index) {
										JSONObject obj = jsonArray.getJSONObject(index);
										parseCollection(obj, localList);
									}

									if (localList.size() > 0) {
										collections.clear();
										collections.addAll(localList);
										refreshList();
									} else {
										emptyView.setVisibility(View.VISIBLE);
									}
								} catch (Exception e) {
									emptyView.setVisibility(View.VISIBLE);
									e.printStackTrace();
								}
								hideLoading();
							}
						});
					} else {
						hideLoading();
					}
				} catch (Exception e) {
					hideLoading();
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Turns one JSON item into a message and appends it to messages. Every key read with getString
	 * or getLong is required. A missing key, or a bad number in length for codes 0101, 0108 or
	 * 0106, throws, and the whole item is skipped with only a stack trace.
	 */
	private void parseCollection(JSONObject object, List<CustomServiceMessage> messages) {
		try {
			String senderId = object.getString("id");
			String type = object.getString("type");
			String str = object.getString("strText");
			String len = object.getString("length");
			String serverDate = object.getString("serverDate");
			String from = object.getString("fromid");
			String groupUserId = object.getString("nickname");
			String userNickName = object.getString("headimg");
			String extraJson = "";
			if (object.has("yuantu")) {
				extraJson = object.getString("yuantu");
			}
			long timeStamp = object.getLong("TimeStamp");

			// Map the server's type code to the local message type
			CustomServiceMessage message = new CustomServiceMessage();
			if (type.equals("5000")) {
				message.setType(9);
				message.setContent(str);
			} else if (type.equals("5001")) {
				message.setType(10);
				message.setContent(str);
			} else if (type.equals("5002")) {
				message.setType(11);
				message.setContent(str);
			} else if (type.equals("0105")) {
				message.setType(6);
				message.setContent(str);
			} else if (type.equals("0100")) {
				message.setType(1);
				message.setContent(str);
			} else if (type.equals("0315")) {
				message.setType(100);
				message.setContent(str);
			} else if (type.equals("0316")) {
				message.setType(101);
				message.setContent(str);
			} else if (type.equals("0355")) {
				message.setType(102);
				message.setContent(str);
			} else if (type.equals("0356")) {
				message.setType(103);
				message.setContent(str);
			} else if (type.equals("0103")) {
				message.setType(2);
				message.setFilePath(str);
				message.setExtraJson(extraJson);
			} else if (type.equals("0101")) {
				message.setType(3);
				message.setToUserId(str);
				message.setSortOrder(Integer.valueOf(len));
			} else if (type.equals("0108")) {
				message.setType(31);
				message.setToUserId(str);
				message.setSortOrder(Integer.valueOf(len));
			} else if (type.equals("0104")) {
				message.setType(4);
				message.setTitle(str);
				message.parseFilePath(str);
				message.setVoiceLength(len);
			} else if (type.equals("0102")) {
				message.setType(5);
				message.setQuoteSender(str);
			} else if (type.equals("0106")) {
				message.setType(7);
				message.setImageUrl(str);
				// length holds latitude, longitude, a name and an optional detail address,
				// separated by commas. For example, "30.5,114.3,Park" gives three parts and no
				// detail address, while fewer than three parts throws and drops the item.
				String[] strings = len.split(",");
				double lat = Double.valueOf(strings[0]);
				double lon = Double.valueOf(strings[1]);
				message.setLatitude(lat);
				message.setLongitude(lon);
				message.setAddress(strings[2]);
				if (strings.length > 3) {
					message.setDetailAddress(strings[3]);
				}
			} else if (type.equals("0107")) {
				message.setType(8);
				message.setContent(str);
				message.setMark(len);
			} else if (type.equals("0150")) {
				message.setType(12);
				message.setContent(str);
				message.setFileSize(len);
			}
			// An unrecognised type code still produces a message that carries only these common
			// fields.
			message.setSenderId(senderId);
			message.setFromUserId(from);
			message.setServerDate(serverDate);
			message.setTimestamp(timeStamp);
			// Values go to these setters as they stand: headimg goes to the sender nickname and
			// nickname goes to the group id.
			message.setSenderNickname(userNickName);
			message.setGroupId(groupUserId);
			messages.add(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initViews() {
		emptyView = (TextView) findViewById(R.id.textViewNo);
		loadingLayout = (RelativeLayout) findViewById(R.id.RelativeLayoutJiazai);
		// The overlay starts hidden and can be dismissed by a tap, which does not cancel a fetch
		// in progress.
		loadingLayout.setVisibility(View.GONE);
		loadingLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadingLayout.setVisibility(View.GONE);
			}
		});

		ImageView backView = (ImageView) findViewById(R.id.left_bnt);
		backView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				CollectionActivity.this.finish();
			}
		});

		ImageView searchButton = (ImageView) findViewById(R.id.btn_search);
		searchButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					// The static field receives a reference to this same list object.
					CollectionSearchActivity.collectionItems = collections;

					Intent intent = new Intent(CollectionActivity.this, CollectionSearchActivity.class);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		listView = (ListView) findViewById(R.id.collection_listView);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {
				try {
					// position indexes collections directly, which assumes the rows are in the
					// list's order.
					final CustomServiceMessage message = (CustomServiceMessage) collections.get(position);
					selectedMessage = message;
					switch (message.getType()) {
					case 5:
						Intent quoteIntent = new Intent(CollectionActivity.this, VideoPlayActivity.class);
						quoteIntent.putExtra("videoUrl", message.getQuoteText());
						startActivity(quoteIntent);
						break;
					case 4:
						// subtitle holds the local path once the file has been downloaded.
						// Otherwise a download starts and direction is set to 1 until the callback
						// sets it to 3 or 2.
						if (!TextUtils.isEmpty(message.getSubtitle()) && FileUtils.exists(message.getSubtitle())) {
							FileOpener.openFile(new File(message.getSubtitle()), CollectionActivity.this);
						} else {
							FileUtils.downloadFile(message.getTitle(), downloadCallback(message));
							message.setDirection(1);
						}
						break;
					case 7:
						Intent intent = new Intent(CollectionActivity.this, ShowLocation.class);
						intent.putExtra("lat", message.getLatitude());
						intent.putExtra("lon", message.getLongitude());
						intent.putExtra("name", message.getAddress());
						intent.putExtra("address", message.getDetailAddress());
						startActivity(intent);
						break;
					case 2:
						// An image item with an empty avatar field is ignored. The gallery reads
						// the message from a static field rather than from the intent.
						if (!TextUtils.isEmpty(message.getSenderAvatar())) {
							GalleryActivity.currentMessage = message;
							Intent i = new Intent(CollectionActivity.this, GalleryActivity.class);
							i.putExtra("position", "1");
							startActivity(i);
						}
						break;
					case 8:
						Uri uri = Uri.parse(message.getContent());
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(it);
						break;
					case 3:
					case 31:
						// For types 3 and 31 the starred flag marks the playing row. A tap resets
						// the adapter's play state, toggles the flag, redraws and stops any
						// current playback. If the row is now marked and its thumbnail holds a
						// path, playback starts from that path; prepare runs synchronously on the
						// UI thread, and any failure unmarks the row again. A second tap on the
						// playing row therefore only stops it.
						if (message.isStarred()) {
							adapter.resetPlayState();
							message.setStarred(false);
						} else {
							adapter.resetPlayState();
							message.setStarred(true);
						}
						refreshList();
						if (mediaPlayer != null && mediaPlayer.isPlaying()) {
							mediaPlayer.stop();
						}
						if (message.isStarred()) {
							if (!TextUtils.isEmpty(message.getThumbnail())) {
								try {
									mediaPlayer.reset();
									mediaPlayer.setDataSource(message.getThumbnail());
									mediaPlayer.prepare();
									mediaPlayer.start();
								} catch (Exception e) {
									e.printStackTrace();
									message.setStarred(false);
									refreshList();
								}
							}
						}
						break;
					case 12:
						// The page address is taken from the file size field, and login details
						// are appended as query parameters. They are joined with & when the
						// address already contains ? and with ? otherwise. For example, page?a=1
						// becomes page?a=1&loginUserID=… and page becomes page?loginUserID=…
						String address = message.getFileSize();
						if (address.contains("?")) {
							address += "&";
						} else {
							address += "?";
						}
						String userId = AccountManager.getCurrentAccount().getUserId();
						String userName = AccountManager.getCurrentAccount().getAccount();
						address += "loginUserID=" + userId;
						address += "&loginUserName=" + userName;
						address += "&enterprise=" + WorkContainerView.enterprise;
						String token = AccountManager.getCurrentAccount().getToken();
						address += "&token=" + token;

						Intent intentDownload = new Intent(CollectionActivity.this, WorkMainDetail.class);
						intentDownload.putExtra("loadUrl", address);
						intentDownload.putExtra("isUseBrowser", false);
						startActivity(intentDownload);
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		listView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View arg1, final int position, long id) {
				// Returning true consumes the long press. It stays false if building or showing
				// the dialog throws.
				boolean flag = false;
				try {
					final CustomServiceMessage message = (CustomServiceMessage) collections.get(position);
					CollectionLongClickDialog longClickDialog = new CollectionLongClickDialog(CollectionActivity.this,
							new CollectionLongClickDialog.CollectionActionListener() {

								@Override
								public void onDelete() {
									// The delete request runs off the UI thread, and any server
									// message is shown. Only a true flag removes the item, on the
									// UI thread, from the list the adapter draws. A response
									// without a msg key throws before the flag is checked, so the
									// item stays.
									new Thread(new Runnable() {
										@Override
										public void run() {
											try {
												String url = "Chat/DeleteCollection?id=" + message.getSenderId();
												String response = HttpHelper.getAppApi(url);
												if (!TextUtils.isEmpty(response)) {
													JSONObject jsonObject = new JSONObject(response);
													boolean result = jsonObject.getBoolean("flag");
													String error = jsonObject.getString("msg");
													if (!TextUtils.isEmpty(error)) {
														showToastOnActivity(error);
													}

													if (result) {
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																collections.remove(message);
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
										// Copies the content field, whatever the message type.
										cmb.setText(message.getContent());
										Toast.makeText(CollectionActivity.this, "复制成功", Toast.LENGTH_SHORT).show();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onForward() {
									try {
										// The forward screen reads the message from this static
										// field, so it is set before the activity starts.
										ForwardMessageActivity.sharedMessage = message;
										Intent intent = new Intent(CollectionActivity.this,
												ForwardMessageActivity.class);
										startActivity(intent);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}, message);
					longClickDialog.show();
					flag = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return flag;
			}
		});
	}

	/**
	 * Creates the adapter on the first call and only notifies it afterwards, so the adapter keeps
	 * the same collections instance. The empty view follows the list's size.
	 */
	private void refreshList() {
		try {
			if (adapter == null) {
				adapter = new CollectionListAdapter(this, collections, photoManager);
				listView.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}

			if (collections.size() > 0) {
				emptyView.setVisibility(View.GONE);
			} else {
				emptyView.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
