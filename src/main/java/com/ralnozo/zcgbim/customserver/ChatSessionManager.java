/*
 * Holds the app-wide, static list of chat sessions and a buffer of recent call messages. It also
 * sends call signalling and call-duration messages. findLatestMessage counts call start messages
 * (types 100, 102) against end or cancel messages (101, 103) for each sender, then picks the
 * newest message from senders whose calls are still open. Lookup and removal work on the shared
 * sessions list, and messages built on background threads are added to a session only inside a
 * runnable posted to the main looper. Pinned sessions are stored as keys in a per-account
 * SharedPreferences file, and loadTopFlags copies them onto sessions.
 */
package com.ralnozo.zcgbim.customserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.customserver.audio.SingleAudioChatActivity;
import com.ralnozo.zcgbim.customserver.forward.ForwardMessageActivity;
import com.ralnozo.zcgbim.customserver.video.SingleVidoeChatActivity;
import com.ralnozo.zcgbim.database.MessageStore;
import com.ralnozo.zcgbim.friend.FriendCache;
import com.ralnozo.zcgbim.group.GroupManager;
import com.ralnozo.zcgbim.push.PushInfo;
import com.ralnozo.zcgbim.push.PushService;
import com.ralnozo.zcgbim.util.CallDurationTracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

public class ChatSessionManager {
	/**
	 * Shared by every method here. getSessions hands out this list itself, while setSessions and
	 * clearSessions replace the reference, so a caller holding an old reference stops seeing later
	 * changes.
	 */
	private static List<ChatSession> sessions = new ArrayList<ChatSession>();	
	/**
	 * Call messages collected by addMessage and scanned by findLatestMessage; only clearMessages
	 * empties it.
	 */
	private static List<CustomServiceMessage> recentMessages = new ArrayList<CustomServiceMessage>();
	public static boolean isEnabled = true;
	/**
	 * Set by sendCallRequest for codes other than 0310 and 0350. Its worker thread clears it two
	 * seconds after the send, so further such requests in that window are dropped.
	 */
	private static boolean sendInProgress;
	public static int unreadCount = 0;	
	public static int totalCount = 0;
	/**
	 * Set when recordCallDuration starts and cleared only in the onTime callback, so while a
	 * recording is pending further calls return at once.
	 */
	private static boolean durationRecording;
	
