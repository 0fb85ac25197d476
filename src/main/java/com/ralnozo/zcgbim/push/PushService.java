/*
 * Keeps one long-lived socket to a push server and links it with HTTP chat calls, local storage,
 * notifications and call screens. connect() closes the old socket, prepares the receive runnable,
 * opens a new socket on a worker thread and restarts a 3-second heartbeat; the receive thread
 * passes every read to dispatchMessage, which splits it into delimited frames and routes each one
 * by its first four characters. Most outgoing chat sends first save a local record through
 * chatStore, then post over HTTP to get a server token, link the two with saveSession and write a
 * short notify packet on the socket. The socket, reader, writer, timer and chatSessions are
 * static, so every send and receive path shares one connection. Swaps of the connection fields
 * happen under the PushService.class lock.
 */
package com.ralnozo.zcgbim.push;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.ralnozo.zcgbim.ConnectionMonitor;
import com.ralnozo.zcgbim.MainActivity;
import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.database.MessageStore;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.support.HttpHelper2;
import com.ralnozo.zcgbim.support.AppUtils;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.friend.FriendCache;
import com.ralnozo.zcgbim.friend.FriendNewActivity;
import com.ralnozo.zcgbim.group.GroupManager;
import com.ralnozo.zcgbim.group.holder.GroupInfo;
import com.ralnozo.zcgbim.notice.NoticeActicity;
import com.ralnozo.zcgbim.customserver.ChatSession;
import com.ralnozo.zcgbim.customserver.ChatSessionManager;
import com.ralnozo.zcgbim.customserver.CustomServiceListDetail;
import com.ralnozo.zcgbim.customserver.CustomServiceMessage;
import com.ralnozo.zcgbim.customserver.allchat.MultAllAudioChatActivity;
import com.ralnozo.zcgbim.customserver.allchat.MultAllDealAudioRequestActivity;
import com.ralnozo.zcgbim.customserver.allchat.MultAllDealVideoRequestActivity;
import com.ralnozo.zcgbim.customserver.allchat.MultAllVideoChatActivity;
import com.ralnozo.zcgbim.customserver.audio.MultAudioChatActivity;
import com.ralnozo.zcgbim.customserver.audio.MultDealAudioRequestActivity;
import com.ralnozo.zcgbim.customserver.audio.SingleAudioChatActivity;
import com.ralnozo.zcgbim.customserver.audio.SingleDealAudioRequestActivity;
import com.ralnozo.zcgbim.customserver.video.MultDealVideoRequestActivity;
import com.ralnozo.zcgbim.customserver.video.MultVidoeChatActivity;
import com.ralnozo.zcgbim.customserver.video.SingleDealVideoRequestActivity;
import com.ralnozo.zcgbim.customserver.video.SingleVidoeChatActivity;
import com.ralnozo.zcgbim.util.CallDurationTracker;
import com.ralnozo.zcgbim.utils.NoticeSettings;
import com.ralnozo.zcgbim.utils.SoundHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * @function 推送服务
 */
public class PushService extends Service {

	/**
	 * Application context used by every static helper. onCreate assigns it and onStartCommand
	 * assigns it again, so the service must be created before any static send or dispatch method
	 * runs.
	 */
	private static Context appContext = null;
	/**
	 * The current connection. startSocket replaces it under the class lock, and closeConnection
	 * clears it only while it is still the socket that was being closed.
	 */
	private static Socket socket = null;
	/**
	 * Built once by startReceiveThread and reused. Each new socket starts a new Thread over this
	 * same runnable, which reads the static socket and reader and so follows the latest
	 * connection.
	 */
	private static Runnable receiveTask = null;
	/**
	 * UTF-8 reader over the current socket's input. It is swapped together with socket and writer.
	 */
	private static BufferedReader reader = null;
	/**
	 * UTF-8 writer with autoflush on. PrintWriter autoflush covers only println, printf and
	 * format, so every print(...) below is followed by an explicit flush().
	 */
	private static PrintWriter writer = null;
	/**
	 * Heartbeat timer. stopHeartbeat cancels it and sets it to null, and startHeartbeat creates a
	 * new one each time.
	 */
	private static Timer timer = null;
	/**
	 * Every notification below is posted with id 1001, so a new one replaces whatever this service
	 * showed before.
	 */
	private static NotificationManager notificationManager = null;
	/**
	 * Partial wake lock taken when the network comes back and released when it is lost or when the
	 * service is destroyed.
	 */
	private static PowerManager.WakeLock wakeLock = null;
	/**
	 * Created on first add. A CopyOnWriteArrayList lets the receive thread iterate while other
	 * threads add or remove listeners, without a ConcurrentModificationException.
	 */
	private static List<NewsListener> messageListeners = null;

	/**
	 * Chooses the handling mode for incoming chat: false means persist to chatStore and post a
	 * MainActivity notification; true means keep the message in memory and notify only when that
	 * chat is not on screen.
	 */
	public static boolean isInForeground = false;
	/**
	 * Compared with the sender id in handleChatMessage. A message for this chat while the screen
	 * is on posts no notification.
	 */
	public static String currentChatId = "";
	/**
	 * In-memory sessions, newest first. handleChatMessage moves each touched session to index 0,
	 * and onStartCommand and onDestroy replace the list with an empty one.
	 */
	public static List<ChatSession> chatSessions = new ArrayList<ChatSession>();

	/**
	 * Heartbeats sent without a "1999" reply. The timer thread raises it, the receive thread
	 * resets it, and it is volatile because both threads touch it. At 3 the next tick reconnects.
	 */
	private static volatile int heartbeatCount = 0;

	private static MessageStore chatStore = null;
	public static int retryCount = 0;

	/**
	 * Watches network state. It is created in onCreate and stopped in onDestroy.
	 */
	private ConnectionMonitor connectionMonitor;

	/**
	 * Runs once when the service is created. It prepares the shared context, store and
	 * notification channel, and hooks network changes so a lost connection is reopened when the
	 * network returns.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Assigned before anything else because the static helpers and the network listener below
		// read appContext.
		appContext = this.getApplicationContext();
		chatStore = new MessageStore(appContext);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel id "im" is the one every NotificationCompat.Builder in this class uses. From
		// API 26 a notification posted to a channel that does not exist is not shown, so the
		// channel must be created here.
		if (android.os.Build.VERSION.SDK_INT >= 26) {// 通知渠道
			notificationManager.createNotificationChannel(new android.app.NotificationChannel("im", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
		connectionMonitor = new ConnectionMonitor(this);
		connectionMonitor.setListener(new ConnectionMonitor.ConnectionListener() {
			@Override
			public void onNetworkConnected() {
				// The CPU is held awake before reconnecting so the socket thread can finish
				// opening while the screen is off.
				PushService.acquireWakeLock();
				try {
					// Reconnects only when there is no socket or it never connected, so a live
					// connection is not torn down on every connectivity callback.
					if (socket == null || !socket.isConnected()) {// 网络恢复后需要重新连接
						PushService.connect();
					}
				} catch (Throwable throwable) {
					throwable.printStackTrace();
				}
			}

			@Override
			public void onNetworkLost() {
				// Lets the device sleep while there is no network. The socket is left alone here,
				// and the heartbeat decides when to reconnect.
				PushService.releaseWakeLock();
			}
		});
	}

	/**
	 * Called on every startService. It opens the connection if needed, refreshes the shared
	 * context and store, clears the in-memory sessions in background mode and starts Service2
	 * alongside.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// Same check as the network listener. A repeated start on a live socket does not
			// reconnect.
			if (socket == null || !socket.isConnected()) {
				connect();// 连接服务器
			}
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}

		appContext = this.getApplicationContext();
		chatStore = new MessageStore(appContext);
		// In background mode incoming messages are persisted by handleChatMessage, so starting
		// from an empty list does not lose stored history.
		if (!isInForeground) {
			chatSessions = new ArrayList<ChatSession>();
		}

		Intent service2start = new Intent(appContext, Service2.class);
		appContext.startService(service2start);

		// The base Service implementation decides the return value, and it is a sticky mode, so
		// the system recreates the service after killing it.
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}

	/**
	 * Returns true only when the socket exists, is connected and both its output and the socket
	 * itself are still open. Otherwise it starts a reconnect and returns false, so the caller
	 * skips this send. connect works on background threads, so a later send may find the new
	 * socket. It is synchronized on the class, the same lock used for the field swap in
	 * startSocket.
	 */
	private synchronized static boolean isConnected() {
		boolean isOk = false;
		try {
			if (socket != null && socket.isConnected() && !socket.isOutputShutdown() && !socket.isClosed()) {
				isOk = true;
			} else {
				connect();
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		return isOk;
	}

	/**
	 * Check used by the one-to-one senders. For "0999", "0900" and "0000" it only tests the socket
	 * and never calls connect, because those codes are sent by the heartbeat, closeConnection and
	 * startSocket, which are themselves part of connecting; reconnecting from there would re-enter
	 * connect. For example, a heartbeat on a dead socket just returns false, and heartbeatCount
	 * keeps rising until the timer reconnects at 3. Any other code goes through isConnected and
	 * may start a reconnect.
	 */
	private synchronized static boolean checkConnection(String code) {
		boolean isOk = false;
		try {
			if ("0999".equals(code) || "0900".equals(code) || "0000".equals(code)) {
				if (socket != null && socket.isConnected() && !socket.isOutputShutdown() && !socket.isClosed()) {
					isOk = true;
				}
			} else {
				isOk = isConnected();
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		return isOk;
	}

	// 用socket 建立服务器链接
	private synchronized static void connect() {
		try {
			if (!AccountManager.isLoggedIn()) {
				// Tries to restore a saved session first, so a service restarted by the system can
				// reconnect without the UI logging in again.
				AccountManager.loadAccount(appContext);
			}
			if (AccountManager.isLoggedIn()) {// 有用户登录才能建立连接
				// startSocket calls the same method again when PushPacketBuilder.serverIp,
				// serverPort or AppUtils.BASE_URL is still empty.
				BaseActivity.getLoginCompanyData(appContext);
				closeConnection(false);
				// Only builds the runnable. startSocket starts the thread after the new reader
				// exists.
				startReceiveThread();
				startSocket();
				// startHeartbeat would also stop an existing timer, but calling stopHeartbeat here
				// also sets heartbeatCount back to 0 before the new schedule starts.
				stopHeartbeat();
				startHeartbeat();// 开启心跳包
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Creates a partial wake lock tagged with this class name and acquires it with no timeout, so
	 * it holds until releaseWakeLock runs.
	 */
	private static void acquireWakeLock() {
		PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PushService.class.getName());
		wakeLock.acquire();
	}

	/**
	 * Tolerates repeated calls. After the first release the reference is null, so later calls do
	 * nothing.
	 */
	private static void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	/**
	 * Builds the reader loop once and keeps it in receiveTask; it does not start a thread. Each
	 * run reads until end of stream or an I/O error, giving every received chunk first to
	 * dispatchMessage and then to each registered listener.
	 */
	private static void startReceiveThread() {
		try {
			if (receiveTask == null) {
				receiveTask = new Runnable() {
					@Override
					public void run() {
						try {
							// A 20480-char buffer. One read may return several delimited frames at
							// once, and dispatchMessage separates them.
							char[] buffers = new char[20480];
							int nCharNum = 0;
							while (true) {
								// Reads the static socket and reader on each pass, so the loop
								// works against whatever connection was last published.
								if (!socket.isClosed() && socket.isConnected() && !socket.isInputShutdown()) {
									nCharNum = reader.read(buffers, 0, buffers.length);
									if (nCharNum != -1) {
										// The whole buffer is turned into a String and only the
										// first nCharNum chars are kept. For example, a read of 30
										// chars keeps indexes 0 to 29 and drops leftover chars
										// from earlier, longer reads.
										String message = new String(buffers).substring(0, nCharNum);
										// State such as sessions and the heartbeat counter is
										// updated before listeners see the raw text.
										dispatchMessage(message);
										// Null until the first addMessageListener call.
										if (messageListeners != null) {
											for (NewsListener listener : messageListeners) {
												listener.onNewsReceived(message);
											}
										}
									} else {
										break;// 连接已被服务器关闭，由心跳重连
									}
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				};
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Removes every notification this app posted through the shared manager. It does nothing
	 * before onCreate has set the manager.
	 */
	public static void cancelAllNotifications() {
		try {
			if (notificationManager != null) {
				notificationManager.cancelAll();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Shuts the push stack down in order: clears the badge, stops network monitoring and Service2,
	 * releases the wake lock, closes the socket with a logout packet, stops the heartbeat, removes
	 * the chat notification and empties the in-memory sessions.
	 */
	@Override
	public void onDestroy() {
		try {
			SoundHelper.updateBadge(appContext, 0, null);
			connectionMonitor.stop();
		
			Intent service2start = new Intent(PushService.this, Service2.class);
			stopService(service2start);
			
			releaseWakeLock();
			// The true flag makes the close thread send "0900" on the old connection before
			// closing it.
			closeConnection(true);
			stopHeartbeat();
			if (notificationManager != null) {
				// 1001 is the id every notification in this class uses.
				notificationManager.cancel(1001);
				stopForeground(true);
			}
			chatSessions = new ArrayList<ChatSession>();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Schedules a tick every 3000 ms, starting 3000 ms after the call. While fewer than 3
	 * heartbeats are unanswered, a tick counts up and sends "0999"; a "1999" frame resets the
	 * count. With no replies, the ticks at 3, 6 and 9 s send and raise the count to 3, and the
	 * tick at 12 s calls connect. connect cancels this timer and resets the count; cancelling a
	 * Timer from inside its own task lets the running task finish.
	 */
	private static void startHeartbeat() {
		try {
			// Guards direct callers so two timers never send heartbeats at once.
			if (timer != null) {
				stopHeartbeat();
			}
			timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					if (heartbeatCount >= 3) {
						connect();// 重新连接
						// After a reconnect, friend and group data are marked stale because pushes
						// could have been missed while the link was down.
						FriendCache.needsRefresh = true;
						GroupManager.needsRefresh = true;
					} else {
						heartbeatCount++;
						sendCommand("0999", "", "", "", "");// 发送心跳包
					}
					log("心跳包" + heartbeatCount);
				}
			}, 3000, 3000);
		} catch (Exception ex) {
			log("心跳包计时器异常");
			ex.printStackTrace();
		}
	}

	private static void log(String msg) {
	}

	/**
	 * Cancels the timer and always resets the missed-heartbeat counter, even when no timer was
	 * running.
	 */
	private static void stopHeartbeat() {
		try {
			if (timer != null) {
				timer.cancel();
			}
			timer = null;
			heartbeatCount = 0;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Closes the given connection without blocking the caller. The current socket, reader and
	 * writer are captured on the calling thread, and a worker thread optionally sends the logout
	 * code and then closes them. The static fields are cleared only if socket still equals the
	 * captured one, so a newer socket published by startSocket in the meantime is kept. The catch
	 * block clears them the same way, so a failed close still drops the old references.
	 */
	private static void closeConnection(final boolean isLogout) {
		final Socket oldSocket = socket;
		final BufferedReader oldReader = reader;
		final PrintWriter oldWriter = writer;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (isLogout) {
						// Goes through sendCommand, whose checkConnection treats "0900" as
						// check-only, so logging out never starts a reconnect.
						sendCommand("0900", "", "", "", "");
					}
					if (oldSocket != null) {
						oldSocket.close();
					}
					if (oldReader != null) {
						oldReader.close();
					}
					if (oldWriter != null) {
						oldWriter.close();
					}
					// Same lock that startSocket holds while publishing, so the comparison and the
					// reset cannot interleave with a swap.
					synchronized (PushService.class) {
						if (socket == oldSocket) {
							socket = null;
							reader = null;
							writer = null;
						}
					}
				} catch (Exception ex) {
					log("关闭socket异常");
					synchronized (PushService.class) {
						if (socket == oldSocket) {
							socket = null;
							reader = null;
							writer = null;
						}
					}
					ex.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Opens the socket on a new thread, since Android does not allow network I/O on the main
	 * thread. The socket, reader and writer are published together under the class lock. The
	 * reader thread starts only after that, and the registration packet is sent last so the writer
	 * already exists.
	 */
	private static void startSocket() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// If server settings are still missing, they are loaded before the socket is
					// opened.
					if (TextUtils.isEmpty(PushPacketBuilder.serverIp) || PushPacketBuilder.serverPort == 0 || TextUtils.isEmpty(AppUtils.BASE_URL)) {
						BaseActivity.getLoginCompanyData(appContext);
					}
					Socket newSocket = new Socket(PushPacketBuilder.serverIp, PushPacketBuilder.serverPort);
					// Turns on TCP keep-alive as well as the app-level heartbeat.
					newSocket.setKeepAlive(true);
					synchronized (PushService.class) {
						socket = newSocket;
						reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "utf-8"));
						writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "utf-8")), true);
					}
					// The receive runnable reads the static reader, so it has to start after the
					// assignment just above.
					new Thread(receiveTask).start();
					ChatSessionManager.isEnabled = true;
					// Registration: sendCallCommandWithValue builds "0000" + padded user id +
					// account token for this code.
					sendCommand("0000", AccountManager.getCurrentAccount().getUserId(), "", "", "");// 发送注册指令
					log("初始化socket");
				} catch (Exception ex) {
					log("初始化socket失败");
					ex.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Saves a plain text message (local type 1) to chatStore as the last message of a new session
	 * and returns its local token. The token is a random 32-hex-char id: the UUID's 36 chars minus
	 * its 4 dashes. It is set before anything that can throw, so a failure later, such as a
	 * non-numeric toUserId, still returns the token but saves nothing.
	 */
	public static String sendChatMessage(String msgType, String fromUserId, String toUserId, String content, String extra, boolean isGroup) {
		String token = "";
		try {
			token = UUID.randomUUID().toString().replaceAll("-", "");
			CustomServiceMessage chatMsg = new CustomServiceMessage();
			chatMsg.setToken(token);
			chatMsg.setValid(true);
			chatMsg.setContent(content);
			chatMsg.setRemark(extra);
			chatMsg.setType(1);
			// A new SimpleDateFormat on each call, because that class is not safe to share across
			// threads and these methods run on several.
			String serverDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			chatMsg.setServerDate(serverDate);
			chatMsg.setTimestamp(System.currentTimeMillis());
			chatMsg.setFromUserId(fromUserId);

			ChatSession session = new ChatSession(isGroup);
			// toUserId must parse as an int. Session ids are numeric throughout, as in
			// handleChatMessage.
			session.setId(Integer.valueOf(toUserId).intValue());
			session.setLastMessage(chatMsg);
			chatStore.saveMessage(session);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return token;
	}

	/**
	 * Saves a local copy of an outgoing message before it is sent and returns its local token. The
	 * protocol code picks the local type and the field that receives content; for example, "0101"
	 * stores content as the thumbnail, type 3, and extra parsed as an int sort order, so "12"
	 * becomes 12. Codes not listed return "" and save nothing. A parse failure in extra is caught
	 * and still returns the token without saving.
	 */
	public static String sendTypedMessage(String msgType, String fromUserId, String toUserId, String content, String extra, boolean isGroup) {
		String token = "";
		try {
			token = UUID.randomUUID().toString().replaceAll("-", "");
			CustomServiceMessage chatMsg = new CustomServiceMessage();
			chatMsg.setToken(token);
			chatMsg.setValid(true);

			// Code-to-type map, kept the same in sendTypedMessageWithValue, handleChatMessage and
			// handleOfflineMessage: 5000→9, 5001→10, 5002→11, 0105→6, 0100→1, 0315→100, 0316→101,
			// 0355→102, 0356→103, 0103→2, 0101→3, 0108→31, 0102→5, 0104→4, 0106→7, 0107→8,
			// 0150→12.
			if (msgType.equals("5000")) {
				chatMsg.setType(9);
				chatMsg.setContent(content);
			} else if (msgType.equals("5001")) {
				chatMsg.setType(10);
				chatMsg.setContent(content);
			} else if (msgType.equals("5002")) {
				chatMsg.setType(11);
				chatMsg.setContent(content);
			} else if ("0105".equals(msgType)) {
				chatMsg.setContent(content);
				chatMsg.setType(6);
			} else if ("0100".equals(msgType)) {// 文本
				chatMsg.setContent(content);
				chatMsg.setType(1);
			} else if (msgType.equals("0315")) {
				chatMsg.setType(100);
				chatMsg.setContent(content);
			} else if (msgType.equals("0316")) {
				chatMsg.setType(101);
				chatMsg.setContent(content);
			} else if (msgType.equals("0355")) {
				chatMsg.setType(102);
				chatMsg.setContent(content);
			} else if (msgType.equals("0356")) {
				chatMsg.setType(103);
				chatMsg.setContent(content);
			} else if ("0103".equals(msgType)) {// 图片
				// Image content is "thumbnail[,original]". For example, "a.jpg,b.jpg" stores a.jpg
				// as the first field and b.jpg as the local path, and a single path leaves the
				// local path unset.
				String[] photoStrs = content.split(",");
				chatMsg.setSenderAvatar(photoStrs[0]);
				if (photoStrs.length > 1) {
					chatMsg.setLocalPath(photoStrs[1]);
				}
				chatMsg.setType(2);
			} else if ("0101".equals(msgType)) {// 语音
				chatMsg.setThumbnail(content);
				chatMsg.setType(3);
				chatMsg.setSortOrder(Integer.valueOf(extra));
			} else if ("0108".equals(msgType)) {
				chatMsg.setThumbnail(content);
				chatMsg.setType(31);
				chatMsg.setSortOrder(Integer.valueOf(extra));
			} else if ("0102".equals(msgType)) {// 视频
				chatMsg.setQuoteText(content);
				chatMsg.setType(5);
			} else if ("0104".equals(msgType)) {// 文件
				chatMsg.setSubtitle(content);
				chatMsg.setType(4);
				chatMsg.setVoiceLength(extra);
			} else if ("0106".equals(msgType)) {// 定位
				chatMsg.setVoiceUrl(content);
				chatMsg.setType(7);
				// Location extra is "lat,lng,address[,detail]". For example, "31.2,121.5,Road"
				// gives 31.2, 121.5 and "Road". Fewer than three parts throws, which is caught, so
				// nothing is saved.
				String[] locs = extra.split(",");
				chatMsg.setLatitude(Double.valueOf(locs[0]));
				chatMsg.setLongitude(Double.valueOf(locs[1]));
				chatMsg.setAddress(locs[2]);
				if (locs.length > 3) {
					chatMsg.setDetailAddress(locs[3]);
				}
			} else if ("0107".equals(msgType)) {// 链接
				chatMsg.setContent(content);
				chatMsg.setType(8);
				chatMsg.setMark(extra);
			} else if (msgType.equals("0150")) {
				chatMsg.setType(12);
				chatMsg.setContent(content);
				chatMsg.setFileSize(extra);
			} else {
				// Control codes such as "0999" or "0210" land here. The empty return tells callers
				// that no local record was made.
				return "";
			}
			String serverDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			chatMsg.setServerDate(serverDate);
			chatMsg.setTimestamp(System.currentTimeMillis());
			chatMsg.setFromUserId(fromUserId);

			ChatSession session = new ChatSession(isGroup);
			session.setId(Integer.valueOf(toUserId));
			session.setLastMessage(chatMsg);
			chatStore.saveMessage(session);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return token;
	}

	/**
	 * Same mapping as sendTypedMessage, with the extra peer argument filling a second field for
	 * media types: the file path for images, the voice URL for voice, the quote sender for video,
	 * the title for files and the image URL for locations. Used by the senders whose media is
	 * already uploaded.
	 */
	private static String sendTypedMessageWithValue(String msgType, String fromUserId, String toUserId, String content, String peer, String extra, boolean isGroup) {
		String token = "";
		try {
			token = UUID.randomUUID().toString().replaceAll("-", "");
			CustomServiceMessage chatMsg = new CustomServiceMessage();
			chatMsg.setToken(token);
			chatMsg.setValid(true);

			if (msgType.equals("5000")) {
				chatMsg.setType(9);
				chatMsg.setContent(content);
			} else if (msgType.equals("5001")) {
				chatMsg.setType(10);
				chatMsg.setContent(content);
			} else if (msgType.equals("5002")) {
				chatMsg.setType(11);
				chatMsg.setContent(content);
			} else if ("0105".equals(msgType)) {
				chatMsg.setContent(content);
				chatMsg.setType(6);
			} else if ("0100".equals(msgType)) {// 文本
				chatMsg.setContent(content);
				chatMsg.setType(1);
			} else if (msgType.equals("0315")) {
				chatMsg.setType(100);
				chatMsg.setContent(content);
			} else if (msgType.equals("0316")) {
				chatMsg.setType(101);
				chatMsg.setContent(content);
			} else if (msgType.equals("0355")) {
				chatMsg.setType(102);
				chatMsg.setContent(content);
			} else if (msgType.equals("0356")) {
				chatMsg.setType(103);
				chatMsg.setContent(content);
			} else if ("0103".equals(msgType)) {// 图片
				String[] photoStrs = content.split(",");
				// peer follows the same "first[,second]" split as content, with the second part
				// going into the extra JSON field.
				String[] fileStrs = peer.split(",");
				chatMsg.setSenderAvatar(photoStrs[0]);
				chatMsg.setFilePath(fileStrs[0]);
				if (photoStrs.length > 1) {
					chatMsg.setLocalPath(photoStrs[1]);
				}
				if (fileStrs.length > 1) {
					chatMsg.setExtraJson(fileStrs[1]);
				}
				chatMsg.setType(2);
			} else if ("0101".equals(msgType)) {// 语音
				chatMsg.setThumbnail(content);
				chatMsg.setVoiceUrl(peer);
				chatMsg.setType(3);
				chatMsg.setSortOrder(Integer.valueOf(extra));
			} else if (msgType.equals("0108")) {
				chatMsg.setThumbnail(content);
				chatMsg.setVoiceUrl(peer);
				chatMsg.setType(31);
				chatMsg.setSortOrder(Integer.valueOf(extra));
			} else if ("0102".equals(msgType)) {// 视频
				chatMsg.setQuoteText(content);
				chatMsg.setQuoteSender(peer);
				chatMsg.setType(5);
			} else if ("0104".equals(msgType)) {// 文件
				chatMsg.setSubtitle(content);
				chatMsg.setTitle(peer);
				chatMsg.setType(4);
				chatMsg.setVoiceLength(extra);
			} else if ("0106".equals(msgType)) {// 定位
				chatMsg.setVoiceUrl(content);
				chatMsg.setImageUrl(peer);
				chatMsg.setType(7);
				String[] locs = extra.split(",");
				chatMsg.setLatitude(Double.valueOf(locs[0]));
				chatMsg.setLongitude(Double.valueOf(locs[1]));
				chatMsg.setAddress(locs[2]);
				if (locs.length > 3) {
					chatMsg.setDetailAddress(locs[3]);
				}
			} else if ("0107".equals(msgType)) {// 链接
				chatMsg.setContent(content);
				chatMsg.setType(8);
				chatMsg.setMark(extra);
			} else if (msgType.equals("0150")) {
				chatMsg.setType(12);
				chatMsg.setContent(content);
				chatMsg.setFileSize(extra);
			} else {
				return "";
			}
			String serverDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			chatMsg.setServerDate(serverDate);
			chatMsg.setTimestamp(System.currentTimeMillis());
			chatMsg.setFromUserId(fromUserId);

			ChatSession session = new ChatSession(isGroup);
			session.setId(Integer.valueOf(toUserId));
			session.setLastMessage(chatMsg);
			chatStore.saveMessage(session);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return token;
	}

	/**
	 * Group send that creates a new local record. It delegates with an empty msgId, and strType
	 * reaches buildRequest0200 as its last argument.
	 */
	public static PushInfo sendMessage(String msgType, String fromUserId, String toUserId, String oldPath, String strText, String strType) {
		return sendAndStore(msgType, fromUserId, toUserId, oldPath, strText, strType, "");
	}

	/**
	 * Group send. With no smallPath it is a plain sendAndStore, where extra becomes the text and
	 * token the packet's last argument. With smallPath, the media is already uploaded, so there is
	 * no upload step: it saves a local record with both paths, posts to the group API, links the
	 * local id to the server token and writes a "0200"-type notify packet. enabled ends up as the
	 * server's flag, or false when anything fails or there is no connection.
	 */
	public static PushInfo sendMessageWithToken(String msgType, String fromUserId, String toUserId, String path, String smallPath, String extra, String token) {
		PushInfo pushInfo = null;
		if (TextUtils.isEmpty(smallPath)) {
			pushInfo = sendAndStore(msgType, fromUserId, toUserId, path, extra, token, "");
		} else {
			pushInfo = new PushInfo();
			String content = "", tokenId = "";
			boolean enabled = false;
			long timer = 0;
			try {
				String msgId = "";
				if (TextUtils.isEmpty(msgId)) {
					msgId = sendTypedMessageWithValue(msgType, fromUserId, toUserId, path, smallPath, extra, true);
				}

				// The local token goes back in content and the uploaded path in type, so the
				// caller can match the result to its pending item.
				pushInfo.setContent(msgId);
				pushInfo.setType(smallPath);
				if (isConnected()) {
					String packet = "";
					if ("0103".equals(msgType)) {
						String[] photoStrs = smallPath.split(",");
						// Image uploads arrive as "thumbnail[,original]". The original part is
						// sent as an empty string when absent.
						String result = HttpHelper.postGroupMessage(msgType, fromUserId, toUserId, photoStrs[0], extra, photoStrs.length > 1 ? photoStrs[1] : "");
						if (!TextUtils.isEmpty(result)) {
							JSONObject json = new JSONObject(result);
							tokenId = json.getString("token");
							content = json.getString("serDate");
							timer = json.getLong("TimeStmp");
							enabled = json.getBoolean("flag");
							// A server token of "DELETE" is passed back in link. Nothing is stored
							// and no packet is written for it.
							if ("DELETE".equals(tokenId)) {
								pushInfo.setLink(tokenId);
								packet = "";
							} else {
								// Links the local record (msgId) to the server token and stores
								// the server date and time on it.
								chatStore.saveSession(msgId, tokenId, smallPath, content, timer);
								packet = PushPacketBuilder.buildRequest0200(fromUserId, toUserId, tokenId, token);
								pushInfo.setTitle(tokenId);
								pushInfo.setIcon(content);
								pushInfo.setTime(timer);
							}
						} else {
							packet = "";
							enabled = false;
						}
					} else if ("0101".equals(msgType) || "0108".equals(msgType)) {
						String result = HttpHelper.postGroupMessage(msgType, fromUserId, toUserId, smallPath, extra);
						if (!TextUtils.isEmpty(result)) {
							JSONObject json = new JSONObject(result);
							tokenId = json.getString("token");
							content = json.getString("serDate");
							timer = json.getLong("TimeStmp");
							enabled = json.getBoolean("flag");
							if ("DELETE".equals(tokenId)) {
								pushInfo.setLink(tokenId);
							} else {
								chatStore.saveSession(msgId, tokenId, smallPath, content, timer);
								packet = PushPacketBuilder.buildRequest0200(fromUserId, toUserId, tokenId, token);
								pushInfo.setTitle(tokenId);
								pushInfo.setIcon(content);
								pushInfo.setTime(timer);
							}
						}
					} else if ("0102".equals(msgType)) {
						String result = HttpHelper.postGroupMessage(msgType, fromUserId, toUserId, smallPath, extra);
						if (!TextUtils.isEmpty(result)) {
							JSONObject json = new JSONObject(result);
							tokenId = json.getString("token");
							content = json.getString("serDate");
							timer = json.getLong("TimeStmp");
							enabled = json.getBoolean("flag");
							if ("DELETE".equals(tokenId)) {
								pushInfo.setLink(tokenId);
							} else {
								chatStore.saveSession(msgId, tokenId, smallPath, content, timer);
								packet = PushPacketBuilder.buildRequest0200(fromUserId, toUserId, tokenId, token);
								pushInfo.setTitle(tokenId);
								pushInfo.setIcon(content);
								pushInfo.setTime(timer);
							}
						}
					} else if ("0104".equals(msgType)) {
						String result = HttpHelper.postGroupMessage(msgType, fromUserId, toUserId, smallPath, extra);
						if (!TextUtils.isEmpty(result)) {
							JSONObject json = new JSONObject(result);
							tokenId = json.getString("token");
							content = json.getString("serDate");
							timer = json.getLong("TimeStmp");
							enabled = json.getBoolean("flag");
							if ("DELETE".equals(tokenId)) {
								pushInfo.setLink(tokenId);
							} else {
								chatStore.saveSession(msgId, tokenId, smallPath, content, timer);
								packet = PushPacketBuilder.buildRequest0200(fromUserId, toUserId, tokenId, token);
								pushInfo.setTitle(tokenId);
								pushInfo.setIcon(content);
								pushInfo.setTime(timer);
							}
						}
					} else if ("0106".equals(msgType)) {
						String result = HttpHelper.postGroupMessage(msgType, fromUserId, toUserId, smallPath, extra);
						if (!TextUtils.isEmpty(result)) {
							JSONObject json = new JSONObject(result);
							tokenId = json.getString("token");
							content = json.getString("serDate");
							timer = json.getLong("TimeStmp");
							enabled = json.getBoolean("flag");
							if ("DELETE".equals(tokenId)) {
								pushInfo.setLink(tokenId);
							} else {
								chatStore.saveSession(msgId, tokenId, smallPath, content, timer);
								packet = PushPacketBuilder.buildRequest0200(fromUserId, toUserId, tokenId, token);
								pushInfo.setTitle(tokenId);
								pushInfo.setIcon(content);
								pushInfo.setTime(timer);
							}
						}
					}
					if (!TextUtils.isEmpty(packet)) {
						// Each packet is prefixed with the same delimiter that dispatchMessage
						// splits on, so several packets can share one stream read on the far side.
						writer.print("\u307c\u2228" + packet);
						writer.flush();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Set after the try block so the result reports false on any exception.
			pushInfo.setEnabled(enabled);
		}
		return pushInfo;
	}

	/**
	 * Socket-only command with no HTTP call and no local record. "0202" or "0203" builds code +
	 * path(20) + context(20) + formId + "," + smallPath, and "0191" or "0192" builds code +
	 * path(20) + smallPath(20) + formId. Other codes write nothing. The result always reports
	 * enabled false.
	 */
	public static PushInfo sendCommandMessage(String msgType, String path, String smallPath, String context, String formId) {
		PushInfo pushInfo = new PushInfo();
		try {
			if (isConnected()) {
				String token = "";

				if ("0202".equals(msgType) || "0203".equals(msgType)) {
					token = msgType + PushPacketBuilder.padField(path, 20) + PushPacketBuilder.padField(context, 20) + formId + "," + smallPath;
				}
				if ("0191".equals(msgType) || "0192".equals(msgType)) {
					token = msgType + PushPacketBuilder.padField(path, 20) + PushPacketBuilder.padField(smallPath, 20) + formId;
				}

				if (!TextUtils.isEmpty(token)) {
					writer.print("\u307c\u2228" + token);
					writer.flush();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		pushInfo.setEnabled(false);
		return pushInfo;
	}

	/**
	 * Group send of a text-type call record: a local copy via sendChatMessage, an HTTP post where
	 * strText goes in the seventh argument, and then a "0200"-type packet with strType as its last
	 * argument.
	 */
	public static PushInfo sendGroupCallCommand(String msgType, String fromUserId, String toUserId, String oldPath, String strText, String strType) {
		PushInfo pushInfo = new PushInfo();
		boolean enabled = false;
		try {
			String msgId = sendChatMessage(msgType, fromUserId, toUserId, oldPath, strText, true);
			pushInfo.setContent(msgId);
			if (isConnected()) {
				String result = HttpHelper.postGroupMessage(msgType, fromUserId, toUserId, oldPath, "", "", strText);
				String packet;
				if (!TextUtils.isEmpty(result)) {
					JSONObject json = new JSONObject(result);
					String tokenId = json.getString("token");
					String content = json.getString("serDate");
					long timer = json.getLong("TimeStmp");
					enabled = json.getBoolean("flag");
					if ("DELETE".equals(tokenId)) {
						pushInfo.setLink(tokenId);
						packet = "";
					} else {
						chatStore.saveSession(msgId, tokenId, "", content, timer);
						packet = PushPacketBuilder.buildRequest0200(fromUserId, toUserId, tokenId, strType);
						pushInfo.setTitle(tokenId);
						pushInfo.setIcon(content);
						pushInfo.setTime(timer);
					}
				} else {
					packet = "";
					enabled = false;
				}
				if (!TextUtils.isEmpty(packet)) {
					writer.print("\u307c\u2228" + packet);
					writer.flush();
				}
			} else {
				enabled = false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		pushInfo.setEnabled(enabled);
		return pushInfo;
	}

	/**
	 * Shortcut with an empty strType, so sendCallCommandWithValue makes a new local record.
	 * Control codes such as "0999" are not in sendTypedMessage's map, so they store nothing and
	 * only the packet goes out.
	 */
	public static PushInfo sendCommand(String msgType, String fromUserId, String toUserId, String oldPath, String strText) {
		return sendCallCommandWithValue(msgType, fromUserId, toUserId, oldPath, strText, "");
	}

	/**
	 * One-to-one counterpart of sendMessageWithToken: it uses postLeaveMessage and
	 * buildRequest0100 instead of the group calls. With empty strText it delegates, passing
	 * strType as the text and an empty strType so a new local record is made. Otherwise strText
	 * holds already-uploaded paths and nothing is uploaded.
	 */
	public static PushInfo sendSecondaryMessage(String msgType, String fromUserId, String toUserId, String oldPath, String strText, String strType) {
		PushInfo pushInfo = null;
		if (TextUtils.isEmpty(strText)) {
			pushInfo = sendCallCommandWithValue(msgType, fromUserId, toUserId, oldPath, strType, "");
		} else {
			pushInfo = new PushInfo();
			String content = "", tokenId = "";
			boolean enabled = false;
			long timer = 0;
			try {
				String msgId = "";
				if (TextUtils.isEmpty(msgId)) {
					// The false flag files the local record as a one-to-one session.
					msgId = sendTypedMessageWithValue(msgType, fromUserId, toUserId, oldPath, strText, strType, false);
				}
				pushInfo.setContent(msgId);
				pushInfo.setType(strText);
				if (isConnected()) {
					String packet = "";
					if ("0103".equals(msgType)) {
						String[] photoStrs = strText.split(",");
						// Same "thumbnail[,original]" split as the group path, posted to the
						// one-to-one endpoint.
						String result = HttpHelper.postLeaveMessage(msgType, fromUserId, toUserId, photoStrs[0], strType, photoStrs.length > 1 ? photoStrs[1] : "");
						if (!TextUtils.isEmpty(result)) {
							JSONObject json = new JSONObject(result);
							tokenId = json.getString("token");
							content = json.getString("serDate");
							timer = json.getLong("TimeStmp");
							enabled = json.getBoolean("flag");
							if ("DELETE".equals(tokenId)) {
								pushInfo.setLink(tokenId);
								packet = "";
							} else {
								chatStore.saveSession(msgId, tokenId, strText, content, timer);
								// One-to-one packets carry only sender, receiver and server token,
								// with no extra argument.
								packet = PushPacketBuilder.buildRequest0100(fromUserId, toUserId, tokenId);
								pushInfo.setTitle(tokenId);
								pushInfo.setIcon(content);
								pushInfo.setTime(timer);
							}
						} else {
							packet = "";
							enabled = false;
						}
					} else if ("0101".equals(msgType) || "0108".equals(msgType)) {
						String result = HttpHelper.postLeaveMessage(msgType, fromUserId, toUserId, strText, strType);
						if (!TextUtils.isEmpty(result)) {
							JSONObject json = new JSONObject(result);
							tokenId = json.getString("token");
							content = json.getString("serDate");
							timer = json.getLong("TimeStmp");
							enabled = json.getBoolean("flag");
							if ("DELETE".equals(tokenId)) {
								pushInfo.setLink(tokenId);
							} else {
								chatStore.saveSession(msgId, tokenId, strText, content, timer);
								packet = PushPacketBuilder.buildRequest0100(fromUserId, toUserId, tokenId);
								pushInfo.setTitle(tokenId);
								pushInfo.setIcon(content);
								pushInfo.setTime(timer);
							}
						}
					} else if ("0102".equals(msgType)) {
						String result = HttpHelper.postLeaveMessage(msgType, fromUserId, toUserId, strText, strType);
						if (!TextUtils.isEmpty(result)) {
							JSONObject json = new JSONObject(result);
							tokenId = json.getString("token");
							content = json.getString("serDate");
							timer = json.getLong("TimeStmp");
							enabled = json.getBoolean("flag");
							if ("DELETE".equals(tokenId)) {
								pushInfo.setLink(tokenId);
							} else {
								chatStore.saveSession(msgId, tokenId, strText, content, timer);
								packet = PushPacketBuilder.buildRequest0100(fromUserId, toUserId, tokenId);
								pushInfo.setTitle(tokenId);
								pushInfo.setIcon(content);
								pushInfo.setTime(timer);
							}
						}
					} else if ("0104".equals(msgType)) {
						String result = HttpHelper.postLeaveMessage(msgType, fromUserId, toUserId, strText, strType);
						if (!TextUtils.isEmpty(result)) {
							JSONObject json = new JSONObject(result);
							tokenId = json.getString("token");
							content = json.getString("serDate");
							timer = json.getLong("TimeStmp");
							enabled = json.getBoolean("flag");
							if ("DELETE".equals(tokenId)) {
								pushInfo.setLink(tokenId);
							} else {
								chatStore.saveSession(msgId, tokenId, strText, content, timer);
								packet = PushPacketBuilder.buildRequest0100(fromUserId, toUserId, tokenId);
								pushInfo.setTitle(tokenId);
								pushInfo.setIcon(content);
								pushInfo.setTime(timer);
							}
						}
					} else if ("0106".equals(msgType)) {
						String result = HttpHelper.postLeaveMessage(msgType, fromUserId, toUserId, strText, strType);
						if (!TextUtils.isEmpty(result)) {
							JSONObject json = new JSONObject(result);
							tokenId = json.getString("token");
							content = json.getString("serDate");
							timer = json.getLong("TimeStmp");
							enabled = json.getBoolean("flag");
							if ("DELETE".equals(tokenId)) {
								pushInfo.setLink(tokenId);
							} else {
								chatStore.saveSession(msgId, tokenId, strText, content, timer);
								packet = PushPacketBuilder.buildRequest0100(fromUserId, toUserId, tokenId);
								pushInfo.setTitle(tokenId);
								pushInfo.setIcon(content);
								pushInfo.setTime(timer);
							}
						}
					}
					if (!TextUtils.isEmpty(packet)) {
						writer.print("\u307c\u2228" + packet);
						writer.flush();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			pushInfo.setEnabled(enabled);
		}
		return pushInfo;
	}

	/**
	 * Socket-only signalling for codes "0350" to "0353", "0302" and "0303". All use code +
	 * from(20) + to(20) + oldPath, and other codes write nothing. The result always reports
	 * enabled false.
	 */
	public static PushInfo sendSpecialMessage(String msgType, String fromUserId, String toUserId, String oldPath) {
		PushInfo pushInfo = new PushInfo();
		try {
			if (isConnected()) {
				String token = "";
				if ("0350".equals(msgType) || "0351".equals(msgType) || "0352".equals(msgType) || "0353".equals(msgType)) {
					token = msgType + PushPacketBuilder.padField(fromUserId, 20) + PushPacketBuilder.padField(toUserId, 20) + oldPath;
				} else if ("0302".equals(msgType)) {
					token = msgType + PushPacketBuilder.padField(fromUserId, 20) + PushPacketBuilder.padField(toUserId, 20) + oldPath;
				} else if ("0303".equals(msgType)) {
					token = msgType + PushPacketBuilder.padField(fromUserId, 20) + PushPacketBuilder.padField(toUserId, 20) + oldPath;
				}
				if (!TextUtils.isEmpty(token)) {
					writer.print("\u307c\u2228" + token);
					writer.flush();
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		pushInfo.setEnabled(false);
		return pushInfo;
	}

	/**
	 * Same as sendSpecialMessage for codes "0310" to "0313", "0300" and "0301".
	 */
	public static PushInfo sendSpecialCommand(String msgType, String fromUserId, String toUserId, String oldPath) {
		PushInfo pushInfo = new PushInfo();
		try {
			if (isConnected()) {
				String token = "";
				if ("0310".equals(msgType) || "0311".equals(msgType) || "0312".equals(msgType) || "0313".equals(msgType)) {
					token = msgType + PushPacketBuilder.padField(fromUserId, 20) + PushPacketBuilder.padField(toUserId, 20) + oldPath;
				} else if ("0300".equals(msgType)) {
					token = msgType + PushPacketBuilder.padField(fromUserId, 20) + PushPacketBuilder.padField(toUserId, 20) + oldPath;
				} else if ("0301".equals(msgType)) {
					token = msgType + PushPacketBuilder.padField(fromUserId, 20) + PushPacketBuilder.padField(toUserId, 20) + oldPath;
				}
				if (!TextUtils.isEmpty(token)) {
					writer.print("\u307c\u2228" + token);
					writer.flush();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		pushInfo.setEnabled(false);
		return pushInfo;
	}

	/**
	 * For group calls, also posts the signal over HTTP. Codes 0410, 0510, 0414 and 0514 post with
	 * type 0315, and 0412, 0413, 0512 and 0513 with type 0316. Then, group or not, it hands off to
	 * sendVideoCommand for the socket packet. Note that serverIp doubles as the arrayIds
	 * parameter.
	 */
	public static PushInfo sendVideoSignal(String msgType, String fromUserId, String toUserId, String nickName, String supportUserId, String serverIp, String conferenceId, boolean isGroup) {
		try {
			if (isGroup) {
				// Checks the socket directly instead of calling isConnected, so this path never
				// starts a reconnect.
				if (!(socket == null || !socket.isConnected() || socket.isOutputShutdown())) {
					String data = "";
					if ("0410".equals(msgType) || "0411".equals(msgType) || "0412".equals(msgType) || "0413".equals(msgType)) {
						data = msgType + PushPacketBuilder.padField(fromUserId, 20) + PushPacketBuilder.padField(nickName, 20) + conferenceId + serverIp;
					} else if ("0510".equals(msgType) || "0511".equals(msgType) || "0512".equals(msgType) || "0513".equals(msgType)) {
						data = msgType + PushPacketBuilder.padField(fromUserId, 20) + conferenceId + serverIp;
					} else if ("0414".equals(msgType)) {
						data = msgType + PushPacketBuilder.padField(fromUserId, 20) + PushPacketBuilder.padField(nickName, 20) + conferenceId + "," + serverIp;
					} else if ("0514".equals(msgType)) {
						data = msgType + PushPacketBuilder.padField(fromUserId, 20) + conferenceId + "," + serverIp;
					}
					if ("0410".equals(msgType) || "0510".equals(msgType) || "0414".equals(msgType) || "0514".equals(msgType)) {
						// replaceFirst swaps the first '0' for '1', turning for example "0410…"
						// into "1410…", the form dispatchMessage handles for incoming group video.
						// Uri.encode makes it safe for a query string.
						String token = "Chat/SendGroupVideoMessage?userid=" + fromUserId + "&arrayIds=" + serverIp + "&type=0315&remark=" + Uri.encode(data.replaceFirst("0", "1"));
						HttpHelper.getAppApi(token);
					} else if ("0412".equals(msgType) || "0413".equals(msgType) || "0512".equals(msgType) || "0513".equals(msgType)) {
						String token = "Chat/SendGroupVideoMessage?userid=" + fromUserId + "&arrayIds=" + serverIp + "&type=0316&remark=" + Uri.encode(data.replaceFirst("0", "1"));
						HttpHelper.getAppApi(token);
					}
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		return sendVideoCommand(msgType, fromUserId, toUserId, nickName, supportUserId, serverIp, conferenceId);
	}

	/**
	 * Builds the video call packet. "0410" to "0413" use code + from(20) + nickName(20) +
	 * conferenceId + serverIp; the "05xx" group drops nickName; "0414" and "0514" put a comma
	 * before serverIp. Incoming "1410" frames are read at offsets 4, 24, 44 and 76, which fits
	 * this layout when conferenceId is 32 chars. The result always reports enabled false.
	 */
	public static PushInfo sendVideoCommand(String msgType, String fromUserId, String toUserId, String nickName, String supportUserId, String serverIp, String conferenceId) {
		PushInfo pushInfo = new PushInfo();
		try {
			// The double negation reads as: socket not null, connected, and output still open. No
			// reconnect is attempted.
			if (!(!(socket != null && socket.isConnected()) || socket.isOutputShutdown())) {
				String token = "";
				if ("0410".equals(msgType) || "0411".equals(msgType) || "0412".equals(msgType) || "0413".equals(msgType)) {
					token = msgType + PushPacketBuilder.padField(fromUserId, 20) + PushPacketBuilder.padField(nickName, 20) + conferenceId + serverIp;
				} else if ("0510".equals(msgType) || "0511".equals(msgType) || "0512".equals(msgType) || "0513".equals(msgType)) {
					token = msgType + PushPacketBuilder.padField(fromUserId, 20) + conferenceId + serverIp;
				} else if ("0414".equals(msgType)) {
					token = msgType + PushPacketBuilder.padField(fromUserId, 20) + PushPacketBuilder.padField(nickName, 20) + conferenceId + "," + serverIp;
				} else if ("0514".equals(msgType)) {
					token = msgType + PushPacketBuilder.padField(fromUserId, 20) + conferenceId + "," + serverIp;
				}
				if (!TextUtils.isEmpty(token)) {
					writer.print("\u307c\u2228" + token);
					writer.flush();
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		pushInfo.setEnabled(false);
		return pushInfo;
	}

	/**
	 * Audio counterpart of sendVideoCommand with the same layouts. "0459" shares the "0450"
	 * layout. The result always reports enabled false.
	 */
	public static PushInfo sendAudioCommand(String msgType, String fromUserId, String toUserId, String nickName, String supportUserId, String serverIp, String conferenceId) {
		PushInfo pushInfo = new PushInfo();
		try {
			if (!(!(socket != null && socket.isConnected()) || socket.isOutputShutdown())) {
				String token = "";
				if ("0450".equals(msgType) || "0451".equals(msgType) || "0452".equals(msgType) || "0453".equals(msgType) || "0459".equals(msgType)) {
					token = msgType + PushPacketBuilder.padField(fromUserId, 20) + PushPacketBuilder.padField(nickName, 20) + conferenceId + serverIp;
				} else if ("0550".equals(msgType) || "0551".equals(msgType) || "0552".equals(msgType) || "0553".equals(msgType)) {
					token = msgType + PushPacketBuilder.padField(fromUserId, 20) + conferenceId + serverIp;
				} else if ("0454".equals(msgType)) {
					token = msgType + PushPacketBuilder.padField(fromUserId, 20) + PushPacketBuilder.padField(nickName, 20) + conferenceId + "," + serverIp;
				} else if ("0554".equals(msgType)) {
					token = msgType + PushPacketBuilder.padField(fromUserId, 20) + conferenceId + "," + serverIp;
				}
				if (!TextUtils.isEmpty(token)) {
					writer.print("\u307c\u2228" + token);
					writer.flush();
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		pushInfo.setEnabled(false);
		return pushInfo;
	}

	/**
	 * One-to-one send that uploads local files itself and keeps no local record and no saveSession
	 * link; the caller handles that. Text-like codes are posted as they are; media codes upload
	 * first and post the returned server path, which also goes back in type (and the original in
	 * extra for images).
	 */
	public static PushInfo sendCallRequest(String msgType, String fromUserId, String toUserId, String oldPath, String strText) {
		PushInfo pushInfo = new PushInfo();
		String content = "", tokenId = "";
		long timer = 0;
		boolean enabled = false;
		try {
			// checkConnection lets the heartbeat, logout and register codes skip reconnecting, but
			// none of those are handled below, so here it behaves like isConnected.
			if (checkConnection(msgType)) {
				String packet = "";
				// 调用上传文件的方法并获取返回的绝对路径
				if ("0100".equals(msgType) || "0107".equals(msgType) || "0356".equals(msgType) || "0355".equals(msgType) || "0316".equals(msgType) || "0315".equals(msgType) || "0150".equals(msgType)) {
					String result = HttpHelper.postLeaveMessage(msgType, fromUserId, toUserId, oldPath, strText);
					if (!TextUtils.isEmpty(result)) {
						JSONObject json = new JSONObject(result);
						tokenId = json.getString("token");
						content = json.getString("serDate");
						timer = json.getLong("TimeStmp");
						enabled = json.getBoolean("flag");
						if ("DELETE".equals(tokenId)) {
							pushInfo.setLink(tokenId);
							packet = "";
						} else {
							packet = PushPacketBuilder.buildRequest0100(fromUserId, toUserId, tokenId);
							pushInfo.setTitle(tokenId);
							pushInfo.setIcon(content);
							pushInfo.setTime(timer);
						}
					} else {
						packet = "";
						enabled = false;
					}
				} else if ("0103".equals(msgType)) {
					String[] photoStrs = oldPath.split(",");
					// oldPath is "thumbnail[,original]". Each non-empty part is uploaded
					// separately.
					String smallPath = photoStrs[0], originalLocalPath = photoStrs.length > 1 ? photoStrs[1] : "", originalPath = "";
					smallPath = HttpHelper2.uploadFile(smallPath);
					if (!TextUtils.isEmpty(originalLocalPath)) {
						originalPath = HttpHelper2.uploadFile(originalLocalPath);
					}
					// Posts only if there was no original or its upload returned a path, and the
					// thumbnail upload succeeded. For example, "t.jpg,o.jpg" with a failed upload
					// of o.jpg posts nothing and leaves enabled false.
					if (TextUtils.isEmpty(originalLocalPath) || !TextUtils.isEmpty(originalPath)) {
						if (!TextUtils.isEmpty(smallPath)) {
							String result = HttpHelper.postLeaveMessage(msgType, fromUserId, toUserId, smallPath, strText, originalPath);
							if (!TextUtils.isEmpty(result)) {
								JSONObject json = new JSONObject(result);
								tokenId = json.getString("token");
								content = json.getString("serDate");
								timer = json.getLong("TimeStmp");
								enabled = json.getBoolean("flag");
								if ("DELETE".equals(tokenId)) {
									pushInfo.setLink(tokenId);
								} else {
									packet = PushPacketBuilder.buildRequest0100(fromUserId, toUserId, tokenId);
									pushInfo.setTitle(tokenId);
									pushInfo.setIcon(content);
									pushInfo.setTime(timer);
									pushInfo.setType(smallPath);
									pushInfo.setExtra(originalPath);
								}
							}
						}
					}
				} else if ("0101".equals(msgType) || "0108".equals(msgType)) {
					String smallPath = HttpHelper2.uploadFile(oldPath);
					if (!TextUtils.isEmpty(smallPath)) {
						String result = HttpHelper.postLeaveMessage(msgType, fromUserId, toUserId, smallPath, strText);
						if (!TextUtils.isEmpty(result)) {
							JSONObject json = new JSONObject(result);
							tokenId = json.getString("token");
							content = json.getString("serDate");
							timer = json.getLong("TimeStmp");
							enabled = json.getBoolean("flag");
							if ("DELETE".equals(tokenId)) {
								pushInfo.setLink(tokenId);
							} else {
								packet = PushPacketBuilder.buildRequest0100(fromUserId, toUserId, tokenId);
								pushInfo.setTitle(tokenId);
								pushInfo.setIcon(content);
								pushInfo.setTime(timer);
								pushInfo.setType(smallPath);
							}
						}
					}
				} else if ("0102".equals(msgType)) {
					String smallPath = HttpHelper2.uploadFile(oldPath);
					if (!TextUtils.isEmpty(smallPath)) {
						String result = HttpHelper.postLeaveMessage(msgType, fromUserId, toUserId, smallPath, strText);
						if (!TextUtils.isEmpty(result)) {
							JSONObject json = new JSONObject(result);
							tokenId = json.getString("token");
							content = json.getString("serDate");
							timer = json.getLong("TimeStmp");
							enabled = json.getBoolean("flag");
							if ("DELETE".equals(tokenId)) {
								pushInfo.setLink(tokenId);
							} else {
								packet = PushPacketBuilder.buildRequest0100(fromUserId, toUserId, tokenId);
								pushInfo.setTitle(tokenId);
								pushInfo.setIcon(content);
								pushInfo.setTime(timer);
								pushInfo.setType(smallPath);
							}
						}
					}
				} else if ("0104".equals(msgType)) {
					String smallPath = HttpHelper2.uploadFile(oldPath);
					if (!TextUtils.isEmpty(smallPath)) {
						String result = HttpHelper.postLeaveMessage(msgType, fromUserId, toUserId, smallPath, strText);
						if (!TextUtils.isEmpty(result)) {
							JSONObject json = new JSONObject(result);
							tokenId = json.getString("token");
							content = json.getString("serDate");
							timer = json.getLong("TimeStmp");
							enabled = json.getBoolean("flag");
							if ("DELETE".equals(tokenId)) {
								pushInfo.setLink(tokenId);
							} else {
								packet = PushPacketBuilder.buildRequest0100(fromUserId, toUserId, tokenId);
								pushInfo.setTitle(tokenId);
								pushInfo.setIcon(content);
								pushInfo.setTime(timer);
								pushInfo.setType(smallPath);
							}
						}
					}
				} else if ("0106".equals(msgType)) {
					String smallPath = HttpHelper2.uploadFile(oldPath);
					if (!TextUtils.isEmpty(smallPath)) {
						String result = HttpHelper.postLeaveMessage(msgType, fromUserId, toUserId, smallPath, strText);
						if (!TextUtils.isEmpty(result)) {
							JSONObject json = new JSONObject(result);
							tokenId = json.getString("token");
							content = json.getString("serDate");
							timer = json.getLong("TimeStmp");
							enabled = json.getBoolean("flag");
							if ("DELETE".equals(tokenId)) {
								pushInfo.setLink(tokenId);
							} else {
								packet = PushPacketBuilder.buildRequest0100(fromUserId, toUserId, tokenId);
								pushInfo.setTitle(tokenId);
								pushInfo.setIcon(content);
								pushInfo.setTime(timer);
								pushInfo.setType(smallPath);
							}
						}
					}
				}
				if (!TextUtils.isEmpty(packet)) {
					writer.print("\u307c\u2228" + packet);
					writer.flush();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		pushInfo.setEnabled(enabled);
		return pushInfo;
	}

	/**
	 * One-to-one counterpart of sendGroupCallCommand: a local text record via sendChatMessage, an
	 * HTTP post with strText in the seventh argument and a "0100"-type notify packet.
	 */
	public static PushInfo sendCallCommand(String msgType, String fromUserId, String toUserId, String oldPath, String strText) {
		PushInfo pushInfo = new PushInfo();
		String content = "", tokenId = "";
		long timer = 0;
		boolean enabled = false;
		try {

			String msgId = sendChatMessage(msgType, fromUserId, toUserId, oldPath, strText, false);
			pushInfo.setContent(msgId);

			if (checkConnection(msgType)) {
				String packet;
				String result = HttpHelper.postLeaveMessage(msgType, fromUserId, toUserId, oldPath, "", "", strText);
				if (!TextUtils.isEmpty(result)) {
					JSONObject json = new JSONObject(result);
					tokenId = json.getString("token");
					content = json.getString("serDate");
					timer = json.getLong("TimeStmp");
					enabled = json.getBoolean("flag");
					if ("DELETE".equals(tokenId)) {
						pushInfo.setLink(tokenId);
						packet = "";
					} else {
						chatStore.saveSession(msgId, tokenId, "", content, timer);
						packet = PushPacketBuilder.buildRequest0100(fromUserId, toUserId, tokenId);
						pushInfo.setTitle(tokenId);
						pushInfo.setIcon(content);
						pushInfo.setTime(timer);
					}
				} else {
					packet = "";
					enabled = false;
				}
				if (!TextUtils.isEmpty(packet)) {
					writer.print("\u307c\u2228" + packet);
					writer.flush();
				}
			} else {
				enabled = false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		pushInfo.setEnabled(enabled);
		return pushInfo;
	}

	/**
	 * Main one-to-one sender, also used for control codes. A non-empty strType is treated as an
	 * existing local id, so nothing new is stored. Otherwise a new record is made, and it is empty
	 * for codes sendTypedMessage does not map. Content codes go through HTTP, with an upload for
	 * media, and end in a "0100"-type packet; control codes build their packet directly.
	 */
	public static PushInfo sendCallCommandWithValue(String msgType, String fromUserId, String toUserId, String oldPath, String strText, String strType) {
		PushInfo pushInfo = new PushInfo();
		String content = "", tokenId = "";
		long timer = 0;
		boolean enabled = false;
		try {

			String msgId = "";
			if (TextUtils.isEmpty(strType)) {
				msgId = sendTypedMessage(msgType, fromUserId, toUserId, oldPath, strText, false);
			} else {
				msgId = strType;
			}
			pushInfo.setContent(msgId);

			if (checkConnection(msgType)) {
				String packet = "";
				if ("0000".equals(msgType)) {
					// Registration packet: code, padded user id, then the account token with no
					// separator.
					packet = msgType + PushPacketBuilder.padField(fromUserId, 20) + AccountManager.getCurrentAccount().getToken();
				} else if ("0999".equals(msgType)) {
					// A heartbeat is only the four-character code.
					packet = msgType;
				} else if ("0100".equals(msgType) || "0107".equals(msgType) || "0356".equals(msgType) || "0355".equals(msgType) || "0316".equals(msgType) || "0315".equals(msgType) || "0150".equals(msgType)) {
					String result = HttpHelper.postLeaveMessage(msgType, fromUserId, toUserId, oldPath, strText);
					if (!TextUtils.isEmpty(result)) {
						JSONObject json = new JSONObject(result);
						tokenId = json.getString("token");
						content = json.getString("serDate");
						timer = json.getLong("TimeStmp");
						enabled = json.getBoolean("flag");
						if ("DELETE".equals(tokenId)) {
							pushInfo.setLink(tokenId);
						} else {
							chatStore.saveSession(msgId, tokenId, "", content, timer);
							packet = PushPacketBuilder.buildRequest0100(fromUserId, toUserId, tokenId);
							pushInfo.setTitle(tokenId);
							pushInfo.setIcon(content);
							pushInfo.setTime(timer);
						}
					} else {
						enabled = false;
					}
				} else if ("0103".equals(msgType)) {
					String[] photoStrs = oldPath.split(",");
					String smallPath = photoStrs[0], originalLocalPath = photoStrs.length > 1 ? photoStrs[1] : "", originalPath = "";
					smallPath = HttpHelper2.uploadFile(smallPath);
					if (!TextUtils.isEmpty(originalLocalPath)) {
						originalPath = HttpHelper2.uploadFile(originalLocalPath);
					}
					if (TextUtils.isEmpty(originalLocalPath) || !TextUtils.isEmpty(originalPath)) {
						if (!TextUtils.isEmpty(smallPath)) {
							String result = HttpHelper.postLeaveMessage(msgType, fromUserId, toUserId, smallPath, strText, originalPath);
							if (!TextUtils.isEmpty(result)) {
								JSONObject json = new JSONObject(result);
								tokenId = json.getString("token");
								content = json.getString("serDate");
								timer = json.getLong("TimeStmp");
								enabled = json.getBoolean("flag");
								if ("DELETE".equals(tokenId)) {
									pushInfo.setLink(tokenId);
								} else {
									// The stored path joins both server paths as
									// "thumbnail,original", the same shape that handleChatMessage
									// reads back for images.
									chatStore.saveSession(msgId, tokenId, smallPath + "," + originalPath, content, timer);
									packet = PushPacketBuilder.buildRequest0100(fromUserId, toUserId, tokenId);
									pushInfo.setTitle(tokenId);
									pushInfo.setIcon(content);
									pushInfo.setTime(timer);
									pushInfo.setType(smallPath);
									pushInfo.setExtra(originalPath);
								}
							}
						}
					}

				} else if ("0101".equals(msgType) || "0108".equals(msgType)) {

					String smallPath = HttpHelper2.uploadFile(oldPath);
					if (!TextUtils.isEmpty(smallPath)) {
						String result = HttpHelper.postLeaveMessage(msgType, fromUserId, toUserId, smallPath, strText);
						if (!TextUtils.isEmpty(result)) {
							JSONObject json = new JSONObject(result);
							tokenId = json.getString("token");
							content = json.getString("serDate");
							timer = json.getLong("TimeStmp");
							enabled = json.getBoolean("flag");
							if ("DELETE".equals(tokenId)) {
								pushInfo.setLink(tokenId);
							} else {
								chatStore.saveSession(msgId, tokenId, smallPath, content, timer);
								packet = PushPacketBuilder.buildRequest0100(fromUserId, toUserId, tokenId);
								pushInfo.setTitle(tokenId);
								pushInfo.setIcon(content);
								pushInfo.setTime(timer);
								pushInfo.setType(smallPath);
							}
						}
					}
				} else if ("0102".equals(msgType)) {
					String smallPath = HttpHelper2.uploadFile(oldPath);
					if (!TextUtils.isEmpty(smallPath)) {
						String result = HttpHelper.postLeaveMessage(msgType, fromUserId, toUserId, smallPath, strText);
						if (!TextUtils.isEmpty(result)) {
							JSONObject json = new JSONObject(result);
							tokenId = json.getString("token");
							content = json.getString("serDate");
							timer = json.getLong("TimeStmp");
							enabled = json.getBoolean("flag");
							if ("DELETE".equals(tokenId)) {
								pushInfo.setLink(tokenId);
							} else {
								chatStore.saveSession(msgId, tokenId, smallPath, content, timer);
								packet = PushPacketBuilder.buildRequest0100(fromUserId, toUserId, tokenId);
								pushInfo.setTitle(tokenId);
								pushInfo.setIcon(content);
								pushInfo.setTime(timer);
								pushInfo.setType(smallPath);
							}
						}
					}
				} else if ("0104".equals(msgType)) {
					String smallPath = HttpHelper2.uploadFile(oldPath);
					if (!TextUtils.isEmpty(smallPath)) {
						String result = HttpHelper.postLeaveMessage(msgType, fromUserId, toUserId, smallPath, strText);
						if (!TextUtils.isEmpty(result)) {
							JSONObject json = new JSONObject(result);
							tokenId = json.getString("token");
							content = json.getString("serDate");
							timer = json.getLong("TimeStmp");
							enabled = json.getBoolean("flag");
							if ("DELETE".equals(tokenId)) {
								pushInfo.setLink(tokenId);
							} else {
								chatStore.saveSession(msgId, tokenId, smallPath, content, timer);
								packet = PushPacketBuilder.buildRequest0100(fromUserId, toUserId, tokenId);
								pushInfo.setTitle(tokenId);
								pushInfo.setIcon(content);
								pushInfo.setTime(timer);
								pushInfo.setType(smallPath);
							}
						}
					}
				} else if ("0106".equals(msgType)) {
					String smallPath = HttpHelper2.uploadFile(oldPath);
					if (!TextUtils.isEmpty(smallPath)) {
						String result = HttpHelper.postLeaveMessage(msgType, fromUserId, toUserId, smallPath, strText);
						if (!TextUtils.isEmpty(result)) {
							JSONObject json = new JSONObject(result);
							tokenId = json.getString("token");
							content = json.getString("serDate");
							timer = json.getLong("TimeStmp");
							enabled = json.getBoolean("flag");
							if ("DELETE".equals(tokenId)) {
								pushInfo.setLink(tokenId);
							} else {
								chatStore.saveSession(msgId, tokenId, smallPath, content, timer);
								packet = PushPacketBuilder.buildRequest0100(fromUserId, toUserId, tokenId);
								pushInfo.setTitle(tokenId);
								pushInfo.setIcon(content);
								pushInfo.setTime(timer);
								pushInfo.setType(smallPath);
							}
						}
					}
				} else if ("0900".equals(msgType)) {
					// Logout is only the code. It is sent by closeConnection(true).
					packet = msgType;
				} else if ("0110".equals(msgType)) {
					// "0110", "0111" and "0112" carry only sender and receiver. "0199" and "0120"
					// add oldPath after them.
					packet = msgType + PushPacketBuilder.padField(fromUserId, 20) + PushPacketBuilder.padField(toUserId, 20);
				} else if ("0111".equals(msgType)) {
					packet = msgType + PushPacketBuilder.padField(fromUserId, 20) + PushPacketBuilder.padField(toUserId, 20);
				} else if ("0112".equals(msgType)) {
					packet = msgType + PushPacketBuilder.padField(fromUserId, 20) + PushPacketBuilder.padField(toUserId, 20);
				} else if ("0199".equals(msgType)) {
					packet = msgType + PushPacketBuilder.padField(fromUserId, 20) + PushPacketBuilder.padField(toUserId, 20) + oldPath;
				} else if ("0120".equals(msgType)) {
					packet = msgType + PushPacketBuilder.padField(fromUserId, 20) + PushPacketBuilder.padField(toUserId, 20) + oldPath;
				}
				if (!TextUtils.isEmpty(packet)) {
					writer.print("\u307c\u2228" + packet);
					writer.flush();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		pushInfo.setEnabled(enabled);
		return pushInfo;
	}

	/**
	 * Main group sender. An empty msgId creates a local group record first, and a given msgId is
	 * reused as is. Content codes are posted to the group API, with uploads for media, and end in
	 * a "0200"-type packet that carries strType. Codes "0201", "0210", "0211" and "0212" are
	 * socket-only.
	 */
	public static PushInfo sendAndStore(String msgType, String fromUserId, String toUserId, String oldPath, String strText, String strType, String msgId) {
		PushInfo pushInfo = new PushInfo();
		String content = "", tokenId = "";
		boolean enabled = false;
		long timer = 0;
		try {
			if (TextUtils.isEmpty(msgId)) {
				msgId = sendTypedMessage(msgType, fromUserId, toUserId, oldPath, strText, true);
			}
			pushInfo.setContent(msgId);
			if (isConnected()) {
				String packet = "";
				// Text-like group codes need no upload. oldPath and strText go to the server as
				// they are.
				if ("0100".equals(msgType) || "0105".equals(msgType) || "0107".equals(msgType) || "5000".equals(msgType) || "5001".equals(msgType) || "5002".equals(msgType) || "0150".equals(msgType)) {
					String result = HttpHelper.postGroupMessage(msgType, fromUserId, toUserId, oldPath, strText);
					if (!TextUtils.isEmpty(result)) {
						JSONObject json = new JSONObject(result);
						tokenId = json.getString("token");
						content = json.getString("serDate");
						timer = json.getLong("TimeStmp");
						enabled = json.getBoolean("flag");
						if ("DELETE".equals(tokenId)) {
							pushInfo.setLink(tokenId);
						} else {
							chatStore.saveSession(msgId, tokenId, "", content, timer);
							packet = PushPacketBuilder.buildRequest0200(fromUserId, toUserId, tokenId, strType);
							pushInfo.setTitle(tokenId);
							pushInfo.setIcon(content);
							pushInfo.setTime(timer);
						}
					} else {
						enabled = false;
					}
				} else if ("0103".equals(msgType)) {
					String[] photoStrs = oldPath.split(",");
					String smallPath = photoStrs[0], originalLocalPath = photoStrs.length > 1 ? photoStrs[1] : "", originalPath = "";
					smallPath = HttpHelper2.uploadFile(smallPath);
					if (!TextUtils.isEmpty(originalLocalPath)) {
						originalPath = HttpHelper2.uploadFile(originalLocalPath);
					}
					if (TextUtils.isEmpty(originalLocalPath) || !TextUtils.isEmpty(originalPath)) {
						if (!TextUtils.isEmpty(smallPath)) {
							String result = HttpHelper.postGroupMessage(msgType, fromUserId, toUserId, smallPath, strText, originalPath);
							if (!TextUtils.isEmpty(result)) {
								JSONObject json = new JSONObject(result);
								tokenId = json.getString("token");
								content = json.getString("serDate");
								timer = json.getLong("TimeStmp");
								enabled = json.getBoolean("flag");
								if ("DELETE".equals(tokenId)) {
									pushInfo.setLink(tokenId);
								} else {
									// Saved as "thumbnail,original", the same joined form as the
									// one-to-one path.
									chatStore.saveSession(msgId, tokenId, smallPath + "," + originalPath, content, timer);
									packet = PushPacketBuilder.buildRequest0200(fromUserId, toUserId, tokenId, strType);
									pushInfo.setTitle(tokenId);
									pushInfo.setIcon(content);
									pushInfo.setTime(timer);
									pushInfo.setType(smallPath);
									pushInfo.setExtra(originalPath);
								}
							}
						}
					}
				} else if ("0101".equals(msgType) || "0108".equals(msgType)) {
					String smallPath = HttpHelper2.uploadFile(oldPath);
					if (!TextUtils.isEmpty(smallPath)) {
						String result = HttpHelper.postGroupMessage(msgType, fromUserId, toUserId, smallPath, strText);
						if (!TextUtils.isEmpty(result)) {
							JSONObject json = new JSONObject(result);
							tokenId = json.getString("token");
							content = json.getString("serDate");
							timer = json.getLong("TimeStmp");
							enabled = json.getBoolean("flag");
							if ("DELETE".equals(tokenId)) {
								pushInfo.setLink(tokenId);
							} else {
								chatStore.saveSession(msgId, tokenId, smallPath, content, timer);
								packet = PushPacketBuilder.buildRequest0200(fromUserId, toUserId, tokenId, strType);
								pushInfo.setTitle(tokenId);
								pushInfo.setIcon(content);
								pushInfo.setTime(timer);
								pushInfo.setType(smallPath);
							}
						}
					}
				} else if ("0102".equals(msgType)) {
					String smallPath = HttpHelper2.uploadFile(oldPath);
					if (!TextUtils.isEmpty(smallPath)) {
						String result = HttpHelper.postGroupMessage(msgType, fromUserId, toUserId, smallPath, strText);
						if (!TextUtils.isEmpty(result)) {
							JSONObject json = new JSONObject(result);
							tokenId = json.getString("token");
							content = json.getString("serDate");
							timer = json.getLong("TimeStmp");
							enabled = json.getBoolean("flag");
							if ("DELETE".equals(tokenId)) {
								pushInfo.setLink(tokenId);
							} else {
								chatStore.saveSession(msgId, tokenId, smallPath, content, timer);
								packet = PushPacketBuilder.buildRequest0200(fromUserId, toUserId, tokenId, strType);
								pushInfo.setTitle(tokenId);
								pushInfo.setIcon(content);
								pushInfo.setTime(timer);
								pushInfo.setType(smallPath);
							}
						}
					}
				} else if ("0104".equals(msgType)) {
					String smallPath = HttpHelper2.uploadFile(oldPath);
					if (!TextUtils.isEmpty(smallPath)) {
						String result = HttpHelper.postGroupMessage(msgType, fromUserId, toUserId, smallPath, strText);
						if (!TextUtils.isEmpty(result)) {
							JSONObject json = new JSONObject(result);
							tokenId = json.getString("token");
							content = json.getString("serDate");
							timer = json.getLong("TimeStmp");
							enabled = json.getBoolean("flag");
							if ("DELETE".equals(tokenId)) {
								pushInfo.setLink(tokenId);
							} else {
								chatStore.saveSession(msgId, tokenId, smallPath, content, timer);
								packet = PushPacketBuilder.buildRequest0200(fromUserId, toUserId, tokenId, strType);
								pushInfo.setTitle(tokenId);
								pushInfo.setIcon(content);
								pushInfo.setTime(timer);
								pushInfo.setType(smallPath);
							}
						}
					}
				} else if ("0106".equals(msgType)) {
					String smallPath = HttpHelper2.uploadFile(oldPath);
					if (!TextUtils.isEmpty(smallPath)) {
						String result = HttpHelper.postGroupMessage(msgType, fromUserId, toUserId, smallPath, strText);
						if (!TextUtils.isEmpty(result)) {
							JSONObject json = new JSONObject(result);
							tokenId = json.getString("token");
							content = json.getString("serDate");
							timer = json.getLong("TimeStmp");
							enabled = json.getBoolean("flag");
							if ("DELETE".equals(tokenId)) {
								pushInfo.setLink(tokenId);
							} else {
								chatStore.saveSession(msgId, tokenId, smallPath, content, timer);
								packet = PushPacketBuilder.buildRequest0200(fromUserId, toUserId, tokenId, strType);
								pushInfo.setTitle(tokenId);
								pushInfo.setIcon(content);
								pushInfo.setTime(timer);
								pushInfo.setType(smallPath);
							}
						}
					}
				} else if ("0210".equals(msgType)) {
					// The comma sits directly after the two padded fields, so the receiver can
					// split strType off the tail.
					packet = msgType + PushPacketBuilder.padField(fromUserId, 20) + PushPacketBuilder.padField(toUserId, 20) + "," + strType;
				} else if ("0211".equals(msgType) || "0212".equals(msgType)) {
					packet = msgType + PushPacketBuilder.padField(fromUserId, 20) + PushPacketBuilder.padField(toUserId, 20) + "," + strType;
				} else if ("0201".equals(msgType)) {
					packet = msgType + PushPacketBuilder.padField(fromUserId, 20) + PushPacketBuilder.padField(toUserId, 20) + oldPath + "," + strType;
				}
				if (!TextUtils.isEmpty(packet)) {
					writer.print("\u307c\u2228" + packet);
					writer.flush();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		pushInfo.setEnabled(enabled);
		return pushInfo;
	}

	/**
	 * Handles one received chunk. It removes the first delimiter, splits on the rest, and acts on
	 * each frame by its first four characters; unknown codes are skipped. For example,
	 * D+"1999"+D+"1100…" becomes ["1999", "1100…"]. Runs on the receive thread and on
	 * onPushReceived's worker thread. A single try wraps the loop, so an exception in one frame
	 * stops the rest of that chunk.
	 */
	public static void dispatchMessage(String message) {
		try {
			String stripped = message.replaceFirst("\u307c\u2228", "");
			String[] infos = stripped.split("\u307c\u2228");
			for (int i = 0; i < infos.length; i++) {
				message = infos[i];

				// The echo of this client's own registration needs no action.
				if (message.startsWith("0000")) {// 注册信息
					continue;
				}
				if (message.startsWith("1001")) {// 踢出登录信息
					// Kicked off: the kick-out handling runs only in background mode. Both
					// services are then stopped, so onDestroy closes the socket with a logout
					// packet.
					if (!isInForeground) {
						BaseActivity.kickOut(appContext);
					}

					Intent pushserver = new Intent(appContext, PushService.class);
					appContext.stopService(pushserver);
					
					Intent service2start = new Intent(appContext, Service2.class);
					appContext.stopService(service2start);
					
					continue;
				}
				if (message.startsWith("1999")) {// 心跳包
					// A heartbeat reply clears the missed count, so the timer does not reconnect.
					heartbeatCount = 0;
					continue;
				}
				if (message.startsWith("1100")) {// 单聊离线消息
					if (isInForeground) {
						// In foreground mode the in-memory list is rebuilt from scratch before
						// this sync adds to it.
						chatSessions = new ArrayList<ChatSession>();
					}
					syncChatHistory(message, "1100");
					continue;
				}
				if (message.startsWith("1110")) {// 新朋友消息
					// The requester's id is the 20-char field at offset 4. Their profile is
					// fetched so the notification can show a nickname.
					showFriendRequestNotification(fetchAccount(PushPacketBuilder.trimmedSubstring(message, 4, 20)));
					continue;
				}
				if (message.startsWith("1800")) {// 公告
					// The notice id sits at offset 56, 20 chars wide. Its title comes from a
					// separate HTTP call.
					String dataValue = HttpHelper.getAppApi("Home/DetailGonggao?gid=" + PushPacketBuilder.trimmedSubstring(message, 56, 20));
					if (!TextUtils.isEmpty(dataValue)) {
						showNoticeNotification(new JSONObject(dataValue).getString("title"));
					}
					continue;
				}
				if (message.startsWith("1111") || message.startsWith("1112")) {
					continue;
				}
				if (message.startsWith("9999")) {// 重新注册
					// Returns instead of continuing, because connect is replacing this very
					// connection, so any later frames in the chunk are dropped.
					connect();// 重新连接
					return;
				}
				if (message.startsWith("1200")) {// 群组离线消息
					syncChatHistory(message, "1200");
					continue;
				}
				if (message.startsWith("1210")) {
					GroupManager.needsRefresh = true;
					continue;
				}
				if (message.startsWith("1211")) {
					// The group id is at offset 24. The store's flag for it is set and the group
					// list is marked stale.
					String chatId = PushPacketBuilder.trimmedSubstring(message, 24, 20);
					chatStore.setFlag(chatId, true);
					GroupManager.needsRefresh = true;
					continue;
				}
				if (message.startsWith("1212")) {
					// 发送者取自当前分段
					String senderId = PushPacketBuilder.trimmedSubstring(message, 4, 20);
					// Ignores this event when the current user caused it; otherwise it flags the
					// group like "1211".
					if (!TextUtils.equals(senderId, AccountManager.getCurrentAccount().getUserId())) {
						String groupId = PushPacketBuilder.trimmedSubstring(message, 24, 20);
						chatStore.setFlag(groupId, true);
						GroupManager.needsRefresh = true;
					}
					continue;
				}
				if (message.startsWith("1310")) {// 接收视频邀请
					String callerId = PushPacketBuilder.trimmedSubstring(message, 4, 20);
					// The 32-char room id at offset 44 is handed to the video screen through a
					// static field before the call UI starts.
					SingleVidoeChatActivity.groupId = PushPacketBuilder.trimmedSubstring(message, 44, 32);
					startVideoCall(callerId);
					continue;
				}
				if (message.startsWith("1350")) {// 接收语音邀请
					String callerId = PushPacketBuilder.trimmedSubstring(message, 4, 20);
					SingleAudioChatActivity.chatId = PushPacketBuilder.trimmedSubstring(message, 44, 32);
					startAudioCall(callerId);
					continue;
				}
				// 多人群聊视频
				if (message.startsWith("1410")) {
					String callerId = PushPacketBuilder.trimmedSubstring(message, 4, 20);
					String supportCallerId = PushPacketBuilder.trimmedSubstring(message, 24, 20);
					String callId = PushPacketBuilder.trimmedSubstring(message, 44, 32);
					// Everything after offset 76 is the server string. For example, a 90-char
					// frame gives 14 chars. This offset follows from 4+20+20+32.
					String serverIpStr = PushPacketBuilder.trimmedSubstring(message, 76, message.length() - 76);
					startGroupVideoCall(callerId, supportCallerId, serverIpStr, callId);
					continue;
				}
				// 多人群聊视频邀请
				if (message.startsWith("1414")) {
					String callerId = PushPacketBuilder.trimmedSubstring(message, 4, 20);
					String supportCallerId = PushPacketBuilder.trimmedSubstring(message, 24, 20);
					String callId = PushPacketBuilder.trimmedSubstring(message, 44, 32);
					String serverIpStr = PushPacketBuilder.trimmedSubstring(message, 76, message.length() - 76);
					// The invite variant appends ",callerId" so the call screen also learns who
					// invited.
					startGroupVideoCall(callerId, supportCallerId, serverIpStr + "," + callerId, callId);
					continue;
				}
				// 多人群聊语音
				if (message.startsWith("1450")) {
					String callerId = PushPacketBuilder.trimmedSubstring(message, 4, 20);
					String supportCallerId = PushPacketBuilder.trimmedSubstring(message, 24, 20);
					String callId = PushPacketBuilder.trimmedSubstring(message, 44, 32);
					String serverIpStr = PushPacketBuilder.trimmedSubstring(message, 76, message.length() - 76);
					startGroupAudioCall(callerId, supportCallerId, serverIpStr, callId);
					continue;
				}
				// 多人群聊语音邀请
				if (message.startsWith("1454")) {
					String callerId = PushPacketBuilder.trimmedSubstring(message, 4, 20);
					String supportCallerId = PushPacketBuilder.trimmedSubstring(message, 24, 20);
					String callId = PushPacketBuilder.trimmedSubstring(message, 44, 32);
					String serverIpStr = PushPacketBuilder.trimmedSubstring(message, 76, message.length() - 76);
					startGroupAudioCall(callerId, supportCallerId, serverIpStr + "," + callerId, callId);
					continue;
				}
				// 全员视频
				if (message.startsWith("1510")) {
					String callerId = PushPacketBuilder.trimmedSubstring(message, 4, 20);
					// The all-staff layout differs: the second field is 32 wide at offset 24, so
					// the remainder starts at 56 (24+32).
					String supportCallerId = PushPacketBuilder.trimmedSubstring(message, 24, 32);
					String serverIpStr = PushPacketBuilder.trimmedSubstring(message, 56, message.length() - 56);
					startAllVideoCall(callerId, serverIpStr, supportCallerId);
					continue;
				}
				// 全员视频邀请
				if (message.startsWith("1514")) {
					String callerId = PushPacketBuilder.trimmedSubstring(message, 4, 20);
					String supportCallerId = PushPacketBuilder.trimmedSubstring(message, 24, 32);
					String callId = PushPacketBuilder.trimmedSubstring(message, 56, message.length() - 56);
					startAllVideoCall(callerId, callId + "," + callerId, supportCallerId);
					continue;
				}
				// 全员语音
				if (message.startsWith("1550")) {
					String callerId = PushPacketBuilder.trimmedSubstring(message, 4, 20);
					String supportCallerId = PushPacketBuilder.trimmedSubstring(message, 24, 32);
					String callId = PushPacketBuilder.trimmedSubstring(message, 56, message.length() - 56);
					startAllAudioCall(callerId, callId, supportCallerId);
					continue;
				}
				// 全员语音邀请
				if (message.startsWith("1554")) {
					String callerId = PushPacketBuilder.trimmedSubstring(message, 4, 20);
					String supportCallerId = PushPacketBuilder.trimmedSubstring(message, 24, 32);
					String callId = PushPacketBuilder.trimmedSubstring(message, 56, message.length() - 56);
					startAllAudioCall(callerId, callId + "," + callerId, supportCallerId);
					continue;
				}
				if (message.startsWith("1850")) {// 推送通知
					// The title is 10 chars at offset 24 and the body is the rest from offset 34.
					showSimpleNotification(PushPacketBuilder.trimmedSubstring(message, 24, 10), PushPacketBuilder.trimmedSubstring(message, 34, message.length() - 34));
					continue;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * True if any of the twelve listed call or call-request screens exists. Every incoming-call
	 * handler below uses it to decide whether to answer busy instead of ringing.
	 */
	private static boolean isInCallActivity() {
		return BaseActivity.isExistActivity(MultDealVideoRequestActivity.class) || BaseActivity.isExistActivity(MultVidoeChatActivity.class) || BaseActivity.isExistActivity(SingleDealVideoRequestActivity.class)
				|| BaseActivity.isExistActivity(SingleVidoeChatActivity.class) || BaseActivity.isExistActivity(MultDealAudioRequestActivity.class) || BaseActivity.isExistActivity(MultAudioChatActivity.class)
				|| BaseActivity.isExistActivity(SingleDealAudioRequestActivity.class) || BaseActivity.isExistActivity(SingleAudioChatActivity.class) || BaseActivity.isExistActivity(MultAllVideoChatActivity.class)
				|| BaseActivity.isExistActivity(MultAllDealVideoRequestActivity.class) || BaseActivity.isExistActivity(MultAllAudioChatActivity.class) || BaseActivity.isExistActivity(MultAllDealAudioRequestActivity.class);
	}

	/**
	 * Handles an incoming one-to-one video call. When a call screen is already open, a busy reply
	 * "0312" goes back through ChatSessionManager. Otherwise the caller is looked up in
	 * FriendCache or fetched from the server, stored in a static field and the video screen is
	 * opened. Nothing opens if the caller cannot be resolved.
	 */
	public static void startVideoCall(String callerId) {
		try {
			if (isInCallActivity()) {// 忙碌
				ChatSessionManager.sendCallRequest(10, "0312", AccountManager.getCurrentAccount().getUserId(), callerId, null, false);
			} else {
				UserInfo caller = FriendCache.findFriend(callerId);
				if (caller == null) {
					caller = fetchAccount(callerId);
				}
				if (caller != null) {
					SingleDealVideoRequestActivity.peerAccount = caller;
					Intent intent = new Intent(appContext, SingleVidoeChatActivity.class);
					// NEW_TASK is required because the activity is started from the application
					// context, not from an activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("isSendVideo", false);
					intent.putExtra("toUserId", SingleDealVideoRequestActivity.peerAccount.getUserId());
					appContext.startActivity(intent);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Audio version of startVideoCall. The busy reply is "0352", and a caller fetched from the
	 * server is also added to FriendCache.
	 */
	public static void startAudioCall(String callerId) {
		try {
			if (isInCallActivity()) {// 忙碌
				ChatSessionManager.sendCallRequest(11, "0352", AccountManager.getCurrentAccount().getUserId(), callerId, null, false);
			} else {
				UserInfo caller = FriendCache.findFriend(callerId);
				if (caller == null) {
					caller = fetchAccount(callerId);
					FriendCache.addFriend(caller);
				}
				if (caller != null) {
					SingleDealAudioRequestActivity.peerUser = caller;
					Intent intent = new Intent(appContext, SingleAudioChatActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
					intent.putExtra("isSendVideo", false);
					intent.putExtra("toUserId", SingleDealAudioRequestActivity.peerUser.getUserId());
					appContext.startActivity(intent);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/** 多群语音 */
	private static void startGroupAudioCall(String callerId, String groupId, String mutilName, String callId) {
		try {
			if (isInCallActivity()) {// 忙碌
				sendAudioCommand("0452", AccountManager.getCurrentAccount().getUserId(), "", groupId, "", mutilName, callId);
			} else {
				UserInfo caller = FriendCache.findFriend(callerId);
				if (caller == null) {
					caller = fetchAccount(callerId);
				}
				GroupInfo ginfo = GroupManager.findGroup(groupId);
				if (ginfo == null) {
					ginfo = fetchGroupInfo(groupId);
				}

				if (caller != null && ginfo != null) {
					MultAudioChatActivity.remoteUserId = callId;
					MultAudioChatActivity.localUserId = mutilName;
					MultDealAudioRequestActivity.caller = caller;

					Intent intent = new Intent(appContext, MultAudioChatActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
					intent.putExtra("isSendVideo", false);
					intent.putExtra("multID", groupId);
					appContext.startActivity(intent);
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/** 全员语音 */
	private static void startAllAudioCall(String callerId, String mutilName, String callId) {
		try {
			if (isInCallActivity()) {// 忙碌
				sendAudioCommand("0552", AccountManager.getCurrentAccount().getUserId(), "", "", "", mutilName, callId);
			} else {
				UserInfo caller = FriendCache.findFriend(callerId);
				if (caller == null) {
					caller = fetchAccount(callerId);
				}
				if (caller != null) {
					MultAllAudioChatActivity.peerId = callId;
					MultAllAudioChatActivity.callId = mutilName;

					MultAllDealAudioRequestActivity.user = caller;

					Intent intent = new Intent(appContext, MultAllAudioChatActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
					intent.putExtra("isSendVideo", false);
					appContext.startActivity(intent);
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/** 多群视频 */
	private static void startGroupVideoCall(String callerId, String groupId, String mutilName, String callId) {
		try {
			if (isInCallActivity()) {// 忙碌
				sendVideoCommand("0412", AccountManager.getCurrentAccount().getUserId(), "", groupId, "", mutilName, callId);
			} else {
				UserInfo caller = FriendCache.findFriend(callerId);
				if (caller == null) {
					caller = fetchAccount(callerId);
				}
				GroupInfo ginfo = GroupManager.findGroup(groupId);
				if (ginfo == null) {
					ginfo = fetchGroupInfo(groupId);
					GroupManager.addGroup(ginfo);
				}

				if (caller != null) {
					if (ginfo != null) {
						MultVidoeChatActivity.callId = callId;
						MultVidoeChatActivity.inviteeIds = mutilName;
						MultDealVideoRequestActivity.currentAccount = caller;

						Intent intent = new Intent(appContext, MultVidoeChatActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
						intent.putExtra("isSendVideo", false);
						intent.putExtra("multID", groupId);
						appContext.startActivity(intent);
					}
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/** 全员视频 */
	private static void startAllVideoCall(String callerId, String mutilName, String callId) {
		try {
			if (isInCallActivity()) {// 忙碌
				sendVideoCommand("0512", AccountManager.getCurrentAccount().getUserId(), "", "", "", mutilName, callId);
			} else {
				UserInfo caller = FriendCache.findFriend(callerId);
				if (caller == null) {
					caller = fetchAccount(callerId);
				}
				if (caller != null) {
					MultAllVideoChatActivity.meetingId = callId;
					MultAllVideoChatActivity.inviteIds = mutilName;

					MultAllDealVideoRequestActivity.user = caller;

					Intent intent = new Intent(appContext, MultAllVideoChatActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
					intent.putExtra("isSendVideo", false);
					appContext.startActivity(intent);
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Fetches one user's profile from Admin/GetInfo, sending the current user id along. Returns
	 * null when the response is empty, has no "options" object, or fails to parse before the
	 * object is created. Display uses optInt, so it is 0 when absent, while the other keys are
	 * required.
	 */
	public static UserInfo fetchAccount(String userId) {
		UserInfo user = null;
		try {
			String dataValue = HttpHelper.getAppApi("Admin/GetInfo?userid=" + userId + "&uuid=" + AccountManager.getCurrentAccount().getUserId());
			if (!TextUtils.isEmpty(dataValue)) {
				JSONObject json = new JSONObject(dataValue);
				if (!json.isNull("options")) {
					json = json.getJSONObject("options");
					user = new UserInfo();
					user.setGender(json.getInt("Gender"));
					user.setHeadImg(json.getString("HeadImg"));
					user.setUserId(json.getString("ID"));
					user.setAccount(json.getString("Account"));
					user.setNickname(json.getString("NickName"));
					user.setRemark(json.getString("Remark"));
					user.setDisplay(json.optInt("Display"));
					user.setSignature(json.getString("Signature"));
					user.setToken(json.getString("Token"));
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return user;
	}

	/**
	 * Fetches a group and its members from Chat/GetGroupMemberList. Returns null when the response
	 * is empty, flag is false or parsing fails early. Each element of options builds a new
	 * GroupInfo, so the last element is the one returned.
	 */
	public static GroupInfo fetchGroupInfo(String id) {
		GroupInfo group = null;
		try {
			String dataValue = HttpHelper.getAppApi("Chat/GetGroupMemberList?groupid=" + id + "&userid=" + AccountManager.getCurrentAccount().getUserId());
			if (!TextUtils.isEmpty(dataValue)) {
				JSONObject json = new JSONObject(dataValue);
				boolean flag = json.getBoolean("flag");
				if (flag) {
					JSONArray groupArray = json.getJSONArray("options");
					for (int i = 0; i < groupArray.length(); i++) {
						JSONObject groupinfor = groupArray.getJSONObject(i);
						groupinfor = groupinfor.getJSONObject("_groupinfo");
						group = new GroupInfo();
						group.setIntro(groupinfor.getString("T_User_id"));
						group.setRemark(groupinfor.getString("login"));
						group.setGroupId(groupinfor.getString("id"));
						group.setMaxCount(groupinfor.getInt("maxPeople"));
						group.setName(groupinfor.getString("nickname"));
						group.setNotice(groupinfor.getString("remark"));
						group.setAvatarUrl(groupinfor.getString("headimg"));
						group.setPinyin(groupinfor.getString("signature"));
						// gtype and gState are optional. The fields keep their defaults when the
						// keys are missing or null.
						if (groupinfor.has("gtype") && !groupinfor.isNull("gtype")) {
							group.setCount(groupinfor.getInt("gtype"));
						}
						if (groupinfor.has("gState") && !groupinfor.isNull("gState")) {
							group.setSelected(groupinfor.getBoolean("gState"));
						}

						List<UserInfo> members = new ArrayList<UserInfo>();
						// Members are read from the outer element's "loguserList", not from the
						// inner "_groupinfo" object.
						JSONArray groupMemberArray = groupArray.getJSONObject(i).getJSONArray("loguserList");
						for (int j = 0; j < groupMemberArray.length(); j++) {
							JSONObject memberinfo = groupMemberArray.getJSONObject(j);
							UserInfo user = new UserInfo();
							user.setGender(memberinfo.getInt("Gender"));
							user.setHeadImg(memberinfo.getString("HeadImg"));
							user.setUserId(memberinfo.getString("ID"));
							user.setAccount(memberinfo.getString("Account"));
							user.setToken(memberinfo.getString("Token"));
							user.setNickname(memberinfo.getString("NickName"));
							user.setRemark(memberinfo.getString("Remark"));
							user.setDisplay(memberinfo.optInt("Display"));
							user.setSignature(memberinfo.getString("Signature"));
							members.add(user);
						}
						group.setMembers(members);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return group;
	}

	@SuppressLint({ "SimpleDateFormat" })
	private static void syncChatHistory(String message, String msgType) {
		try {
			String callerId = PushPacketBuilder.trimmedSubstring(message, 4, 20);
			String groupId = PushPacketBuilder.trimmedSubstring(message, 24, 20);
			String chatId = PushPacketBuilder.trimmedSubstring(message, 44, 32);

			if (!TextUtils.isEmpty(chatId)) {
				boolean group = msgType.equals("1200");

				// For one-to-one messages the sender must be known; for group messages the group
				// must be known. Each case also marks its cache stale.
				if (!group && !FriendCache.hasFriend(callerId)) {
					FriendCache.needsRefresh = true;
					UserInfo caller = fetchAccount(callerId);
					if (caller != null) {
						FriendCache.getFriends().add(caller);
					}
				} else if (group && GroupManager.findGroup(groupId) == null) {
					GroupManager.needsRefresh = true;
					GroupInfo ginfo = fetchGroupInfo(groupId);
					if (ginfo != null) {
						GroupManager.addGroup(ginfo);
					}
				}

				String dataValue = null;
				boolean isGroupChat = msgType.equals("1200");
				boolean isSelf = callerId.equals(AccountManager.getCurrentAccount().getUserId());
				if (isGroupChat) {
					// isUp is "true" only in background mode. isour tells the server whether the
					// current user sent the triggering frame.
					dataValue = HttpHelper.getAppApi("Chat/GetGroupLyByUidAndGid?gid=" + groupId + "&uid=" + AccountManager.getCurrentAccount().getUserId() + "&isUp=" + (isInForeground ? "false" : "true") + "&isour=" + isSelf);
				} else {
					dataValue = HttpHelper.getAppApi("Chat/GetLeaveMessageListByToken?token=" + chatId + "&isUp=" + (isInForeground ? "false" : "true") + "&isour=" + isSelf);
				}
				if (!TextUtils.isEmpty(dataValue)) {
					JSONArray array = new JSONObject(dataValue).getJSONArray("options");
					for (int i = 0; i < array.length(); i++) {
						handleChatMessage(array.getJSONObject(i), isGroupChat);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Turns one server message into session state. In one-to-one chats a FriendID equal to the
	 * current user means the current user sent it, and the peer is then UserID. The session is
	 * found or created and moved to the front of chatSessions, gets its title and avatars, and
	 * receives the mapped message. Messages from others add to its unread count. In background
	 * mode the session is persisted and a notification is posted. In foreground mode a
	 * notification is posted only when the chat is not on screen.
	 */
	private static void handleChatMessage(JSONObject json, boolean isGroupChat) {
		try {
			String friendId = json.getString("FriendID");
			String userId = json.getString("UserID");
			String msgType = json.getString("Type");
			String content = json.getString("StrText");
			String strLen = json.getString("Length");
			String time = json.getString("ServerDate");
			String preview = json.has("yuantu") ? json.getString("yuantu") : "";
			long timstamp = json.getLong("TimeStmp");
			String remark = json.optString("Remark");

			boolean isSendByMe = false;
			if (isGroupChat) {
				isSendByMe = userId.equals(AccountManager.getCurrentAccount().getUserId());
			} else {
				if (friendId.equals(AccountManager.getCurrentAccount().getUserId())) {
					isSendByMe = true;
					friendId = userId;
				}
			}

			ChatSession  session = null;
			boolean isExist = false;
			ChatSession cacheSession = null;
			// Linear search by numeric id and group flag, so one-to-one and group ids never match
			// each other.
			for (int i = 0; i < chatSessions.size(); i++) {
				cacheSession = chatSessions.get(i);
				if (cacheSession.isSameSession(Integer.valueOf(friendId), isGroupChat)) {
					isExist = true;
					break;
				}
			}
			if (isExist) {
				session = cacheSession;
				// Remove-then-insert keeps the newest first. For example, [A, B, C] with a message
				// for C becomes [C, A, B].
				chatSessions.remove(cacheSession);
			} else {
				session = new ChatSession(isGroupChat);
			}
			if (chatSessions.size() > 0) {
				chatSessions.add(0, session);
			} else {
				chatSessions.add(session);
			}

			if (isGroupChat) {
				GroupInfo ginfo = GroupManager.findGroup(friendId);
				if (ginfo != null) {
					session.setSelected(ginfo.isSelected());
					session.setDraft(ginfo.getPhotoUrl());
					session.setPreviewText(ginfo.getAvatarUrl());
					session.setTitle(ginfo.getName());
				}
			} else {
				UserInfo user = FriendCache.findFriend(friendId);
				if (user != null) {
					session.setDraft(user.getLocalHeadImg());
					session.setPreviewText(user.getHeadImg());
					session.setTitle(user.getNickname());
				}
			}
			// The id is set after lookup, so new and reused sessions both carry the numeric peer
			// or group id. Non-numeric ids throw here, and the whole message is skipped.
			session.setId(Integer.valueOf(friendId));

			List<CustomServiceMessage> messages = session.getMessages();
			if (messages == null) {
				messages = new ArrayList<CustomServiceMessage>();
			}
			CustomServiceMessage messageDetail = new CustomServiceMessage();
			// Same code-to-type map as the senders. Here the Length field supplies the duration,
			// sort order, size, link mark or location, depending on type.
			if (msgType.equals("5000")) {
				messageDetail.setType(9);
				messageDetail.setContent(content);
			} else if (msgType.equals("5001")) {
				messageDetail.setType(10);
				messageDetail.setContent(content);
			} else if (msgType.equals("5002")) {
				messageDetail.setType(11);
				messageDetail.setContent(content);
			} else if (msgType.equals("0105")) {
				messageDetail.setType(6);
				messageDetail.setContent(content);
			} else if (msgType.equals("0100")) {// 文本
				messageDetail.setType(1);
				messageDetail.setContent(content);
			} else if (msgType.equals("0315")) {
				messageDetail.setType(100);
				messageDetail.setContent(content);
				messageDetail.setVoiceLength(strLen);
			} else if (msgType.equals("0316")) {
				messageDetail.setType(101);
				messageDetail.setContent(content);
				messageDetail.setVoiceLength(strLen);
			} else if (msgType.equals("0355")) {
				messageDetail.setType(102);
				messageDetail.setContent(content);
				messageDetail.setVoiceLength(strLen);
			} else if (msgType.equals("0356")) {
				messageDetail.setType(103);
				messageDetail.setContent(content);
				messageDetail.setVoiceLength(strLen);
			} else if (msgType.equals("0103")) {// 图片
				messageDetail.setType(2);
				messageDetail.setFilePath(content);
				messageDetail.setExtraJson(preview);
			} else if (msgType.equals("0101")) {// 语音
				messageDetail.setType(3);
				messageDetail.setVoiceUrl(content);
				messageDetail.setSortOrder(Integer.valueOf(strLen));
			} else if (msgType.equals("0108")) {
				messageDetail.setType(31);
				messageDetail.setVoiceUrl(content);
				messageDetail.setSortOrder(Integer.valueOf(strLen));
			} else if (msgType.equals("0104")) {// 文件
				messageDetail.setType(4);
				messageDetail.setTitle(content);
				messageDetail.setFilePath(content);
				messageDetail.setVoiceLength(strLen);
			} else if (msgType.equals("0102")) {// 视频
				messageDetail.setType(5);
				messageDetail.setQuoteSender(content);
			} else if (msgType.equals("0106")) {// 定位
				messageDetail.setType(7);
				messageDetail.setImageUrl(content);
				// Location data comes from Length as "lat,lng,address[,detail]".
				String[] locs = strLen.split(",");
				messageDetail.setLatitude(Double.valueOf(locs[0]));
				messageDetail.setLongitude(Double.valueOf(locs[1]));
				messageDetail.setAddress(locs[2]);
				if (locs.length > 3) {
					messageDetail.setDetailAddress(locs[3]);
				}
			} else if (msgType.equals("0107")) {// 链接
				messageDetail.setType(8);
				messageDetail.setContent(content);
				messageDetail.setMark(strLen);
			} else if (msgType.equals("0150")) {
				messageDetail.setType(12);
				messageDetail.setContent(content);
				messageDetail.setFileSize(strLen);
			}

			if (isGroupChat) {
				messageDetail.setFromUserId(userId);
			} else {
				messageDetail.setFromUserId(friendId);
			}
			messageDetail.setServerDate(time);
			messageDetail.setTimestamp(timstamp);
			// valid marks messages the current user sent. The notification methods use it to skip
			// a user's own messages.
			messageDetail.setValid(isSendByMe);
			if (isSendByMe) {
				messageDetail.setStatus(3);
				messageDetail.setVisible(true);
			} else {
				messageDetail.setVisible(false);
				session.increaseUnread();
			}
			if (isGroupChat) {
				// In a group, a FriendID equal to the current user is also treated as the user's
				// own message.
				if (friendId.equals(AccountManager.getCurrentAccount().getUserId())) {
					messageDetail.setValid(true);
					messageDetail.setFromUserId(AccountManager.getCurrentAccount().getUserId());
				}
			}

			if (isGroupChat) {
				GroupInfo ginfo = GroupManager.findGroup(friendId);
				if (ginfo != null) {
					UserInfo user = ginfo.findMember(userId);
					if (user != null) {
						// In groups the sender's display fields come from the member entry. In
						// one-to-one chats they are copied from the session filled above.
						messageDetail.setSenderName(user.getLocalHeadImg());
						messageDetail.setSenderNickname(user.getHeadImg());
					}
				}
			} else {
				messageDetail.setSenderName(session.getDraft());
				messageDetail.setSenderNickname(session.getPreviewText());
			}

			messageDetail.setToken(json.getString("Token"));
			messageDetail.setRemark(json.optString("Remark"));
			messageDetail.setRemark(remark);
			messageDetail.applyScate(json);
			messages.add(messageDetail);

			session.setMessages(messages);
			session.setLastMessage(messageDetail);

			if (!isInForeground) {
				// In background mode a message that fails to save is removed again, and its unread
				// increment is undone, so memory matches the store.
				boolean isSaved = chatStore.saveMessage(session);
				if (!isSaved) {
					messages.remove(messageDetail);
					if (!isSendByMe) {
						session.decreaseUnread();
					}
				}
				notifyUnread(0, null);
				// Publishes the updated list so the chat list can show it.
				ChatSessionManager.setSessions(chatSessions);

				showChatNotification(session);
			} else {
				// Example: with the screen on and currentChatId equal to this sender, no
				// notification is posted. While friend or group caches are pending refresh, it is
				// skipped too.
				if ((!MainActivity.isScreenOn || !friendId.equals(currentChatId)) && !FriendCache.needsRefresh && !GroupManager.needsRefresh) {
					showChatNotificationDetail(session);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Badge count = unread count in chatStore + the extra count given. The notification is passed
	 * along to SoundHelper.updateBadge with the total.
	 */
	public static void notifyUnread(int unread, Notification notification) {
		try {
			int unreadPrivate = chatStore.countAll();
			SoundHelper.updateBadge(appContext, unreadPrivate + unread, notification);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 
	 * @function 显示聊天会话
	 */
	private static void showChatNotification(ChatSession session) {
		try {
			if (!session.isSelected()) {
				String preview = "";
				List<CustomServiceMessage> messages = session.getMessages();
				if (messages != null && messages.size() > 0) {
					CustomServiceMessage messageDetail = messages.get(messages.size() - 1);
					if (messageDetail.isValid()) {
						return;
					}
					switch (messageDetail.getType()) {
						case 1:
						case 12:
						case 100:
						case 101:
						case 102:
						case 103:
							preview = messageDetail.getContent();
							break;
						case 2:
							preview = "[图片]";
							break;
						case 3:
						case 31:
							preview = "[语音]";
							break;
						case 4:
							preview = "[文件]";
							break;
						case 5:
							preview = "[视频]";
							break;
						case 7:
							preview = "[位置]";
							break;
						case 8:
							preview = "[链接]";
							break;
						default:
							preview = messageDetail.getContent();
							break;
					}
				}

				Intent intent = new Intent(appContext, MainActivity.class);
				intent.putExtra("userid", session.getId());
				intent.putExtra("toNickName", session.getTitle());
				intent.putExtra("isGroupChat", session.isGroup());
				intent.putExtra("isFromNotify", true);
				// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent, so
				// tapping opens the newest session's extras. From API 31 a mutability flag is
				// required, and FLAG_IMMUTABLE supplies it.
				PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, "im");
				builder.setAutoCancel(true);
				// Falls back to a generic title when the session has no name yet, for example a
				// sender missing from FriendCache.
				if (TextUtils.isEmpty(session.getTitle())) {
					builder.setContentTitle("新消息");
				} else {
					builder.setContentTitle(session.getTitle());
				}
				builder.setContentText(preview);
				builder.setContentIntent(pendingIntent);
				if (NoticeSettings.isSoundEnabled(appContext)) {
					builder.setDefaults(Notification.DEFAULT_ALL);
				}
				builder.setSmallIcon(R.drawable.ic_launcher);

				Notification notification = builder.build();
				notifyUnread(0, notification);
				// The fixed id 1001 makes this replace the previous chat notification instead of
				// stacking.
				notificationManager.notify(1001, notification);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 
	 * @function 显示聊天会话
	 */
	private static void showChatNotificationDetail(ChatSession session) {
		try {
			if (!session.isSelected()) {
				String preview = "";
				List<CustomServiceMessage> messages = session.getMessages();
				if (messages != null && messages.size() > 0) {
					messages.size();
					CustomServiceMessage messageDetail = messages.get(messages.size() - 1);
					if (messageDetail.isValid()) {
						return;
					}
					switch (messageDetail.getType()) {
						case 1:
						case 12:
						case 100:
						case 101:
						case 102:
						case 103:
							preview = messageDetail.getContent();
							break;
						case 2:
							preview = "[图片]";
							break;
						case 3:
						case 31:
							preview = "[语音]";
							break;
						case 4:
							preview = "[文件]";
							break;
						case 5:
							preview = "[视频]";
							break;
						case 7:
							preview = "[位置]";
							break;
						case 8:
							preview = "[链接]";
							break;
						default:
							preview = messageDetail.getContent();
							break;
					}
				}

				Intent intent = new Intent(appContext, CustomServiceListDetail.class);
				intent.putExtra("userid", session.getId());
				intent.putExtra("toNickName", session.getTitle());
				intent.putExtra("isGroupChat", session.isGroup());
				intent.putExtra("isFromNotify", true);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, "im");
				builder.setAutoCancel(true);
				builder.setContentTitle(session.getTitle());
				builder.setContentText(preview);
				builder.setContentIntent(pendingIntent);
				if (NoticeSettings.isSoundEnabled(appContext)) {
					builder.setDefaults(Notification.DEFAULT_ALL);
				}
				builder.setSmallIcon(R.drawable.ic_launcher);

				Notification notification = builder.build();
				notifyUnread(1, notification);
				notificationManager.notify(1001, notification);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Posts a friend-request notification that opens FriendNewActivity. The text is built from the
	 * caller's nickname, so a null caller throws and the catch below takes it.
	 */
	private static void showFriendRequestNotification(UserInfo caller) {
		try {
			Intent intent = new Intent(appContext, FriendNewActivity.class);
			intent.putExtra("isFromNotify", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, "im");
			builder.setAutoCancel(true);
			builder.setContentTitle(appContext.getResources().getString(R.string.app_name));
			builder.setContentText(caller.getNickname() + "请求添加你为同事");
			builder.setContentIntent(pendingIntent);
			if (NoticeSettings.isSoundEnabled(appContext)) {
				builder.setDefaults(Notification.DEFAULT_ALL);
			}
			builder.setSmallIcon(R.drawable.ic_launcher);

			Notification notification = builder.build();
			notificationManager.notify(1001, notification);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Posts a title and body notification that opens MainActivity. It sets
	 * MainActivity.returnToHome before building, so the flag is set even if the user never taps.
	 */
	private static void showSimpleNotification(String title, String message) {
		try {
			Intent intent = new Intent(appContext, MainActivity.class);
			MainActivity.returnToHome = true;
			intent.putExtra("isFromNotify", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, "im");
			builder.setAutoCancel(true);
			builder.setContentTitle(title);
			builder.setContentText(message);
			builder.setContentIntent(pendingIntent);
			if (NoticeSettings.isSoundEnabled(appContext)) {
				builder.setDefaults(Notification.DEFAULT_ALL);
			}
			builder.setSmallIcon(R.drawable.ic_launcher);

			Notification notification = builder.build();
			notificationManager.notify(1001, notification);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Posts a notice alert that opens NoticeActicity. An empty title falls back to the app name
	 * and a generic text.
	 */
	private static void showNoticeNotification(String notice) {
		try {
			Intent intent = new Intent(appContext, NoticeActicity.class);
			intent.putExtra("isFromNotify", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, "im");
			builder.setAutoCancel(true);
			if (TextUtils.isEmpty(notice)) {
				builder.setContentTitle(appContext.getResources().getString(R.string.app_name));
				builder.setContentText("您有新的公告");
			} else {
				builder.setContentTitle("公告");
				builder.setContentText(notice);
			}

			builder.setContentIntent(pendingIntent);
			if (NoticeSettings.isSoundEnabled(appContext)) {
				builder.setDefaults(Notification.DEFAULT_ALL);
			}
			builder.setSmallIcon(R.drawable.ic_launcher);
			Notification notification = builder.build();
			notificationManager.notify(1001, notification);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Registers a listener for raw received chunks, ignoring duplicates. Listeners are called on
	 * the receive thread after dispatchMessage.
	 */
	public static void addMessageListener(NewsListener l) {
		try {
			if (messageListeners == null) {
				messageListeners = new CopyOnWriteArrayList<NewsListener>();
			}
			if (!messageListeners.contains(l)) {
				messageListeners.add(l);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Does nothing when no listener was ever added.
	 */
	public static void removeMessageListener(NewsListener l) {
		try {
			if (messageListeners != null) {
				messageListeners.remove(l);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Entry point for pushes delivered outside the socket. It acts only in background mode with no
	 * call screen open, and ignores empty messages and "1777". The format is "command$$$time": the
	 * "$$$" is escaped because split takes a regex, and an invalid time drops the push. Work moves
	 * to a new thread because it makes network calls, and ends by pulling offline messages.
	 */
	public static void onPushReceived(final String message) {
		try {
			if (!PushService.isInForeground) {
				if (!isInCallActivity()) {
					if (!TextUtils.isEmpty(message) && !"1777".equals(message)) {
						String[] datas = message.split("\\$\\$\\$");
						final String command = datas[0];

						if (datas.length > 1) {
							String callTime = datas[1];
							if (!CallDurationTracker.isTimestampValid(callTime)) {
								return;
							}
						}

						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									// Call pushes are comma lists. For example,
									// "0315,callerId,roomId" gives callerId in items[1] and the
									// room id in items[2]; the room id goes to the call screen's
									// static field before the call starts.
									if (command.startsWith("0315")) {
										String[] items = command.split(",");
										SingleVidoeChatActivity.groupId = items[2];
										startVideoCall(items[1]);
									} else if (command.startsWith("0355")) {
										String[] items = command.split(",");
										SingleAudioChatActivity.chatId = items[2];
										startAudioCall(items[1]);
									} else {
										dispatchMessage(command);
									}

									syncOfflineMessages();
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						}).start();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Fetches stored offline messages in two passes, one-to-one first and then group. Each item is
	 * passed to handleOfflineMessage. An error in the first pass skips the second.
	 */
	private static void syncOfflineMessages() {
		try {
			String userId = AccountManager.getCurrentAccount().getUserId();
			String dataValue = HttpHelper.getAppApi("Chat/GetLeaveMessageByUserid?userid=" + userId);
			if (!TextUtils.isEmpty(dataValue)) {
				JSONObject json = new JSONObject(dataValue);
				JSONArray array = json.getJSONArray("options");
				int i = 0;
				while (i < array.length()) {
					handleOfflineMessage(array.getJSONObject(i), false);
					i++;
				}
			}

			dataValue = HttpHelper.getAppApi("Chat/GetChatGroupLyOffLineMessage?uid=" + userId);
			if (!TextUtils.isEmpty(dataValue)) {
				JSONObject json = new JSONObject(dataValue);
				JSONArray array = json.getJSONArray("options");
				int i = 0;
				while (i < array.length()) {
					handleOfflineMessage(array.getJSONObject(i), true);
					i++;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Lighter form of handleChatMessage for offline pulls. It builds a fresh session holding only
	 * the id and this one message, uses the same type map and own-message rules, and saves it to
	 * chatStore. It does not touch chatSessions, names or notifications, so each message from
	 * someone else adds 1 unread on its own new session.
	 */
	private static void handleOfflineMessage(JSONObject json, boolean isGroupChat) {
		try {
			String userId = json.getString("UserID");
			String msgType = json.getString("Type");
			String content = json.getString("StrText");
			String strLen = json.getString("Length");
			String time = json.getString("ServerDate");
			String friendId = json.getString("FriendID");
			String preview = json.has("yuantu") ? json.getString("yuantu") : "";
			long timstamp = json.getLong("TimeStmp");
			String remark = json.optString("Remark");

			boolean isSendByMe = false;

			if (isGroupChat) {
				isSendByMe = userId.equals(AccountManager.getCurrentAccount().getUserId());
			} else {
				if (friendId.equals(AccountManager.getCurrentAccount().getUserId())) {
					isSendByMe = true;
					friendId = userId;
				}
			}
			ChatSession session = new ChatSession(isGroupChat);
			session.setId(Integer.valueOf(friendId));

			CustomServiceMessage messageDetail = new CustomServiceMessage();
			if (msgType.equals("5000")) {
				messageDetail.setType(9);
				messageDetail.setContent(content);
			} else if (msgType.equals("5001")) {
				messageDetail.setType(10);
				messageDetail.setContent(content);
			} else if (msgType.equals("5002")) {
				messageDetail.setType(11);
				messageDetail.setContent(content);
			} else if (msgType.equals("0105")) {
				messageDetail.setType(6);
				messageDetail.setContent(content);
			} else if (msgType.equals("0100")) {// 文本
				messageDetail.setType(1);
				messageDetail.setContent(content);
			} else if (msgType.equals("0315")) {
				messageDetail.setType(100);
				messageDetail.setContent(content);
				messageDetail.setVoiceLength(strLen);
			} else if (msgType.equals("0316")) {
				messageDetail.setType(101);
				messageDetail.setContent(content);
				messageDetail.setVoiceLength(strLen);
			} else if (msgType.equals("0355")) {
				messageDetail.setType(102);
				messageDetail.setContent(content);
				messageDetail.setVoiceLength(strLen);
			} else if (msgType.equals("0356")) {
				messageDetail.setType(103);
				messageDetail.setContent(content);
				messageDetail.setVoiceLength(strLen);
			} else if (msgType.equals("0103")) {// 图片
				messageDetail.setType(2);
				messageDetail.setFilePath(content);
				messageDetail.setExtraJson(preview);
			} else if (msgType.equals("0101")) {// 语音
				messageDetail.setType(3);
				messageDetail.setVoiceUrl(content);
				messageDetail.setSortOrder(Integer.valueOf(strLen));
			} else if (msgType.equals("0108")) {
				messageDetail.setType(31);
				messageDetail.setVoiceUrl(content);
				messageDetail.setSortOrder(Integer.valueOf(strLen));
			} else if (msgType.equals("0104")) {// 文件
				messageDetail.setType(4);
				messageDetail.setTitle(content);
				messageDetail.setFilePath(content);
				messageDetail.setVoiceLength(strLen);
			} else if (msgType.equals("0102")) {// 视频
				messageDetail.setType(5);
				messageDetail.setQuoteSender(content);
			} else if (msgType.equals("0106")) {// 定位
				messageDetail.setType(7);
				messageDetail.setImageUrl(content);
				String[] locs = strLen.split(",");
				messageDetail.setLatitude(Double.valueOf(locs[0]));
				messageDetail.setLongitude(Double.valueOf(locs[1]));
				messageDetail.setAddress(locs[2]);
				if (locs.length > 3) {
					messageDetail.setDetailAddress(locs[3]);
				}
			} else if (msgType.equals("0107")) {// 链接
				messageDetail.setType(8);
				messageDetail.setContent(content);
				messageDetail.setMark(strLen);
			} else if (msgType.equals("0150")) {
				messageDetail.setType(12);
				messageDetail.setContent(content);
				messageDetail.setFileSize(strLen);
			}

			if (isGroupChat) {
				messageDetail.setFromUserId(userId);
			} else {
				messageDetail.setFromUserId(friendId);
			}
			messageDetail.setServerDate(time);
			messageDetail.setTimestamp(timstamp);
			messageDetail.setValid(isSendByMe);
			if (isSendByMe) {
				messageDetail.setStatus(3);
				messageDetail.setVisible(true);
			} else {
				session.increaseUnread();
				messageDetail.setVisible(false);
			}

			messageDetail.setToken(json.getString("Token"));
			messageDetail.setRemark(remark);
			messageDetail.applyScate(json);
			session.setLastMessage(messageDetail);

			chatStore.saveMessage(session);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