	/**
	 * 添加通信消息
	 * 
	 * @param message
	 */
	public static void addMessage(CustomServiceMessage message)	{
		try {
			// A message is kept only when CallDurationTracker accepts its timestamp and its valid
			// flag is false. Any exception, such as from a null message, is printed and the
			// message is dropped.
			if (CallDurationTracker.isTimestampValid(message.getTimestamp())
					&& !message.isValid()) {
				recentMessages.add(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 清空历史消息
	 */
	public static void clearMessages() {
		recentMessages.clear();
	}
	
	/**
	 * 取最新通信消息
	 */
	public static CustomServiceMessage findLatestMessage() {
		CustomServiceMessage message = null;
		try {
			// Net count per sender: start messages (100, 102) add 1 and end or cancel messages
			// (101, 103) subtract 1. Other types leave key "" with value 0, which never qualifies.
			// Example: sender A with 100, 101, 100 nets 1 and qualifies; sender B with 102, 103
			// nets 0 and is skipped.
			HashMap<String,Integer> tags = new HashMap<String,Integer>();
			for (int i = 0; i < recentMessages.size(); i++) {
				CustomServiceMessage msg = recentMessages.get(i);
				String key = "";
				int val = 0;
				switch(msg.getType()) {
				case 100:
					key = msg.getFromUserId();
					val = 1;
					break;
				case 101:
					key = msg.getFromUserId();
					val = -1;
					break;
				case 102:
					key = msg.getFromUserId();
					val = 1;
					break;
				case 103:
					key = msg.getFromUserId();
					val = -1;
					break;
				}
				if (tags.containsKey(key)) {
					tags.put(key, tags.get(key) + val);
				} else {
					tags.put(key, val);
				}
			}
			List<String> tagIds = new ArrayList<String>();
			Iterator<Entry<String, Integer>> it = tags.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String,Integer> tag = it.next();
				// A positive count means the sender started more calls than it ended.
				if (tag.getValue() > 0) {
					tagIds.add(tag.getKey());
				}
			}
			if (tagIds.size() > 0) {
				List<CustomServiceMessage> availableMessages = new ArrayList<CustomServiceMessage>();
				for (int i = 0; i < tagIds.size(); i++) {
					String tagId = tagIds.get(i);
					for (int j = 0; j < recentMessages.size(); j++) {
						if (recentMessages.get(j).getFromUserId().equals(tagId)) {
							availableMessages.add(recentMessages.get(j));
						}
					}		
				}
			    if (availableMessages.size() > 0) {
			    	// Sorting is ascending by timestamp, so the last element is the newest message
			    	// of any type among all qualifying senders.
			    	Collections.sort(availableMessages, messageTimeComparator);
			    	message = availableMessages.get(availableMessages.size()-1);
			    	// Even the newest message gives null when its timestamp no longer passes
			    	// CallDurationTracker's check.
			    	if (!CallDurationTracker.isTimestampValid(message.getTimestamp())) {
			    		message = null;
			    	}
			    }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return message;
	}
	
	/**
	 * Returns the live shared list, not a copy, so changes made through it change the manager's
	 * state.
	 */
	public static synchronized List<ChatSession> getSessions() {
		return sessions;
	}
	
	public static synchronized void setSessions(List<ChatSession> sss) {
		sessions = sss;		
	}
	
	/**
	 * The id must parse as an integer, and only the first match is removed. If nothing matches,
	 * the loop leaves i equal to the size, remove throws, and the catch absorbs it, so nothing is
	 * removed.
	 */
	public static void removeSession(String id, boolean isGroup) {
		try {
			int i;
			for (i = 0; i < sessions.size(); i++) {
				if (sessions.get(i).isSameSession(Integer.valueOf(id), isGroup)) {
					break;
				}
			}
			sessions.remove(i);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void clearSessions() {
		try {
			// Clearing before replacing also empties the old list, so callers still holding it
			// from getSessions see no sessions.
			sessions.clear();
			sessions = new ArrayList<ChatSession>();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void removeStaleGroupSessions(Context context) {
		try {
			List<Integer> idxs = new ArrayList<Integer>();
			for (int i = 0; i < sessions.size(); i++) {
				// A group session is stale when GroupManager cannot find its group id. Indices are
				// collected in ascending order so they can be removed in reverse below.
				if (sessions.get(i).isGroup() && GroupManager.findGroup("" + sessions.get(i).getId()) == null) {
					idxs.add(i);
				}
			}			
			if (idxs.size() > 0) {
				MessageStore store = new MessageStore(context);
				// remove from the highest index down so earlier removals do not shift later indices
				for (int i = idxs.size() - 1; i >= 0; i--) {
					// The id is read and flagged in MessageStore before the entry is removed,
					// because afterwards the index no longer points at it. Group sessions pass
					// true here; removeNonFriendSessions passes false.
					store.setFlag("" + sessions.get(idxs.get(i)).getId(), true);
					sessions.remove(idxs.get(i).intValue());
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void removeNonFriendSessions(Context context) {
		try {
			List<Integer> idxs = new ArrayList<Integer>(); 
			for (int i = 0; i < sessions.size(); i++) {
				// Group sessions are left to removeStaleGroupSessions.
				if (sessions.get(i).isGroup()) {
					continue;
				}
				String userId = "" + sessions.get(i).getId();
				// The current account's own session is kept even though it is not in the friend
				// cache. Any other user session whose id FriendCache cannot find is marked for
				// removal.
				if (!userId.equals(AccountManager.getCurrentAccount().getUserId())) {
					if (FriendCache.findFriend(userId) == null) {
						idxs.add(i);
					}
				}
			}
			if (idxs.size() > 0) {
				MessageStore store = new MessageStore(context);
				// remove from the highest index down so earlier removals do not shift later indices
				for (int i = idxs.size() - 1; i >= 0; i--) {
					store.setFlag("" + sessions.get(idxs.get(i)).getId(), false);
					sessions.remove(idxs.get(i).intValue());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void markTop(Context context, String key) {
		try {
			// The file name is "top_list" plus the current user id, so each account keeps its own
			// pins. loadTopFlags checks only whether a key exists, and commit writes before
			// returning.
			SharedPreferences top_prefs = context.getSharedPreferences("top_list"
					+ AccountManager.getCurrentAccount().getUserId(),
					Context.MODE_PRIVATE);
			Editor top_editor = top_prefs.edit();
			top_editor.putString(key, "true");
			top_editor.commit();		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void loadTopFlags(Context context) {
		try {
			SharedPreferences top_prefs = context.getSharedPreferences("top_list"
					+ AccountManager.getCurrentAccount().getUserId(),
					Context.MODE_PRIVATE);
		    for (int i = 0; i < sessions.size(); i++) {
		    	ChatSession session = sessions.get(i);
		    	// Keys are the session id followed by its isGroup value, e.g. "42false" for user
		    	// 42 or "42true" for group 42, so markTop and unmarkTop must be given keys in that
		    	// form. Sessions without a key are not reset to false.
		    	if (top_prefs.contains("" + session.getId() + session.isGroup())) {
		    		session.setTop(true);
		    	}
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void unmarkTop(Context context, String key) {
		try {
			// A removed key affects a session only once it is rebuilt, because loadTopFlags never
			// clears a top flag.
			SharedPreferences top_prefs = context.getSharedPreferences("top_list"
					+ AccountManager.getCurrentAccount().getUserId(),
					Context.MODE_PRIVATE);
			Editor top_editor = top_prefs.edit();
			top_editor.remove(key);
			top_editor.commit();		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the first session whose id and group flag match. It returns null when the list is
	 * null or empty, when nothing matches, or when id is not an integer, since the parse exception
	 * is caught.
	 */
	public static ChatSession findSession(String id, boolean isGroup) {
		ChatSession session = null;
		try {
			if (sessions == null || sessions.size() == 0) {
				return null;
			}		
								
			int i;
			for (i = 0; i < sessions.size(); i++) {
				if (sessions.get(i).isSameSession(Integer.valueOf(id), isGroup)) {
					break;
				}
			}	
			if (i >= sessions.size()) {
				i = -1;
			}
			if (i >= 0) {
				session = sessions.get(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return session;
	}
	
	public static void sendCallRequest(final int callType,
			final String code, final String senderId, final String peerId,
			final BaseActivity activity, final boolean finishActivity) {
		// The start codes 0310 (video) and 0350 (voice) bypass the in-progress gate; every other
		// code is dropped while a previous request is pending. A start request still clears
		// sendInProgress when its thread ends.
		if (!code.equals("0310") && !code.equals("0350")) {
			if (sendInProgress) {
				return;
			}
			sendInProgress = true;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String text = "";
					String command = "";
					int messageType = 1;
					// Maps the code to the pushed command and a message type: 0310 to 0315/100,
					// 0313 and 0312 to 0316/101, 0350 to 0355/102, and 0353 and 0352 to 0356/103.
					// These types are the ones findLatestMessage counts. An unknown code leaves
					// the text and command empty with type 1.
					if (code.equals("0310")) {
						text = "发起视频交流";
						command = "0315";
						messageType = 100;
					} else if (code.equals("0313")) {
						text = "结束视频交流";
						command = "0316";
						messageType = 101;
					} else if (code.equals("0312")) {
						text = "取消视频交流";
						command = "0316";
						messageType = 101;
					} else if (code.equals("0350")) {
						text = "发起语音交流";
						command = "0355";
						messageType = 102;
					} else if (code.equals("0353")) {
						text = "结束语音交流";
						command = "0356";
						messageType = 103;
					} else if (code.equals("0352")) {
						text = "取消语音交流";
						command = "0356";
						messageType = 103;
					}

					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					CustomServiceMessage message = new CustomServiceMessage();
					message.setValid(true);
					message.setServerDate(dateFormat.format(new Date()));
					message.setTimestamp(System.currentTimeMillis());
					message.setFromUserId(AccountManager.getCurrentAccount().getUserId());
					message.setContent(text);
					message.setType(messageType);

					String groupId = "";
					// Call type 10 takes the id from the video activity and 11 from the audio
					// activity; any other type sends an empty group id.
					switch (callType) {
					case 10:
						groupId = SingleVidoeChatActivity.groupId;
						break;
					case 11:
						groupId = SingleAudioChatActivity.chatId;
						break;
					}
					PushInfo info = PushService.sendCommand(command,
							senderId, peerId, text, groupId);
					// When the returned info is enabled, the message gets status 3 and takes its
					// token, server date and timestamp from the info's title, icon and time.
					// Otherwise it gets status 2, keeps the local date and time, and takes its
					// token from the link.
					if (info.isEnabled()) {
						message.setStatus(3);
						message.setToken(info.getTitle());
						message.setServerDate(info.getIcon());
						message.setTimestamp(info.getTime());
					} else {
						message.setStatus(2);
						message.setToken(info.getLink());
					}
					
					final CustomServiceMessage callMessage = message;
					// Sessions are changed only on the main thread. The message goes to the
					// one-to-one session with peerId and is dropped if no such session exists.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							try {
								ChatSession session = findSession(peerId, false);
								if (session != null) {
									session.getMessages().add(callMessage);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

					// This second send uses the original code, not the mapped command, and is
					// skipped for call types other than 10 and 11.
					switch (callType) {
					case 10:
						PushService.sendSpecialCommand(code, senderId, peerId,
								groupId);
						break;
					case 11:
						PushService.sendSpecialMessage(code, senderId, peerId,
								groupId);
						break;
					}

					ForwardMessageActivity.forwarded = true;					
					if (finishActivity && activity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								activity.finish();
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached after success or a caught exception, so the gate stays closed at least
				// two seconds after every send attempt.
				SystemClock.sleep(2000);
				sendInProgress = false;
			}
		}).start();
	}
	
	/**
	 * Orders messages by ascending timestamp; equal timestamps, or an exception while reading
	 * them, compare as 0.
	 */
	private static Comparator<CustomServiceMessage> messageTimeComparator = new Comparator<CustomServiceMessage>() {
		@Override
		public int compare(CustomServiceMessage lhs, CustomServiceMessage rhs) {
			int result = 0;
			try {
				long lt = lhs.getTimestamp();
				long rt = rhs.getTimestamp();
				if (lt != rt) {
					result = lt < rt ? -1 : 1;
				}	
			} catch(Exception e) {
				e.printStackTrace();
			}
			return result;
		}
	};
	
	/**
	 * Fetches the server time first, so the duration message carries the server's date and
	 * timestamp. The message is then sent as a typed message and added to the matching session on
	 * the main thread.
	 */
	public static void recordCallDuration(final int callType,
			final String senderId, final String senderName,
			final String receiverId, final boolean isGroup, final String label) {
		if (durationRecording) {
			return;
		}
		durationRecording = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				CallDurationTracker.fetchServerTime(new CallDurationTracker.DurationCallback() {
					@Override
					public void onTime(String date, long timestamp) {
						try {
							String text = "";
							// Call type 10 gives a video prefix, 11 a voice prefix, and anything
							// else a generic one; label is appended as given.
							if (callType == 10) {
								text = "视频交流时长" + label;
							} else if (callType == 11) {
								text = "语音交流时长" + label;
							} else {
								text = "交流时长" + label;
							}
							final CustomServiceMessage message = new CustomServiceMessage();
							message.setValid(true);
							message.setServerDate(date);
							message.setTimestamp(timestamp);
							message.setFromUserId(AccountManager.getCurrentAccount().getUserId());
							message.setContent(text);
							message.setType(6);
							
							PushService.sendTypedMessage(senderId, senderName,
									receiverId, text, "", isGroup);
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									try {
										ChatSession session = findSession(receiverId, isGroup);
										if (session != null) {
											session.getMessages().add(message);											
										}	
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Reached after success or a caught exception, so a failed attempt does
						// not block the next one.
						durationRecording = false;
					}
				});
			}
		}).start();
	}
}
