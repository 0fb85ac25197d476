package com.ralnozo.zcgbim.customserver;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnozo.zcgbim.MainActivity;
import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.InputHabit;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.support.IMApplication;
import com.ralnozo.zcgbim.customserver.audio.MultAudioSelectMemberActivity;
import com.ralnozo.zcgbim.customserver.audio.SingleAudioChatActivity;
import com.ralnozo.zcgbim.customserver.draft.CustomServiceManager;
import com.ralnozo.zcgbim.customserver.face.CirclePageIndicator;
import com.ralnozo.zcgbim.customserver.face.FaceGridAdapter;
import com.ralnozo.zcgbim.customserver.face.FacePagerAdapter;
import com.ralnozo.zcgbim.customserver.forward.ForwardMessageActivity;
import com.ralnozo.zcgbim.customserver.location.SendLocation;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.customserver.unreadcount.UnreadItem;
import com.ralnozo.zcgbim.customserver.video.MultSelectMemberActivity;
import com.ralnozo.zcgbim.customserver.video.SingleVidoeChatActivity;
import com.ralnozo.zcgbim.database.MessageStore;
import com.ralnozo.zcgbim.friend.FriendCache;
import com.ralnozo.zcgbim.group.GroupInformationActivity;
import com.ralnozo.zcgbim.group.GroupManager;
import com.ralnozo.zcgbim.group.holder.GroupInfo;
import com.ralnozo.zcgbim.push.PushInfo;
import com.ralnozo.zcgbim.push.PushService;
import com.ralnozo.zcgbim.selectphoto.activity.AlbumActivity;
import com.ralnozo.zcgbim.selectphoto.util.BitmapDecoder;
import com.ralnozo.zcgbim.utils.ChatPermission;
import com.ralnozo.zcgbim.utils.EmojiParser;
import com.ralnozo.zcgbim.utils.FileSizeUtil;
import com.ralnozo.zcgbim.utils.FileUtils;
import com.ralnozo.zcgbim.utils.ImageUtils;
import com.ralnozo.zcgbim.utils.PermissionUtils;
import com.ralnozo.zcgbim.utils.UriPathResolver;
import com.ralnozo.zcgbim.video.MovieRecorderView_Continuous;
import com.ralnozo.zcgbim.voice.AudioRecorder;
import com.ralnozo.zcgbim.voice.AudioRecorderButton;
import com.ralnozo.zcgbim.voice.AudioRecorderButton_Continuous;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomServiceListDetail extends BaseActivity implements View.OnTouchListener {
    /**
     * Static so that the static updateRecordedMessage can reach it. Each initViews call replaces
     * it, and onDestroy compares it with this instance's own list view before it discards the
     * shared messages.
     */
    private static ListView listView;

    /**
     * Static adapter over the messages list. updateAdapter and sortAndRefresh replace it with a
     * new instance on most changes, while refreshList and refreshAdapter(true) keep the current
     * one and only notify it.
     */
    private static CustomServiceDetailAdapter adapter;

    /**
     * Public and static. onResume, onActivityResult and onMessageAdded read it, and
     * stopIntercomMode resets it to false. No code in this class sets it to true.
     */
    public static boolean isIntercomMode = false;

    /**
     * Static, so the warm-up in initRecorderOnce runs once per process rather than once per
     * activity instance.
     */
    private static boolean recorderWarmedUp = false;

    /**
     * The list the adapter displays, kept sorted by messageComparator before each display.
     * loadConversation swaps in the session's own list, and volatile only makes those reference
     * swaps visible across threads; the ArrayList contents themselves are not synchronized.
     */
    private static volatile List<CustomServiceMessage> messages = new ArrayList<CustomServiceMessage>();

    private static volatile List<CustomServiceMessage> cachedMessages = new ArrayList<CustomServiceMessage>();

    private ImageView videoContinuousButton;

    private ImageView videoChatButton;

    private ImageView audioChatButton;

    private ImageView photoButton;

    private ImageView fileButton;

    private ImageView locationButton;

    private TextView titleText;

    private AudioRecorderButton recorderButton;

    private AudioRecorderButton_Continuous continuousRecorderButton;

    private MovieRecorderView_Continuous movieRecorderView;

    private InputMethodManager inputMethodManager;

    private RelativeLayout editLayout;

    private MessageStore messageStore;

    private TextView unreadText;

    private ViewPager viewPager;

    private LinearLayout faceLayout;

    /**
     * Emoji keys in the iteration order of the application's emoji map. A grid cell's index into
     * this list is the page number times IMApplication.emojiPageSize, plus the cell position.
     */
    private List<String> emojiKeys;

    /**
     * Used by the scroll listener, which limits loading to a window of rows around the visible
     * ones and turns asynchronous loading off while the list is being dragged or flung.
     */
    public ImageLoader photoHelper;

    /**
     * Read from the isGroupChat intent extra. It picks between the group and the peer server
     * endpoints and PushService calls, and when it is true, friendId holds a group id.
     */
    public boolean isGroupChat;

    /**
     * May be null until it is looked up. loadConversation, refreshHeader, the info button and
     * onSessionRemoved fill it from GroupManager when it is needed.
     */
    public GroupInfo groupInfo;

    RelativeLayout rootLayout;

    /**
     * The session that loadConversation found in ChatSessionManager for this id and chat kind.
     */
    private ChatSession chatSession;

    private ImageView faceButton;

    private EditText editText;

    private ImageView sendButton;

    private ImageView voiceButton;

    private LinearLayout moreLayout;

    private ImageView videoButton;

    /**
     * Voice messages that arrived while intercom mode was on, in arrival order. isPlayingMessage
     * reports its head, and pollIntercomQueue drops that head.
     */
    private List<CustomServiceMessage> intercomQueue = new ArrayList<CustomServiceMessage>();

    /**
     * Filled in list order by collectIntercomFrom or collectUnreadFrom. isNextInPlayQueue compares
     * against its head by reference, and pollPlayQueue advances it.
     */
    private List<CustomServiceMessage> playQueue = new ArrayList<CustomServiceMessage>();

    public MediaPlayer mediaPlayer = new MediaPlayer();

    /**
     * Text shown in the title bar. It is replaced by the group name, by the friend's nickname, or
     * by the session title, but for the file-transfer chat it keeps the file_transfer string.
     */
    private String nickName = "";

    /**
     * The current account's id parsed as an int in onCreate. It stays -1 if onCreate fails before
     * that point.
     */
    private int myUserId = -1;

    /**
     * The peer user id or the group id from the userid extra, or -1 when the extra is absent.
     */
    public int friendId = -1;

    /**
     * Request codes for startActivityForResult. onActivityResult switches on them and also on the
     * literal 10, so every code must stay distinct from the others and from 10.
     */
    private final int REQUEST_ALBUM = 2;

    private final int REQUEST_FILE = 3;

    private final int REQUEST_INFO = 4;

    private final int REQUEST_LOCATION = 6;

    public final int REQUEST_FORWARD = 7;

    /**
     * Re-entry guard for loadEarlierMessages. The banner click can call it several times in a row,
     * and the scroll listener can call it again while a load is in progress.
     */
    private boolean isLoadingEarlier = false;

    /**
     * Stored unread count for this chat, read once in onCreate. The banner uses it with thresholds
     * of 10 and 20, and it gives the row offset of the first unread message, messages.size() minus
     * unreadCount.
     */
    private int unreadCount = 0;

    /**
     * Blocks a second tap on the audio or video call button while a friend check is still running.
     * It is cleared when that check's thread ends, or straight away for groups.
     */
    private boolean callInProgress = false;

    /**
     * True when a peer chat targets the user's own id. The title then keeps the file_transfer
     * string, and the call buttons are hidden.
     */
    private boolean isFileTransfer = false;

    /**
     * Unread counts per message token, as reported by the server or set after a send.
     * refreshUnreadState copies them onto the messages, and messageStore.saveUnreadCounts stores
     * them.
     */
    private List<UnreadItem> unreadItems = new ArrayList<UnreadItem>();

    /**
     * The server's flag from the last fetched page. While it is true, refreshUnreadState fetches
     * another page instead of setting unmatched messages to zero.
     */
    private boolean hasMoreUnread = true;

    /**
     * Paging cursor for the unread-count requests. When it is empty, loadUnreadCounts takes the
     * token of the newest eligible own message; later it is replaced by the earliestToken value
     * the server returns, and reloadMessages clears it.
     */
    private String earliestToken = "";

    private boolean sendInProgress = false;

    /**
     * True when the trimmed input is empty or the voice input is showing. In that state the send
     * button toggles the more panel instead of sending.
     */
    private boolean inputEmpty = false;

    /**
     * Listener registered on movieRecorderView in initViews. It adds a type-5 message whose quote
     * text is the recorded file path, then sends the path with action code 0102 on a worker
     * thread.
     */
    private MovieRecorderView_Continuous.RecordFinishListener recordFinishListener = new MovieRecorderView_Continuous.RecordFinishListener() {
        @Override
        public void onRecordFinished(final String filePath) {
            try {
                // Only a file with a positive size produces a message; a zero size leaves the list
                // untouched.
                if (FileSizeUtil.getFileSize(new File(filePath)) > 0) {
                    final CustomServiceMessage message = createMessage();
                    message.setType(5);
                    message.setQuoteText(filePath);
                    // The message is added before the network call so it shows at once. Selecting
                    // position messages.size() scrolls to the last row.
                    messages.add(message);
                    updateAdapter();
                    listView.setSelection(messages.size());

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                PushInfo info = new PushInfo();
                                // Group chats send through sendMessage with the member id list,
                                // and peer chats through sendCommand. Both take an action code,
                                // the sender id, the target id, the payload and one extra field.
                                if (isGroupChat) {
                                    info = PushService.sendMessage("0102", String.valueOf(myUserId), String.valueOf(friendId), filePath, "", groupInfo.getMemberIds());
                                } else {
                                    info = PushService.sendCommand("0102", String.valueOf(myUserId), String.valueOf(friendId), filePath, "");
                                }

                                final PushInfo result = info;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // On success, the server token, date and time replace the
                                        // local placeholders that createMessage set, and the
                                        // unread count is seeded. For example, a group with 5
                                        // unlinked members records 4, and a peer chat records 1.
                                        if (result.isEnabled()) {
                                            message.setStatus(3);
                                            message.setToken(result.getTitle());
                                            message.setServerDate(result.getIcon());
                                            message.setTimestamp(result.getTime());
                                            message.setQuoteSender(result.getType());
                                            updateUnreadCount(result.getTitle(), isGroupChat ? groupInfo.getUnlinkedMembers().size() - 1 : 1);
                                        } else {
                                            // 发送失败
                                            message.setStatus(2);
                                            // On failure, the token from getLink is kept so that a
                                            // retry from the item click resends under it. A DELETE
                                            // content also marks the message as not sent and
                                            // removes it from the store by that token.
                                            message.setToken(result.getLink());
                                            if ("DELETE".equals(result.getContent())) {
                                                message.setSent(false);
                                                messageStore.removeMessages(result.getLink());
                                            }
                                        }

                                        // refreshList keeps the current adapter and only re-sorts,
                                        // unless this is the only message, in which case it
                                        // rebuilds the adapter.
                                        refreshList();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Listener for the hold-to-talk button. It builds a type-3 message whose thumbnail is the
     * audio path and whose sort order holds the duration in whole seconds, then sends it with
     * action code 0101.
     */
    private AudioRecorderButton.AudioFinishListener audioFinishListener = new AudioRecorderButton.AudioFinishListener() {
        @Override
        public void onFinish(final float second, final String path) {
            try {
                if (FileSizeUtil.getFileSize(new File(path)) > 0) {
                    final CustomServiceMessage message = createMessage();
                    message.setType(3);
                    message.setThumbnail(path);
                    // The cast truncates the duration, so 4.7 seconds is stored as 4, and the same
                    // value is sent as the extra field below.
                    message.setSortOrder((int) second);
                    messages.add(message);
                    updateAdapter();
                    listView.setSelection(messages.size());
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                PushInfo info = new PushInfo();
                                if (isGroupChat) {
                                    info = PushService.sendMessage("0101", String.valueOf(myUserId), String.valueOf(friendId), path, String.valueOf((int) second), groupInfo.getMemberIds());
                                } else {
                                    info = PushService.sendCommand("0101", String.valueOf(myUserId), String.valueOf(friendId), path, String.valueOf((int) second));
                                }

                                final PushInfo result = info;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (result.isEnabled()) {
                                            message.setStatus(3);
                                            message.setToken(result.getTitle());
                                            message.setServerDate(result.getIcon());
                                            message.setTimestamp(result.getTime());
                                            // After a successful send, the voice URL comes from
                                            // the result's getType, while the local path stays in
                                            // the thumbnail, which the retry path sends.
                                            message.setVoiceUrl(result.getType());
                                            updateUnreadCount(result.getTitle(), isGroupChat ? groupInfo.getUnlinkedMembers().size() - 1 : 1);
                                        } else {
                                            // 发送失败
                                            message.setStatus(2);
                                            message.setToken(result.getLink());
                                            if ("DELETE".equals(result.getContent())) {
                                                message.setSent(false);
                                                messageStore.removeMessages(result.getLink());
                                            }
                                        }

                                        // sortAndRefresh rebuilds the adapter, because the server
                                        // timestamp just set can change where this message sorts.
                                        sortAndRefresh();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Sends status code 0002 to the peer when recording starts. onMessageStatus, on the
        // receiving side, turns that code into the talking hint.
        @Override
        public void onStart() {
            // 正在录音
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Run on its own thread, like every PushService call in this class. Nothing
                    // waits for it or reads its result.
                    PushService.sendCommand("0120", AccountManager.getCurrentAccount().getUserId(), "" + friendId, "0002", "");
                }
            }).start();
        }
    };

    /**
     * Mirrors audioFinishListener for the continuous recorder button: same message type, same
     * fields, same action code and same result handling. Its size check sits outside any try
     * block.
     */
    private AudioRecorderButton_Continuous.ContinuousAudioFinishListener continuousAudioFinishListener = new AudioRecorderButton_Continuous.ContinuousAudioFinishListener() {
        @Override
        public void onFinish(final float second, final String path) {
            if (FileSizeUtil.getFileSize(new File(path)) > 0) {
                final CustomServiceMessage message = createMessage();
                message.setType(3);
                message.setThumbnail(path);
                message.setSortOrder((int) second);
                messages.add(message);
                updateAdapter();
                listView.setSelection(messages.size());

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            PushInfo info = new PushInfo();
                            if (isGroupChat) {
                                info = PushService.sendMessage("0101", String.valueOf(myUserId), String.valueOf(friendId), path, String.valueOf((int) second), groupInfo.getMemberIds());
                            } else {
                                info = PushService.sendCommand("0101", String.valueOf(myUserId), String.valueOf(friendId), path, String.valueOf((int) second));
                            }

                            final PushInfo result = info;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (result.isEnabled()) {
                                        message.setStatus(3);
                                        message.setToken(result.getTitle());
                                        message.setServerDate(result.getIcon());
                                        message.setTimestamp(result.getTime());
                                        message.setVoiceUrl(result.getType());
                                        updateUnreadCount(result.getTitle(), isGroupChat ? groupInfo.getUnlinkedMembers().size() - 1 : 1);
                                    } else {
                                        // 发送失败
                                        message.setStatus(2);
                                        message.setToken(result.getLink());
                                        if ("DELETE".equals(result.getContent())) {
                                            message.setSent(false);
                                            messageStore.removeMessages(result.getLink());
                                        }
                                    }

                                    sortAndRefresh();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }

        @Override
        public void onStart() {
            // 正在录音
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PushService.sendCommand("0120", AccountManager.getCurrentAccount().getUserId(), "" + friendId, "0002", "");
                }
            }).start();
        }
    };

    /**
     * Orders messages by timestamp, oldest first. Equal timestamps compare as 0, and
     * Collections.sort is stable, so messages with the same millisecond keep their insertion
     * order.
     */
    public Comparator<CustomServiceMessage> messageComparator = new Comparator<CustomServiceMessage>() {
        @Override
        public int compare(CustomServiceMessage lhs, CustomServiceMessage rhs) {
            int result = 0;
            try {
                long left = lhs.getTimestamp();
                long right = rhs.getTimestamp();
                if (left != right) {
                    // For example, 1000 against 2000 gives -1, so the message stamped 1000 sorts
                    // above. If either getter throws, the result stays 0 and the pair is treated
                    // as equal.
                    result = left > right ? 1 : -1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    };

    /**
     * The title-bar back button closes the chat the same way the back key does, saving the draft
     * and the conversation.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finishChat(true);
        }
    };

    /**
     * Opens the details screen for the chat. A group is handed over through the static
     * GroupInformationActivity.currentGroup, and a peer through intent extras. Both are started
     * for REQUEST_INFO so onActivityResult can reload or insert a mention.
     */
    View.OnClickListener infoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (isGroupChat) {
                    if (groupInfo == null) {
                        groupInfo = GroupManager.findGroup(String.valueOf(friendId));
                    }
                    // If GroupManager has no record of the group, nothing opens, but the onTouch
                    // call below still runs.
                    if (groupInfo != null) {
                        GroupInformationActivity.currentGroup = groupInfo;
                        GroupManager.setContacts(groupInfo.getUnlinkedMembers());
                        Intent intent = new Intent(CustomServiceListDetail.this, GroupInformationActivity.class);
                        if (messages != null && messages.size() > 0) {
                            // isHasData is only set when at least one message is loaded; with an
                            // empty list the extra is simply absent.
                            intent.putExtra("isHasData", true);
                        }
                        startActivityForResult(intent, REQUEST_INFO);
                    }
                } else {
                    Intent intent = new Intent(CustomServiceListDetail.this, CustomServiceListDetailInfo.class);
                    intent.putExtra("friendid", String.valueOf(friendId));
                    intent.putExtra("isGroupChat", isGroupChat);
                    if (messages != null && messages.size() > 0) {
                        intent.putExtra("isHasData", true);
                    }

                    startActivityForResult(intent, REQUEST_INFO);
                }

                // The list view's branch of onTouch hides the keyboard, closes the face and more
                // panels, and resets the adapter's click time. That branch never reads the event,
                // so passing null is enough.
                onTouch(listView, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * True while typingRunnable is scheduled. It stops a second status event from starting a
     * second self-posting loop.
     */
    private boolean typingTimerRunning = false;

    /**
     * Seconds since the last status event. onMessageStatus resets it to 0, and each run of
     * typingRunnable increments it.
     */
    private int typingTicks = 0;

    private Handler handler = new Handler();

    // Shows the typing/talking hint for about three seconds, then restores the title
    private Runnable typingRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Trace: a status event sets typingTicks to 0 and runs this. Ticks 1, 2 and 3 each
                // repost after one second, and tick 4 restores the title, about three seconds
                // after the latest event. A new event during that time resets the count and
                // extends the hint.
                typingTicks++;
                if (typingTicks <= 3) {
                    typingTimerRunning = true;
                    handler.postDelayed(this, 1000L);
                } else {
                    typingTimerRunning = false;
                    titleText.setText(nickName);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Receives chat events while this screen is open. Most callbacks hop to the UI thread through
     * runOnUiThread before touching the views or the messages.
     */
    CustomServiceList.CustomServiceListener messageEventListener = new CustomServiceList.CustomServiceListener() {
        @Override
        public void onReadStateChanged(boolean isGroup, String id) {
            if (isGroupChat == isGroup && id.equals("" + friendId)) {
                reloadMessages();
            }
        }

        // Only handles peer chats and events from this peer. Code 0001 shows the typing hint and
        // 0002 the talking hint, while any other code only resets the timer count.
        @Override
        public void onMessageStatus(final int userId, final String status) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!isGroupChat && userId == friendId) {
                            typingTicks = 0;
                            if ("0001".equals(status)) {
                                titleText.setText("对方正在输入..");
                            } else if ("0002".equals(status)) {
                                titleText.setText("对方正在讲话..");
                            }
                            // The timer starts only when it is not already running, so repeated
                            // events extend one hint instead of running several loops.
                            if (!typingTimerRunning) {
                                typingRunnable.run();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

        // Read receipt in a peer chat. Every message with this token drops to 0 unread, and so
        // does its cached item, so a later refreshUnreadState keeps the zero.
        @Override
        public void onTokenMessage(final String userId, final String token) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isGroupChat && userId.equals("" + friendId)) {
                        for (int i = 0; i < messages.size(); i++) {
                            CustomServiceMessage msg = messages.get(i);
                            if (msg.getToken().equals(token)) {
                                msg.setUnreadCount(0);
                            }
                        }
                        refreshAdapter(true);
                        for (int i = 0; i < unreadItems.size(); i++) {
                            UnreadItem item = unreadItems.get(i);
                            if (item.getContent().equals(token)) {
                                item.setCount(0);
                            }
                        }
                    }
                }
            });
        }

        // Per-reader receipt in a group chat. Each event takes one off the message's count and off
        // its cached item; for example, 4 becomes 3 after one event for that token.
        @Override
        public void onDeliveryUpdated(final String groupId, final String token) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isGroupChat && groupId.equals("" + friendId)) {
                        for (int i = 0; i < messages.size(); i++) {
                            CustomServiceMessage msg = messages.get(i);
                            if (msg.getToken().equals(token)) {
                                // Nothing here stops the count at zero, so more events than the
                                // seeded count would drive it negative.
                                msg.setUnreadCount(msg.getUnreadCount() - 1);
                            }
                        }
                        refreshAdapter(true);
                        for (int i = 0; i < unreadItems.size(); i++) {
                            UnreadItem item = unreadItems.get(i);
                            if (item.getContent().equals(token)) {
                                item.setCount(item.getCount() - 1);
                            }
                        }
                    }
                }
            });
        }

        // A new message arrived in the matching session. The server's read time is updated and a
        // read command (0202 for groups, 0191 for peers) goes out, but only if the server answered
        // true. The local unread state is cleared, the title is refreshed, and the list is
        // rebuilt.
        @Override
        public void onMessageAdded(final ChatSession session, final CustomServiceMessage message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (session != null && session.isSameSession(friendId, isGroupChat)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (isGroupChat) {
                                            String result = HttpHelper.getAppApi("Chat/updateUserReadTime?userid="
                                                    + AccountManager.getCurrentAccount().getUserId() + "&groupid="
                                                    + friendId);
                                            if (!TextUtils.isEmpty(result) && Boolean.parseBoolean(result)) {
                                                PushService.sendCommandMessage("0202", AccountManager.getCurrentAccount().getUserId(), message.getFromUserId(),
                                                        "" + friendId, message.getToken());
                                            }
                                        } else {
                                            String result = HttpHelper.getAppApi("Chat/updateP2PUserReadDate?userid="
                                                    + AccountManager.getCurrentAccount().getUserId() + "&fuserid="
                                                    + friendId);
                                            if (!TextUtils.isEmpty(result) && Boolean.parseBoolean(result)) {
                                                PushService.sendCommandMessage("0191", AccountManager.getCurrentAccount().getUserId(),
                                                        "" + friendId, "", message.getToken());
                                            }
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }).start();
                            // The same messageStore.clearAccount call that saveConversation makes,
                            // run here for each message that arrives while the chat is open.
                            messageStore.clearAccount("" + friendId);
                            session.setUnreadCount(0);
                            if (!isFileTransfer) {
                                nickName = session.getTitle();
                                titleText.setText(session.getTitle());
                            }
                            // In intercom mode, incoming messages of types 3 and 31, the voice
                            // types used by the send and play-queue code, are queued for playback.
                            if (isIntercomMode && (message.getType() == 3 || message.getType() == 31)) {
                                addIntercomMessage(message);
                            }
                            sortAndRefresh();
                            listView.setSelection(messages.size());
                            // Types 6, 10 and 11 restart the unread-count paging. The same types
                            // are skipped by the long-press menu, by the retry path and by the
                            // earliestToken search.
                            if (message.getType() == 6 || message.getType() == 10 || message.getType() == 11) {
                                reloadMessages();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

        // Looks the group up again after a session change. If it no longer exists the chat closes
        // without saving; otherwise the title picks up a possibly changed name.
        @Override
        public void onSessionCleared(String groupId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isGroupChat) {
                            groupInfo = GroupManager.findGroup(String.valueOf(friendId));
                            if (groupInfo == null) {
                                finishChat(false);
                            } else {
                                nickName = groupInfo.getName();
                                titleText.setText(groupInfo.getName());
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

        // Called when a session is updated; this class uses it to show the recall toast. The toast
        // appears only while PushService reports the app in the foreground and the session is this
        // chat, and the list refreshes either way.
        @Override
        public void onSessionUpdated(ChatSession session) {
            try {
                if (PushService.isInForeground && session != null
                        && session.isSameSession(friendId, isGroupChat)) {
                    showToastOnActivity("您的同事撤回一条消息");
                }
                refreshAdapter(true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Closes the chat when the removed group is the one shown. If the group cannot be found,
        // the getGroupId call throws and the catch below leaves the screen open.
        @Override
        public void onSessionRemoved(String groupId) {
            try {
                if (isGroupChat) {
                    if (groupInfo == null) {
                        groupInfo = GroupManager.findGroup(String.valueOf(friendId));
                    }
                    if (groupInfo.getGroupId().equals(groupId)) {
                        finishChat(false);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * The emoji page the pager last settled on, kept so that the cell index can be offset into
     * emojiKeys.
     */
    private int currentFacePage = 0;

    /**
     * Long press opens the message action dialog. Messages of types 6, 9, 10 and 11 consume the
     * press without a dialog.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            try {
                final CustomServiceMessage message = messages.get(position);
                if (message.getType() == 6 || message.getType() == 9 || message.getType() == 10 || message.getType() == 11) {
                    return true;
                }

                MessageLongClickDialog dialog = new MessageLongClickDialog(position, CustomServiceListDetail.this, new MessageActionListener() {
                    @Override
                    public void forward() {
                        try {
                            // The message is passed to the forward screen through a static field.
                            // REQUEST_FORWARD makes onActivityResult reload the conversation
                            // afterwards.
                            ForwardMessageActivity.sharedMessage = message;
                            Intent intent = new Intent(CustomServiceListDetail.this, ForwardMessageActivity.class);
                            intent.putExtra("toUserID", "" + friendId);
                            intent.putExtra("isGroupChat", isGroupChat);
                            startActivityForResult(intent, REQUEST_FORWARD);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void copy() {
                        try {
                            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            cm.setText(message.getContent());
                            showToastOnActivity("复制成功");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // Asks the server to cancel the message by token. The server's msg is always
                    // shown as a toast. When flag is true, a withdrawal command (0201 to the group
                    // members, or 0199 to the peer) goes out, and the message is deleted locally
                    // on the UI thread.
                    @Override
                    public synchronized void back() {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String result = HttpHelper.getAppApi(isGroupChat ? "Chat/CancelGroupMessageByToken?token=" + message.getToken() : "Chat/P2PCancelMessageByToken?token=" + message.getToken());
                                    if (TextUtils.isEmpty(result)) {
                                        return;
                                    }

                                    JSONObject json = new JSONObject(result);
                                    boolean flag = json.getBoolean("flag");
                                    String msg = json.getString("msg");
                                    showToastOnActivity(msg);
                                    if (flag) {
                                        if (isGroupChat) {
                                            PushService.sendMessage("0201", AccountManager.getCurrentAccount().getUserId(), "" + friendId, message.getToken(), "",
                                                    groupInfo.getMemberIds());
                                        } else {
                                            PushService.sendCommand("0199", AccountManager.getCurrentAccount().getUserId(), "" + friendId, message.getToken(), "");
                                        }
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                delete();
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }

                    @Override
                    public synchronized void delete() {
                        try {
                            messageStore.markRead(message.getToken());
                            messages.remove(message);
                            refreshList();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Saves the message to the collection through the server. Each type maps to an
                    // action code, a main text and a length field taken from the server-side
                    // fields (image URL, voice URL, title). Unlisted types send empty strings.
                    @Override
                    public void collect() {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String strType = "", strText = "", length = "";
                                    switch (message.getType()) {
                                        case 1:
                                            strType = "0100";
                                            strText = message.getContent();
                                            break;
                                        case 2:
                                            strType = "0103";
                                            strText = message.getImageUrl();
                                            break;
                                        case 3:
                                            strType = "0101";
                                            strText = message.getVoiceUrl();
                                            length = "" + message.getSortOrder();
                                            break;
                                        case 4:
                                            strType = "0104";
                                            strText = message.getTitle();
                                            length = message.getFileSize();
                                            break;
                                        case 5:
                                            strType = "0102";
                                            strText = message.getQuoteSender();
                                            break;
                                        case 7:
                                            strType = "0106";
                                            strText = message.getImageUrl();
                                            length = message.getLatitude() + "," + message.getLongitude() + "," + message.getAddress() + "," + message.getDetailAddress();
                                            break;
                                        case 8:
                                            strType = "0107";
                                            strText = message.getContent();
                                            length = message.getMark();
                                            break;
                                        case 12:
                                            strType = "0150";
                                            strText = message.getContent();
                                            length = message.getFileSize();
                                            break;
                                        case 31:
                                            strType = "0108";
                                            strText = message.getVoiceUrl();
                                            length = "" + message.getSortOrder();
                                            break;
                                        case 100:
                                            strType = "0315";
                                            strText = message.getContent();
                                            break;
                                        case 101:
                                            strType = "0316";
                                            strText = message.getContent();
                                            break;
                                        case 102:
                                            strType = "0355";
                                            strText = message.getContent();
                                            break;
                                        case 103:
                                            strType = "0356";
                                            strText = message.getContent();
                                            break;
                                        default:
                                            break;
                                    }

                                    // Both fields go into a query string, so they are
                                    // percent-encoded. A location's length field of
                                    // lat,lon,name,address is encoded as one value.
                                    strText = Uri.encode(strText);
                                    length = Uri.encode(length);
                                    String userId = AccountManager.getCurrentAccount().getUserId();
                                    String fromId = message.getFromUserId();
                                    // isValid is set by createMessage on every locally sent
                                    // message. Own messages credit the user, a peer's message
                                    // credits the peer, and a group message from someone else
                                    // keeps its original sender id.
                                    if (message.isValid()) {
                                        fromId = userId;
                                    } else if (!isGroupChat) {
                                        fromId = "" + friendId;
                                    }

                                    String result = HttpHelper.getAppApi("Chat/InsertToCollection?uid=" + userId + "&fromid=" + fromId + "&type=" + strType + "&strText=" + strText + "&length=" + length + "&token=" + message.getToken() + "&yt=" + Uri.encode(message.getExtraJson()));
                                    if (!TextUtils.isEmpty(result)) {
                                        String msg = new JSONObject(result).getString("msg");
                                        if (!TextUtils.isEmpty(msg)) {
                                            showToastOnActivity(msg);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }

                    // Saves an image or a file to cloud storage through the server, always under
                    // type 0104. For images, the size is read from the compressed local file
                    // stored in the sender-avatar field by sendImage.
                    @Override
                    public void cloudDisk() {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String title = "", subtitle = "";
                                    switch (message.getType()) {
                                        case 2:
                                            title = message.getImageUrl();
                                            long size = FileSizeUtil.getFileSize(new File(message.getSenderAvatar()));
                                            // A missing or empty local image, or one over
                                            // FileSizeUtil's limit, ends the request before any
                                            // call; the over-limit case also shows a toast.
                                            if (size > 0) {
                                                if (FileSizeUtil.isOverLimit(size)) {
                                                    showToastOnActivity("文件超过大小限制");
                                                    return;
                                                }
                                                subtitle = FileSizeUtil.formatSize(size);
                                            } else {
                                                return;
                                            }
                                            break;
                                        // Files reuse the title and the size text stored on the
                                        // message. Other types fall through with empty title and
                                        // size, but are still posted.
                                        case 4:
                                            title = message.getTitle();
                                            subtitle = message.getFileSize();
                                            break;
                                        default:
                                            break;
                                    }

                                    title = Uri.encode(title);
                                    subtitle = Uri.encode(subtitle);
                                    String userId = AccountManager.getCurrentAccount().getUserId();
                                    String result = HttpHelper.getAppApi("Chat/InsertToWoPan?uid=" + userId + "&fromid=" + userId + "&type=0104&strText=" + title + "&length=" + subtitle + "&token=" + message.getToken() + "&yt=" + Uri.encode(message.getExtraJson()));
                                    if (!TextUtils.isEmpty(result)) {
                                        String msg = new JSONObject(result).getString("msg");
                                        if (!TextUtils.isEmpty(msg)) {
                                            showToastOnActivity(msg);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }

                    // Queues every voice message from this row down for sequential playback.
                    @Override
                    public void orderPlay() {
                        collectIntercomFrom(position);
                    }

                    // Copies the file at the message's quote-text path, the path that
                    // recordFinishListener stores, into a file named with the current millis and a
                    // .mp4 suffix. The copy is then handed to the media scanner so other apps can
                    // see it.
                    @Override
                    public void saveVideo() {
                        try {
                            String local = FileUtils.saveFile(message.getQuoteText(), System.currentTimeMillis() + ".mp4");
                            if (!TextUtils.isEmpty(local)) {
                                Toast.makeText(CustomServiceListDetail.this, "文件已保存至" + local, Toast.LENGTH_LONG).show();
                                MediaScannerConnection.scanFile(CustomServiceListDetail.this, new String[]{local}, null, null);
                            } else {
                                Toast.makeText(CustomServiceListDetail.this, "保存失败", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, message);
                dialog.show();
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
    };

    /**
     * Sets up the chat from the intent extras: it installs the event listener, reports read state
     * to the server, builds the views, loads and saves the conversation, restores the draft and
     * starts the unread-count paging. Any exception inside the try block closes the screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, ahead of any view setup.
        clearSameActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_service_list_detail_layout);

        try {
            if (!PermissionUtils.hasPermission((Context) this)) {
                PermissionUtils.requestPermission(this);
            }

            photoHelper = new ImageLoader(this);
            messageStore = new MessageStore(this);
            // The listener is installed before the messages load, so that events arriving during
            // setup still reach this screen.
            CustomServiceList.listener = messageEventListener;
            boolean isFromNotify = getIntent().getBooleanExtra("isFromNotify", false);
            if (isFromNotify) {
                PushService.cancelAllNotifications();
            }

            isGroupChat = getIntent().getBooleanExtra("isGroupChat", false);
            friendId = getIntent().getIntExtra("userid", -1);
            nickName = getIntent().getStringExtra("toNickName");
            // A non-numeric account id throws NumberFormatException here, which lands in the catch
            // block and closes the chat.
            myUserId = Integer.valueOf(AccountManager.getCurrentAccount().getUserId());

            if (friendId == myUserId && !isGroupChat) {
                nickName = getResources().getString(R.string.file_transfer);
                isFileTransfer = true;
            }

            checkFriendship();

            unreadCount = messageStore.countMessages("" + friendId, this.isGroupChat);

            // With stored unread messages in a group, the server read time is updated and command
            // 0203 goes out with the stored ids joined by commas. For example, ids 7 and 9 build
            // ",7,9", and replaceFirst trims it to "7,9".
            if (unreadCount > 0 && isGroupChat) {
                final List<String> ids = messageStore.loadIds("" + friendId, this.isGroupChat);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            HttpHelper.getAppApi("Chat/updateUserReadTime?userid="
                                    + AccountManager.getCurrentAccount().getUserId()
                                    + "&groupid="
                                    + friendId);

                            String list = "";
                            if (ids != null && ids.size() != 0) {
                                for (int i = 0; i < ids.size(); i++) {
                                    list += "," + ids.get(i);
                                }
                                list = list.replaceFirst(",", "");
                            } else {
                                // With no stored ids, the group's member id string is used as the
                                // recipient list instead.
                                list = groupInfo.getMemberIds();
                            }

                            // Each read notice carries a fresh random UUID with its dashes
                            // removed, 32 hex characters, as its token.
                            PushService.sendCommandMessage("0203", AccountManager.getCurrentAccount().getUserId(), list, "" + friendId, UUID.randomUUID().toString().replaceAll("-", ""));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else if (unreadCount > 0 && !isGroupChat) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            HttpHelper.getAppApi("Chat/updateP2PUserReadDate?userid="
                                    + AccountManager.getCurrentAccount().getUserId()
                                    + "&fuserid="
                                    + friendId);

                            PushService.sendCommandMessage("0192", AccountManager.getCurrentAccount().getUserId(), "" + friendId, "", UUID.randomUUID().toString().replaceAll("-", ""));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }

            // Order matters here. The face pager and loadConversation both use views that
            // initViews looks up, and saveConversation must follow loadConversation so it stores
            // the loaded list and title.
            initViews();
            initFacePager();
            loadConversation(true);
            saveConversation();
            initRecorderOnce();

            // The stored draft goes through EmojiParser before display, and the cursor is placed
            // at the raw draft's length.
            String draftText = CustomServiceManager.getDraft("" + friendId, this.isGroupChat);
            if (!TextUtils.isEmpty(draftText)) {
                editText.setText(EmojiParser.parse(this, draftText, true));
                editText.setSelection(draftText.length());
            }

            // The banner needs unreadCount and the loaded list. The unread-count paging needs the
            // loaded messages to pick its first token.
            updateUnreadBanner();
            loadUnreadCounts();
        } catch (Exception ex) {
            finishChat(true);
            ex.printStackTrace();
        }

        // Runs even when setup failed, and restores whichever input mode InputHabit last recorded.
        if (InputHabit.isVoiceHabit()) {
            showVoiceInput();
        } else {
            showTextInput();
        }
    }

    /**
     * Fetches one page of unread counts for this chat from the server and merges them into
     * unreadItems. It does nothing once the server has reported that no more pages remain.
     */
    private void loadUnreadCounts() {
        if (!this.hasMoreUnread) {
            return;
        }
        // With no cursor yet, the newest own message that is not type 6, 9, 10 or 11 supplies the
        // starting token. If there is none, the cursor stays empty.
        if (TextUtils.isEmpty(this.earliestToken)) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                CustomServiceMessage customServiceMessage = messages.get(i);
                if (customServiceMessage.isValid() && customServiceMessage.getType() != 6 && customServiceMessage.getType() != 9
                        && customServiceMessage.getType() != 10 && customServiceMessage.getType() != 11) {
                    this.earliestToken = customServiceMessage.getToken();
                    break;
                }
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!TextUtils.isEmpty(earliestToken)) {
                        String result = "";
                        if (isGroupChat) {
                            result = HttpHelper.getAppApi("Chat/GetGroupLYNotReadItemList?userid="
                                    + AccountManager.getCurrentAccount().getUserId()
                                    + "&groupid="
                                    + friendId
                                    + "&token="
                                    + earliestToken);

                            if (TextUtils.isEmpty(result)) {
                                return;
                            }

                            // The reply carries flag, which becomes hasMoreUnread, the next
                            // earliestToken, and notItemList, whose entries each hold a token and
                            // an unread num.
                            JSONObject jsonObject = new JSONObject(result);
                            hasMoreUnread = jsonObject.optBoolean("flag");
                            earliestToken = jsonObject.optString("earliestToken");
                            JSONArray jsonArray = jsonObject.getJSONArray("notItemList");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                                String token = jsonObject1.optString("token");
                                int num = jsonObject1.optInt("num");
                                // Each count is posted to the UI thread one by one. Because the UI
                                // message queue runs posts in order, the runnable queued after
                                // this loop sees every update.
                                postUnreadCount(token, num);
                            }
                        } else {
                            result = HttpHelper.getAppApi("Chat/P2PLyNotReadItemList?userid="
                                    + AccountManager.getCurrentAccount().getUserId()
                                    + "&fuserid="
                                    + friendId
                                    + "&token="
                                    + earliestToken);

                            if (TextUtils.isEmpty(result)) {
                                return;
                            }

                            JSONObject jsonObject = new JSONObject(result);
                            hasMoreUnread = jsonObject.optBoolean("flag");
                            earliestToken = jsonObject.optString("earliestToken");
                            JSONArray jsonArray = jsonObject.getJSONArray("notItemList");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                                String token = jsonObject1.optString("token");
                                int num = jsonObject1.optInt("num");
                                postUnreadCount(token, num);
                            }
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Persists the merged counts, then copies them onto the messages.
                                // copying them may in turn request the next page.
                                messageStore.saveUnreadCounts(unreadItems);
                                refreshUnreadState();
                            }
                        });
                    } else {
                        if (isGroupChat) {
                            HttpHelper.getAppApi("Chat/updateUserReadTime?userid="
                                    + AccountManager.getCurrentAccount().getUserId()
                                    + "&groupid="
                                    + friendId);
                        } else {
                            HttpHelper.getAppApi("Chat/updateP2PUserReadDate?userid="
                                    + AccountManager.getCurrentAccount().getUserId()
                                    + "&fuserid="
                                    + friendId);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Upsert by token. It sets the count on the first item whose content equals the token, or
     * appends a new item. TextUtils.equals treats two nulls as equal.
     */
    private void updateUnreadCount(String token, int num) {
        try {
            for (int i = 0; i < unreadItems.size(); i++) {
                UnreadItem item = unreadItems.get(i);
                if (TextUtils.equals(item.getContent(), token)) {
                    item.setCount(num);
                    return;
                }
            }

            UnreadItem item = new UnreadItem();
            item.setContent(token);
            item.setCount(num);
            unreadItems.add(item);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Worker-thread entry point for updateUnreadCount, so that unreadItems is only changed on the
     * UI thread.
     */
    private void postUnreadCount(final String token, final int num) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateUnreadCount(token, num);
            }
        });
    }

    /**
     * Walks the own messages from newest to oldest and copies each matching count. On the first
     * own message without a count, it either fetches another page and stops, or, once no pages
     * remain, sets that message to 0 and continues.
     */
    private void refreshUnreadState() {
        try {
            for (int i = messages.size() - 1; i >= 0; i--) {
                CustomServiceMessage customServiceMessage = messages.get(i);
                if (!customServiceMessage.isValid()) {
                    continue;
                }
                boolean exists = false;
                for (int j = 0; j < unreadItems.size(); j++) {
                    if (!TextUtils.equals(customServiceMessage.getToken(), unreadItems.get(j).getContent())) {
                        continue;
                    }
                    customServiceMessage.setUnreadCount(unreadItems.get(j).getCount());
                    exists = true;
                    break;
                }

                if (!exists) {
                    if (hasMoreUnread) {
                        // Each fetched page calls this method again when it finishes, so the walk
                        // repeats until every own message matches or the server reports no more
                        // pages.
                        loadUnreadCounts();
                        refreshAdapter(true);
                        return;
                    }
                    customServiceMessage.setUnreadCount(0);
                }
            }

            refreshAdapter(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Group chats, the self chat and cached friends skip the check. Otherwise the server is asked
     * whether the peer lists this user, and the screen closes if the answer is false.
     */
    private void checkFriendship() {
        if (isGroupChat || friendId == myUserId || FriendCache.hasFriend("" + friendId)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = HttpHelper.getAppApi("admin/IsFriends?userid=" + friendId + "&friendid="
                            + AccountManager.getCurrentAccount().getUserId());
                    // An empty reply or an exception keeps the chat open.
                    if (!TextUtils.isEmpty(result)) {
                        final boolean isFriend = new JSONObject(result).getBoolean("flag");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (!isFriend) {
                                        finish();
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                callInProgress = false;
            }
        }).start();
    }

    /**
     * Shows the new-message banner for more than 10 unread messages. The click handler scrolls to
     * row messages.size() minus unreadCount, which is where the first unread message sits once
     * enough history is loaded.
     */
    private void updateUnreadBanner() {
        try {
            if (unreadCount > 20) {
                unreadText.setVisibility(View.VISIBLE);
                unreadText.setText(unreadCount + "条新消息");
                unreadText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Over 20 unread messages, earlier history is loaded first. For
                            // example, 45 unread gives (45 - 20) / 20 + 1 = 2 calls to
                            // loadEarlierMessages before the jump.
                            int count = (unreadCount - 20) / 20 + 1;
                            for (int i = 0; i < count; i++) {
                                loadEarlierMessages();
                            }
                            listView.setSelection(messages.size() - unreadCount);
                            unreadText.setVisibility(View.GONE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } else if (unreadCount > 10) {
                unreadText.setVisibility(View.VISIBLE);
                unreadText.setText(unreadCount + "条新消息");
                unreadText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listView.setSelection(messages.size() - unreadCount);
                        unreadText.setVisibility(View.GONE);
                    }
                });

            } else {
                unreadText.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Once per process, one second after the first chat opens, this creates a throwaway recorder
     * view and starts its preview, and starts, discards and releases the audio recorder on the UI
     * thread.
     */
    private void initRecorderOnce() {
        if (recorderWarmedUp) {
            return;
        }

        recorderWarmedUp = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                SystemClock.sleep(1000L);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            MovieRecorderView_Continuous mv = new MovieRecorderView_Continuous(CustomServiceListDetail.this);
                            mv.prepareRecorder();
                            mv.startPreview();

                            AudioRecorder ar = AudioRecorder.getInstance();
                            ar.prepareAndStart();
                            ar.discardRecording();
                            ar.releaseRecorder();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        }).start();
    }

    public void scrollToBottom() {
        try {
            listView.setSelection(messages.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepends older stored messages. The oldest loaded timestamp is the query cursor, since the
     * list is kept sorted ascending. Selecting earlier.size() keeps the row the user was looking
     * at in view.
     */
    private void loadEarlierMessages() {
        try {
            if (isLoadingEarlier) {
                return;
            }

            isLoadingEarlier = true;
            // With an empty list, get(0) throws. The catch block clears the guard, so later calls
            // can still run.
            long offset = messages.get(0).getTimestamp();
            List<ChatSession> all = messageStore.queryMessagesSince("" + friendId, offset, this.isGroupChat);
            if (all != null && all.size() > 0) {
                List<CustomServiceMessage> earlier = all.get(0).getMessages();
                if (earlier.size() > 0) {
                    messages.addAll(0, earlier);
                    refreshAdapter(true);
                    listView.setSelection(earlier.size());
                }
            }
            // The newly shown own messages need their unread counts, so the unread state is
            // refreshed after every load, even one that found nothing.
            refreshUnreadState();
            isLoadingEarlier = false;
        } catch (Exception ex) {
            isLoadingEarlier = false;
            ex.printStackTrace();
        }
    }

    /**
     * Looks up every view and wires its listeners. Most handlers read shared fields (messages,
     * adapter, groupInfo), so this must run before anything that refreshes the list.
     */
    private void initViews() {
        unreadText = (TextView) findViewById(R.id.custom_service_detail_unread_text);
        rootLayout = (RelativeLayout) findViewById(R.id.custom_service_list_detail_root);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    // A root view more than 100 px taller than the content layout is taken as the
                    // keyboard being shown, and the list then jumps to its last row.
                    int heightDiff = rootLayout.getRootView().getHeight() - rootLayout.getHeight();
                    if (heightDiff > 100) {
                        listView.setSelection(messages.size());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        editLayout = (RelativeLayout) findViewById(R.id.custom_service_detail_bottom_edit_relativeLayout);
        listView = (ListView) findViewById(R.id.custom_service_detail_listView);
        listView.setOnTouchListener(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:// 停止滚
                        try {
                            // Reaching the top row when scrolling stops loads earlier history.
                            // Image loading is then limited to the visible rows plus three on each
                            // side and switched back to asynchronous.
                            if (view.getFirstVisiblePosition() == 0) {
                                loadEarlierMessages();
                            }

                            int start = listView.getFirstVisiblePosition() - 3;
                            int end = listView.getLastVisiblePosition() + 3;
                            photoHelper.setSize(start, end);
                            photoHelper.loadAsync = true;
                            Collections.sort(messages, messageComparator);
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:// 手指在屏幕上滚动
                        try {
                            photoHelper.loadAsync = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:// 猛的滚动
                        try {
                            photoHelper.loadAsync = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }

            // Hides the banner once the first visible row reaches the first unread message. For
            // example, with 50 rows and 15 unread, it hides when the first visible row is 35 or
            // less.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                try {
                    if (unreadCount > 10) {
                        if (totalItemCount >= unreadCount) {
                            if (firstVisibleItem <= totalItemCount - unreadCount) {
                                unreadText.setVisibility(View.GONE);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        listView.setOnItemLongClickListener(itemLongClickListener);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position1, long id) {
                try {
                    final CustomServiceMessage msg = messages.get(position1);
                    // Only own messages that failed to send are resent on tap
                    if (msg.getStatus() != 2) {
                        return;
                    }
                    // Only messages created locally, those with isValid set, are ever resent.
                    if (!msg.isValid()) {
                        return;
                    }

                    if (msg.getType() == 6 || msg.getType() == 9 || msg.getType() == 10 || msg.getType() == 11) {
                        return;
                    }

                    // Status 1 is shown while the retry is in flight. Success sets 3 and failure
                    // sets 2 again, so a failed row can be tapped again.
                    msg.setStatus(1);
                    sortAndRefresh();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String action = "";
                                String text = "";
                                String length = "";
                                // Same action codes as the first send, built from the local
                                // fields. For example, an image is sent as "compressed,original"
                                // from the sender-avatar and local-path fields that sendImage set,
                                // and a location is sent from its voice-URL field.
                                switch (msg.getType()) {
                                    case 1:
                                        action = "0100";
                                        text = msg.getContent();
                                        break;
                                    case 2:
                                        action = "0103";
                                        text = msg.getSenderAvatar() + "," + msg.getLocalPath();
                                        break;
                                    case 3:
                                        action = "0101";
                                        text = msg.getThumbnail();
                                        length = "" + msg.getSortOrder();
                                        break;
                                    case 4:
                                        action = "0104";
                                        text = msg.getFilePath();
                                        length = msg.getFileSize();
                                        break;
                                    case 5:
                                        action = "0102";
                                        text = msg.getQuoteText();
                                        break;
                                    case 7:
                                        action = "0106";
                                        text = msg.getVoiceUrl();
                                        length = msg.getLatitude() + "," + msg.getLongitude() + "," + msg.getAddress() + "," + msg.getDetailAddress();
                                        break;
                                    case 8:
                                        action = "0107";
                                        text = msg.getContent();
                                        length = msg.getMark();
                                        break;
                                    case 12:
                                        action = "0150";
                                        text = msg.getContent();
                                        length = msg.getFileSize();
                                        break;
                                    case 31:
                                        action = "0108";
                                        text = msg.getThumbnail();
                                        length = "" + msg.getSortOrder();
                                        break;
                                    case 100:
                                        action = "0315";
                                        text = msg.getContent();
                                        break;
                                    case 101:
                                        action = "0316";
                                        text = msg.getContent();
                                        break;
                                    case 102:
                                        action = "0355";
                                        text = msg.getContent();
                                        break;
                                    case 103:
                                        action = "0356";
                                        text = msg.getContent();
                                        break;
                                    default:
                                        break;
                                }

                                PushInfo info = new PushInfo();
                                if (isGroupChat) {
                                    // The retry passes the existing token, so the server can match
                                    // the resend to the failed attempt. Unlike the first send,
                                    // success does not refresh the media URL fields.
                                    info = PushService.sendAndStore(action, String.valueOf(myUserId), String.valueOf(friendId), text, length, groupInfo.getMemberIds(), msg.getToken());
                                } else {
                                    info = PushService.sendCallCommandWithValue(action, String.valueOf(myUserId), String.valueOf(friendId), text, length, msg.getToken());
                                }

                                final PushInfo result = info;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (result.isEnabled()) {
                                            msg.setStatus(3);
                                            msg.setToken(result.getTitle());
                                            msg.setServerDate(result.getIcon());
                                            msg.setTimestamp(result.getTime());
                                            updateUnreadCount(result.getTitle(), isGroupChat ? groupInfo.getUnlinkedMembers().size() - 1 : 1);
                                        } else {
                                            // 发送失败
                                            msg.setStatus(2);
                                            msg.setToken(result.getLink());
                                            if ("DELETE".equals(result.getContent())) {
                                                msg.setSent(false);
                                                messageStore.removeMessages(result.getLink());
                                            }
                                        }

                                        sortAndRefresh();
                                    }
                                });
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }).start();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });

        titleText = (TextView) findViewById(R.id.tv_title);
        editText = (EditText) findViewById(R.id.custom_service_detail_bottom_edit);
        editText.setOnTouchListener(this);
        // Keeps the send button's icon and inputEmpty in step with the text, caps the trimmed
        // input at 2000 characters, and sends typing status 0001 at most once per second.
        editText.addTextChangedListener(new TextWatcher() {
            // Per-watcher time of the last typing notice; a burst of keystrokes within one second
            // sends a single notice.
            private long lastSendTime = 0L;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    String trimText = s.toString().trim();
                    if (TextUtils.isEmpty(trimText)) {
                        sendButton.setBackgroundResource(R.drawable.custom_service_detail_bottom_select);
                        inputEmpty = true;
                    } else {
                        sendButton.setBackgroundResource(R.drawable.custom_service_detail_bottom_send);
                        inputEmpty = false;
                        // Replacing the text calls this watcher again with at most 2000
                        // characters, so the truncation runs once. Leading and trailing spaces are
                        // dropped along with the excess.
                        if (trimText.length() > 2000) {
                            showToastOnActivity("超过输入上限");

                            String part = trimText.substring(0, 2000);
                            editText.setText(EmojiParser.parse(CustomServiceListDetail.this, part, true));
                            editText.setSelection(part.length());
                        }
                    }

                    long now = System.currentTimeMillis();
                    if (now - lastSendTime > 1000L) {
                        lastSendTime = now;

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                PushService.sendCommand("0120",
                                        AccountManager.getCurrentAccount().getUserId(),
                                        "" + friendId,
                                        "0001",
                                        "");
                            }
                        }).start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        faceButton = (ImageView) findViewById(R.id.custom_service_detail_bottom_face);
        // Toggles the emoji panel and the keyboard. Opening the panel hides the keyboard first and
        // blocks the UI thread for 80 ms before showing the panel.
        faceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (faceLayout.getVisibility() == View.GONE) {
                        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                        try {
                            Thread.sleep(80L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        faceLayout.setVisibility(View.VISIBLE);
                        moreLayout.setVisibility(View.GONE);
                        sortAndRefresh();
                    } else {
                        faceLayout.setVisibility(View.GONE);
                        moreLayout.setVisibility(View.GONE);
                        inputMethodManager.showSoftInput(editText, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        ImageView customServiceMessageListBack = (ImageView) findViewById(R.id.btn_left);
        customServiceMessageListBack.setOnClickListener(backClickListener);
        ImageView customServiceMessageListGroupImage = (ImageView) findViewById(R.id.btn_right);
        customServiceMessageListGroupImage.setOnClickListener(infoClickListener);

        if (isGroupChat) {
            customServiceMessageListGroupImage.setImageResource(R.drawable.custom_service_detail_top_group_right);
        }

        sendButton = (ImageView) findViewById(R.id.custom_service_detail_bottom_select);
        // Sends the typed text, or toggles the more panel when there is nothing to send. A
        // trimmed, non-empty input becomes a type-1 message sent with action code 0100.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (sendInProgress) {
                        return;
                    }
                    sendInProgress = true;

                    final String content = editText.getText().toString().trim();
                    if (TextUtils.isEmpty(content) || inputEmpty) {
                        if (moreLayout.getVisibility() == View.VISIBLE) {
                            faceLayout.setVisibility(View.GONE);
                            moreLayout.setVisibility(View.GONE);
                            inputMethodManager.showSoftInput(editText, 0);
                        } else if (moreLayout.getVisibility() == View.GONE) {
                            faceLayout.setVisibility(View.GONE);
                            moreLayout.setVisibility(View.VISIBLE);
                            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                            showTextInput();
                            sortAndRefresh();
                        }
                    } else {
                        final CustomServiceMessage message = createMessage();
                        message.setContent(content);
                        message.setType(1);
                        messages.add(message);
                        updateAdapter();
                        // The input is cleared right after the message is queued. The watcher then
                        // sees empty text and switches the button back to its select icon.
                        editText.setText("");
                        listView.setSelection(messages.size());

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    PushInfo info = new PushInfo();
                                    if (isGroupChat) {
                                        info = PushService.sendMessage("0100", String.valueOf(myUserId), String.valueOf(friendId), content, "", groupInfo.getMemberIds());
                                    } else {
                                        info = PushService.sendCommand("0100", String.valueOf(myUserId), String.valueOf(friendId), content, "");
                                    }

                                    final PushInfo result = info;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (result.isEnabled()) {
                                                message.setStatus(3);
                                                message.setToken(result.getTitle());
                                                message.setServerDate(result.getIcon());
                                                message.setTimestamp(result.getTime());
                                                updateUnreadCount(result.getTitle(), isGroupChat ? groupInfo.getUnlinkedMembers().size() - 1 : 1);
                                            } else {
                                                // 发送失败
                                                message.setStatus(2);
                                                message.setToken(result.getLink());
                                                if ("DELETE".equals(result.getContent())) {
                                                    message.setSent(false);
                                                    messageStore.removeMessages(result.getLink());
                                                }
                                            }

                                            sortAndRefresh();
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }

                    // The guard is cleared as soon as the worker thread is started, not when the
                    // send completes.
                    sendInProgress = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    sendInProgress = false;
                }
            }
        });

        voiceButton = (ImageView) findViewById(R.id.custom_service_detail_bottom_voice);
        voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (editLayout.getVisibility() == View.VISIBLE) {
                        showVoiceInput();
                    } else {
                        showTextInput();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        recorderButton = (AudioRecorderButton) findViewById(R.id.id_recorder_button);
        recorderButton.setAudioFinishRecorderListener(audioFinishListener);
        // A tap on the hold-to-talk button also stops any continuous recording.
        recorderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                continuousRecorderButton.stopContinuous();
            }
        });

        continuousRecorderButton = (AudioRecorderButton_Continuous) findViewById(R.id.id_recorder_button_continuous);
        continuousRecorderButton.setAudioFinishRecorderListener(continuousAudioFinishListener);
        titleText.setText(nickName);
        moreLayout = (LinearLayout) findViewById(R.id.custom_service_detail_bottom_select_linearLayout);
        videoButton = (ImageView) findViewById(R.id.custom_service_detail_bottom_video_image);
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Both video buttons show the same recorder view; the boolean in the second
                    // argument is the only difference between them.
                    movieRecorderView.setRecorderVisibility(0, false);
                    movieRecorderView.bringToFront();
                    faceLayout.setVisibility(View.GONE);
                    moreLayout.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        videoContinuousButton = (ImageView) findViewById(R.id.custom_service_detail_bottom_video_image_continuous);
        videoContinuousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    movieRecorderView.setRecorderVisibility(0, true);
                    movieRecorderView.bringToFront();
                    faceLayout.setVisibility(View.GONE);
                    moreLayout.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        audioChatButton = (ImageView) findViewById(R.id.custom_service_detail_bottom_audio_chat_image);
        // The audio call button and its label are hidden for the self chat, for a friend whose
        // display value is 1, for the file-transfer chat, and for groups.
        UserInfo me = FriendCache.findFriend("" + friendId);
        if (TextUtils.equals("" + friendId, AccountManager.getCurrentAccount().getUserId())
                || (me != null && me.getDisplay() == 1) || isFileTransfer || isGroupChat) {
            audioChatButton.setVisibility(View.INVISIBLE);
            findViewById(R.id.custom_service_detail_bottom_audio_chat_word).setVisibility(View.INVISIBLE);
        }

        // Starts a voice call. Groups go to member selection, and a peer is first checked with the
        // server as a friend. callInProgress stops double taps until that check finishes.
        audioChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (!ChatPermission.isGranted(CustomServiceListDetail.this)) {
                        ChatPermission.requestPermission(CustomServiceListDetail.this);
                        return;
                    }

                    if (callInProgress) {
                        return;
                    }

                    callInProgress = true;
                    if (isGroupChat) {
                        Intent intent = new Intent(CustomServiceListDetail.this, MultAudioSelectMemberActivity.class);
                        intent.putExtra("groupid", groupInfo.getGroupId());
                        intent.putExtra("isAddFriend", false);
                        startActivity(intent);
                        callInProgress = false;
                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String result = HttpHelper.getAppApi("admin/IsFriends?userid="
                                            + AccountManager.getCurrentAccount().getUserId()
                                            + "&friendid="
                                            + friendId);
                                    if (!TextUtils.isEmpty(result)) {
                                        final boolean isFriend = new JSONObject(result).getBoolean("flag");
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    if (isFriend) {
                                                        Intent intent = new Intent(CustomServiceListDetail.this,
                                                                SingleAudioChatActivity.class);

                                                        intent.putExtra("isSendVideo", true);
                                                        intent.putExtra("toUserId", "" + friendId);
                                                        startActivity(intent);
                                                    } else {
                                                        showToastOnActivity("对方未添加你为同事");
                                                    }
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                callInProgress = false;
                            }
                        })
                                .start();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        videoChatButton = (ImageView) findViewById(R.id.custom_service_detail_bottom_video_chat_image);
        // For peers, the video call button is blanked with a transparent image in the same cases.
        // Its click listener is still attached, and groups keep the button.
        if (!isGroupChat && (TextUtils.equals("" + friendId, AccountManager.getCurrentAccount().getUserId())
                || (me != null && me.getDisplay() == 1) || isFileTransfer)) {
            videoChatButton.setImageResource(R.color.touming);
            findViewById(R.id.custom_service_detail_bottom_video_chat_word).setVisibility(View.INVISIBLE);
        }

        videoChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    if (!ChatPermission.isGranted(CustomServiceListDetail.this)) {
                        ChatPermission.requestPermission(CustomServiceListDetail.this);
                        return;
                    }

                    if (callInProgress) {
                        return;
                    }

                    callInProgress = true;
                    if (isGroupChat) {
                        Intent intent = new Intent(CustomServiceListDetail.this, MultSelectMemberActivity.class);
                        intent.putExtra("groupid", groupInfo.getGroupId());
                        intent.putExtra("isAddFriend", false);
                        startActivity(intent);
                        callInProgress = false;
                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String result = HttpHelper.getAppApi("admin/IsFriends?userid="
                                            + AccountManager.getCurrentAccount().getUserId()
                                            + "&friendid="
                                            + friendId);
                                    if (!TextUtils.isEmpty(result)) {
                                        final boolean isFriend = new JSONObject(result).getBoolean("flag");
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    if (isFriend) {
                                                        Intent intent = new Intent(CustomServiceListDetail.this,
                                                                SingleVidoeChatActivity.class);

                                                        intent.putExtra("isSendVideo", true);
                                                        intent.putExtra("toUserId", "" + friendId);
                                                        startActivity(intent);
                                                    } else {
                                                        showToastOnActivity("对方未添加你为同事");
                                                    }
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                callInProgress = false;
                            }
                        })
                                .start();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        photoButton = (ImageView) findViewById(R.id.custom_service_detail_bottom_photo_image);
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAlbum();
            }
        });

        fileButton = (ImageView) findViewById(R.id.custom_service_detail_bottom_file_image);
        fileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilePicker();
            }
        });

        locationButton = (ImageView) findViewById(R.id.custom_service_detail_bottom_location_image);
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CustomServiceListDetail.this, SendLocation.class);
                startActivityForResult(intent, REQUEST_LOCATION);
            }
        });

        movieRecorderView = (MovieRecorderView_Continuous) findViewById(R.id.custom_service_detail_video_recored_continuous);
        movieRecorderView.setmOnRecordFinishListener(recordFinishListener);
        faceLayout = (LinearLayout) findViewById(R.id.face_ll);
        viewPager = (ViewPager) findViewById(R.id.face_pager);
    }

    /**
     * Switches to keyboard input, records the habit, and recomputes inputEmpty from the current
     * text so the send button matches it.
     */
    private void showTextInput() {
        try {
            InputHabit.useTextHabit();
            editLayout.setVisibility(View.VISIBLE);
            recorderButton.setVisibility(View.GONE);
            continuousRecorderButton.setVisibility(View.GONE);
            voiceButton.setImageResource(R.drawable.custom_service_detail_bottom_voice);

            String trimText = editText.getText().toString().trim();
            if (TextUtils.isEmpty(trimText)) {
                sendButton.setBackgroundResource(R.drawable.custom_service_detail_bottom_select);
                inputEmpty = true;
            } else {
                sendButton.setBackgroundResource(R.drawable.custom_service_detail_bottom_send);
                inputEmpty = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Switches to voice input, records the habit, and hides the keyboard and both panels.
     * inputEmpty is forced to true, so the send button only toggles panels.
     */
    private void showVoiceInput() {
        try {
            InputHabit.useVoiceHabit();
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            faceLayout.setVisibility(View.GONE);
            moreLayout.setVisibility(View.GONE);
            editLayout.setVisibility(View.GONE);
            recorderButton.setVisibility(View.VISIBLE);
            continuousRecorderButton.setVisibility(View.VISIBLE);
            voiceButton.setImageResource(R.drawable.custom_service_detail_bottom_keyboard);

            sendButton.setBackgroundResource(R.drawable.custom_service_detail_bottom_select);
            inputEmpty = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Publishes this chat's id in PushService.currentChatId, which onPause clears. It also reloads
     * the full conversation after a forward, refreshes the title and sender names, and resets both
     * recorder buttons.
     */
    @Override
    protected void onResume() {
        PushService.currentChatId = String.valueOf(friendId);

        if (ForwardMessageActivity.forwarded) {
            loadConversation(false);
            ForwardMessageActivity.forwarded = false;
            reloadMessages();
        }

        if (isIntercomMode) {
            showToastOnActivity("对讲机模式已开启");
        }

        refreshHeader();

        try {
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            if (recorderButton != null) {
                recorderButton.reset();
            }

            if (continuousRecorderButton != null) {
                continuousRecorderButton.cancelContinuous();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onResume();
    }

    /**
     * Stops voice playback and closes the recorder view. An active recording is finished rather
     * than cancelled, so its listener still sees the file. Intercom mode and the play queue are
     * cleared too.
     */
    @Override
    protected void onPause() {
        super.onPause();
        PushService.currentChatId = "";

        try {
            if (adapter != null) {
                adapter.stopPlaying();
                adapter.resetPlayingState();
            }

            if (movieRecorderView != null) {
                movieRecorderView.setVisibility(View.GONE);
                movieRecorderView.cancelRecording();
            }

            if (continuousRecorderButton != null) {
                if (continuousRecorderButton.recording) {
                    continuousRecorderButton.stopContinuous();
                } else {
                    continuousRecorderButton.cancelContinuous();
                }
            }

            if (recorderButton != null) {
                if (recorderButton.recording) {
                    recorderButton.finishRecording();
                } else {
                    recorderButton.cancelRecording();
                }
            }

            stopIntercomMode();
            clearPlayQueue();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds an outgoing message marked valid, from the current account, with a local timestamp
     * and time text. Both are replaced by the server values after a successful send.
     */
    @SuppressLint("SimpleDateFormat")
    private CustomServiceMessage createMessage() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        CustomServiceMessage message = new CustomServiceMessage();
        message.setValid(true);
        message.setServerDate(sdf.format(new Date()));
        message.setTimestamp(System.currentTimeMillis());
        message.setFromUserId(AccountManager.getCurrentAccount().getUserId());
        if (isGroupChat) {
            // The seeded unread count is the group's unlinked member count minus one, or 1 for a
            // peer.
            message.setUnreadCount(groupInfo.getUnlinkedMembers().size() - 1);
        } else {
            message.setUnreadCount(1);
        }

        return message;
    }

    private void openAlbum() {
        startActivityForResult(new Intent(this, AlbumActivity.class), REQUEST_ALBUM);
    }

    /**
     * Lets the user pick any openable content, of any MIME type, from the system picker.
     */
    private void openFilePicker() {
        Intent target = new Intent(Intent.ACTION_GET_CONTENT);
        target.setType("*/*");
        target.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(target, REQUEST_FILE);
    }

    /**
     * Keeps the screen on again if intercom mode is active. A result code of 5 from any child
     * closes the chat without saving, and any other result other than RESULT_OK is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (isIntercomMode) {
            keepScreenOn();
        }

        if (resultCode == 5) {
            finishChat(false);
            return;
        } else if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_ALBUM:
                try {
                    if (intent == null) {
                        return;
                    }

                    boolean isTakePhoto = intent.getBooleanExtra("isTakePhoto", false);
                    boolean isSendOriginal = intent.getBooleanExtra("isSendOriginal",
                            false);
                    // A camera shot arrives as one url extra. Gallery picks come from the static
                    // BitmapDecoder.selectedPhotos, which is cleared once they are all sent.
                    if (isTakePhoto) {
                        String url = intent.getStringExtra("url");
                        // The original path is only sent when isSendOriginal is set; otherwise the
                        // payload's second part is empty.
                        if (isSendOriginal) {
                            sendImage(url, url);
                        } else {
                            sendImage(url, "");
                        }
                    } else {
                        for (int k = 0; k < BitmapDecoder.selectedPhotos.size(); k++) {
                            if (isSendOriginal) {
                                sendImage(BitmapDecoder.selectedPhotos.get(k).getPath(), BitmapDecoder.selectedPhotos.get(k).getPath());
                            } else {
                                sendImage(BitmapDecoder.selectedPhotos.get(k).getPath(), "");
                            }
                        }

                        BitmapDecoder.clearSelection();
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
                break;
            case REQUEST_FILE:
                try {
                    sendFile(intent);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
                break;
            case REQUEST_INFO:
                try {
                    String nickname = "";
                    if (intent != null) {
                        nickname = intent.getStringExtra("nickname");
                    }
                    // A returned nickname is inserted at the cursor. Otherwise the whole
                    // conversation and its unread counts are reloaded, since the details screen
                    // may have changed them.
                    if (!TextUtils.isEmpty(nickname)) {
                        insertText(nickname);
                    } else {
                        loadConversation(false);
                        loadEarlierMessages();
                        reloadMessages();
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
                break;
            case REQUEST_LOCATION:
                try {
                    sendLocation(intent);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
                break;
            case REQUEST_FORWARD:
                try {
                    loadConversation(false);
                    reloadMessages();
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
                break;
            // Request code 10 reports an updated unread count for a single token, which is merged
            // and then applied to the list.
            case 10:
                try {
                    if (intent != null) {
                        int count = intent.getIntExtra("count", 0);
                        String token = intent.getStringExtra("token");
                        if (!TextUtils.isEmpty(token)) {
                            updateUnreadCount(token, count);
                            refreshUnreadState();
                        }
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends the picked location as a type-7 message with action code 0106. The local map image
     * path is stored in the voice-URL field and sent as the payload.
     */
    private void sendLocation(Intent intent) {
        try {
            final String localUrl = intent.getStringExtra("localUrl");
            final double latitude = intent.getDoubleExtra("lat", 0.0);
            final double longitude = intent.getDoubleExtra("lon", 0.0);
            final String name = intent.getStringExtra("name");
            String detailAddress = intent.getStringExtra("address");
            if (TextUtils.isEmpty(detailAddress)) {
                detailAddress = "";
            }

            final String address = detailAddress;
            final CustomServiceMessage message = createMessage();
            message.setType(7);
            message.setVoiceUrl(localUrl);
            message.setLatitude(latitude);
            message.setLongitude(longitude);
            message.setDetailAddress(address);
            message.setAddress(name);
            messages.add(message);
            updateAdapter();
            listView.setSelection(messages.size());

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The extra field joins the four parts with commas, for example
                        // 31.2,121.5,name,address. A missing address has already been replaced by
                        // an empty string.
                        String text = latitude + "," + longitude + "," + name + "," + message.getDetailAddress();
                        PushInfo info = new PushInfo();
                        if (isGroupChat) {
                            info = PushService.sendMessage("0106", String.valueOf(myUserId), String.valueOf(friendId), localUrl, text, groupInfo.getMemberIds());
                        } else {
                            info = PushService.sendCommand("0106", String.valueOf(myUserId), String.valueOf(friendId), localUrl, text);
                        }

                        final PushInfo result = info;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (result.isEnabled()) {
                                    message.setStatus(3);
                                    message.setToken(result.getTitle());
                                    message.setServerDate(result.getIcon());
                                    message.setTimestamp(result.getTime());
                                    // After a successful send, the server's image URL from getType
                                    // goes into the image-URL field, which collect later uses.
                                    message.setImageUrl(result.getType());
                                    updateUnreadCount(result.getTitle(), isGroupChat ? groupInfo.getUnlinkedMembers().size() - 1 : 1);
                                } else {
                                    // 发送失败
                                    message.setStatus(2);
                                    message.setToken(result.getLink());
                                    if ("DELETE".equals(result.getContent())) {
                                        message.setSent(false);
                                        messageStore.removeMessages(result.getLink());
                                    }
                                }

                                sortAndRefresh();
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resolves the picked URI to a file path. A URI with an authority is queried for its _data
     * column, any other URI uses its own path, and UriPathResolver is the last fallback.
     */
    private void sendFile(Intent intent) {
        String path = "";
        if (intent != null) {
            Uri uri = intent.getData();
            if (!TextUtils.isEmpty(uri.getAuthority())) {
                Cursor cursor = getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
                if (null == cursor) {
                    return;
                }
                int index = cursor.getColumnIndex("_data");
                if (cursor.moveToFirst() && index >= 0) {
                    path = cursor.getString(index);
                }
                cursor.close();
            } else {
                path = uri.getPath();
            }

            if (TextUtils.isEmpty(path)) {
                path = UriPathResolver.getPath(this, uri);
            }
        }

        // A null intent or an unresolved path gives the failure toast. A zero-size file is dropped
        // silently.
        if (TextUtils.isEmpty(path)) {
            showToastOnActivity("获取文件失败");
        } else {
            long length = FileSizeUtil.getFileSize(new File(path));
            if (length > 0) {
                if (FileSizeUtil.isOverLimit(length)) {
                    showToastOnActivity("文件超过大小限制");
                } else {
                    // The formatted size text is stored on the message and sent as the extra
                    // field. After a successful send, the message title comes from the result.
                    final String sizeText = FileSizeUtil.formatSize(length);

                    final CustomServiceMessage message = createMessage();
                    final String filePath = path;
                    message.setType(4);
                    message.setFilePath(filePath);
                    message.parseFilePath(filePath);
                    message.setFileSize(sizeText);
                    messages.add(message);
                    updateAdapter();
                    listView.setSelection(messages.size());
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                PushInfo info = new PushInfo();
                                if (isGroupChat) {
                                    info = PushService.sendMessage("0104", String.valueOf(myUserId), String.valueOf(friendId), filePath, sizeText, groupInfo.getMemberIds());
                                } else {
                                    info = PushService.sendCommand("0104", String.valueOf(myUserId), String.valueOf(friendId), filePath, sizeText);
                                }

                                final PushInfo result = info;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (result.isEnabled()) {
                                            message.setStatus(3);
                                            message.setToken(result.getTitle());
                                            message.setServerDate(result.getIcon());
                                            message.setTimestamp(result.getTime());
                                            message.setTitle(result.getType());
                                            updateUnreadCount(result.getTitle(), isGroupChat ? groupInfo.getUnlinkedMembers().size() - 1 : 1);
                                        } else {
                                            // 发送失败
                                            message.setStatus(2);
                                            message.setToken(result.getLink());
                                            if ("DELETE".equals(result.getContent())) {
                                                message.setSent(false);
                                                messageStore.removeMessages(result.getLink());
                                            }
                                        }

                                        sortAndRefresh();
                                    }
                                });
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * Re-encodes the image as a JPEG in the cache directory and then sends it as
     * "compressedPath,originalPath". The original path is empty unless the user chose to send the
     * original.
     */
    private void sendImage(String path, final String originalPath) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapDecoder.decodeBitmap(path);
            final String filePath = ImageUtils.cacheDir + System.currentTimeMillis() + ".jpg1";
            String dir = filePath.substring(0, filePath.lastIndexOf('/'));
            new File(dir).mkdirs();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            int options = 80;
            // Recompress with lower quality until the image is at most 200 KB
            while (baos.toByteArray().length / 1024 > 200) {
                baos.reset();
                bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
                options -= 20;
                if (options < 0) {
                    break;
                }
            }

            FileOutputStream foutput = null;
            try {
                foutput = new FileOutputStream(filePath);
                foutput.write(baos.toByteArray());
                final CustomServiceMessage message = createMessage();
                message.setType(2);
                message.setSenderAvatar(filePath);
                message.setLocalPath(originalPath);
                messages.add(message);
                updateAdapter();
                listView.setSelection(messages.size());
                // The bitmap is recycled once its bytes are written. The message refers only to
                // file paths.
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            PushInfo info = new PushInfo();
                            if (isGroupChat) {
                                info = PushService.sendMessage("0103", String.valueOf(myUserId), String.valueOf(friendId), filePath + "," + originalPath, "", groupInfo.getMemberIds());
                            } else {
                                info = PushService.sendCommand("0103", String.valueOf(myUserId), String.valueOf(friendId), filePath + "," + originalPath, "");
                            }

                            final PushInfo result = info;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (result.isEnabled()) {
                                        message.setStatus(3);
                                        message.setToken(result.getTitle());
                                        message.setServerDate(result.getIcon());
                                        message.setTimestamp(result.getTime());
                                        message.setImageUrl(result.getType());
                                        message.setExtraJson(result.getExtra());
                                        updateUnreadCount(result.getTitle(), isGroupChat ? groupInfo.getUnlinkedMembers().size() - 1 : 1);
                                    } else {
                                        // 发送失败
                                        message.setStatus(2);
                                        message.setToken(result.getLink());
                                        if ("DELETE".equals(result.getContent())) {
                                            message.setSent(false);
                                            messageStore.removeMessages(result.getLink());
                                        }
                                    }

                                    sortAndRefresh();
                                }
                            });
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }).start();
            } catch (Exception error) {
                error.printStackTrace();
            } finally {
                try {
                    foutput.flush();
                    foutput.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves the untrimmed input text as a draft, or removes the draft when the input is blank,
     * then persists the drafts. It detaches the listener, releases the player, and saves the
     * conversation only when the argument is true, before finishing.
     */
    public void finishChat(boolean b) {

        try {
            if (!TextUtils.isEmpty(editText.getText().toString().trim())) {
                CustomServiceManager.saveDraft("" + friendId, editText.getText()
                        .toString(), this.isGroupChat);
            } else {
                CustomServiceManager.removeDraft("" + friendId, this.isGroupChat);
            }
            CustomServiceManager.saveToPreferences(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            CustomServiceList.listener = null;
            if (adapter != null) {
                adapter.releasePlayer();
            }

            if (b) {
                saveConversation();
            }

            finish();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Persists the input habit. The listener is only cleared if it is still this instance's, and
     * the shared list is only discarded if the static list view still belongs to this instance.
     */
    @Override
    protected void onDestroy() {
        InputHabit.saveHabit(this);
        if (CustomServiceList.listener == messageEventListener) {
            CustomServiceList.listener = null;
        }
        if (listView == findViewById(R.id.custom_service_detail_listView)) {
            messages = new ArrayList<CustomServiceMessage>();
        }
        super.onDestroy();
    }

    /**
     * Sets the title from the group or the friend record. It fills in the name and avatar on
     * incoming messages that have no sender name, using the user's getLocalHeadImg for the name
     * and getHeadImg for the avatar.
     */
    private synchronized void refreshHeader() {
        if (this.isGroupChat) {

            if (groupInfo == null) {
                groupInfo = GroupManager.findGroup(String.valueOf(friendId));
            }

            if (groupInfo != null) {
                nickName = groupInfo.getName();
                titleText.setText(nickName);

                for (int i = 0; i < messages.size(); i++) {
                    CustomServiceMessage msg = messages.get(i);
                    if (!msg.isValid() && TextUtils.isEmpty(msg.getSenderName())) {
                        UserInfo user = groupInfo.findMember(msg.getFromUserId());
                        if (user != null) {
                            msg.setSenderName(user.getLocalHeadImg());
                            msg.setSenderAvatar(user.getHeadImg());
                        }
                    }
                }
            }
        } else {
            UserInfo user = FriendCache.findFriend(String.valueOf(friendId));
            if (user != null) {
                // In the file-transfer chat the title keeps the file_transfer string instead of
                // the friend record's nickname.
                if (!isFileTransfer) {
                    nickName = user.getNickname();
                }

                titleText.setText(nickName);

                for (int i = 0; i < messages.size(); i++) {
                    CustomServiceMessage msg = messages.get(i);
                    if (!msg.isValid() && TextUtils.isEmpty(msg.getSenderName())) {
                        msg.setSenderName(user.getLocalHeadImg());
                        msg.setSenderAvatar(user.getHeadImg());
                    }
                }
            }
        }
    }

    /**
     * With exactly one message the adapter is rebuilt; otherwise the current adapter is re-sorted
     * and notified.
     */
    public synchronized void refreshList() {
        try {
            if (messages.size() == 1) {
                sortAndRefresh();
            } else {
                Collections.sort(messages, messageComparator);
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * true re-sorts and notifies the current adapter, creating one only if none exists. false
     * always builds a new adapter and jumps to the end. Both refresh the header first.
     */
    private synchronized void refreshAdapter(boolean b) {
        try {
            if (b) {
                refreshHeader();
                Collections.sort(messages, messageComparator);
                if (adapter == null) {
                    adapter = new CustomServiceDetailAdapter(this, messages, this);
                    listView.setAdapter(adapter);
                    listView.setSelection(messages.size());
                } else {
                    adapter.notifyDataSetChanged();
                }

            } else {

                refreshHeader();
                Collections.sort(messages, messageComparator);
                adapter = new CustomServiceDetailAdapter(this, messages, this);
                listView.setAdapter(adapter);
                listView.setSelection(messages.size());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds the adapter without sorting. Callers append a new message, whose local timestamp is
     * already the newest.
     */
    private synchronized void updateAdapter() {
        try {
            refreshHeader();

            adapter = new CustomServiceDetailAdapter(this, messages, this);
            listView.setAdapter(adapter);
            listView.setSelection(messages.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the header, sorts, and rebuilds the adapter, scrolling to the end. Most paths that
     * change timestamps or status use this.
     */
    private synchronized void sortAndRefresh() {
        try {
            refreshHeader();
            Collections.sort(messages, messageComparator);

            adapter = new CustomServiceDetailAdapter(this, messages, this);
            listView.setAdapter(adapter);
            listView.setSelection(messages.size());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Moves this chat's session to the front of the session list and refreshes its title, avatar
     * fields and message list. Any session already there is reused; otherwise a new one is
     * created.
     */
    private void saveConversation() {
        try {
            List<ChatSession> conversations = ChatSessionManager.getSessions();
            int position = -1;
            for (int i = 0; i < conversations.size(); i++) {
                ChatSession session = conversations.get(i);
                if (session.isSameSession(friendId, this.isGroupChat)) {
                    position = i;
                    break;
                }
            }

            ChatSession session = null;
            if (position >= 0) {
                session = conversations.get(position);
                conversations.remove(position);
            } else {
                session = new ChatSession(this.isGroupChat);
            }

            if (this.isGroupChat) {
                GroupInfo group = GroupManager.findGroup("" + friendId);
                // A group missing from GroupManager, or a peer who is neither a cached friend nor
                // the user, leaves the session list untouched. The session taken out above is then
                // not put back.
                if (group == null) {
                    return;
                }

                session.setDraft(group.getPhotoUrl());
                session.setPreviewText(group.getAvatarUrl());
            } else {
                UserInfo friend = FriendCache.findFriend("" + friendId);
                if (friend != null) {
                    session.setDraft(friend.getLocalHeadImg());
                    session.setPreviewText(friend.getHeadImg());
                } else if (!TextUtils.equals("" + friendId, AccountManager
                        .getCurrentAccount().getUserId())) {
                    return;
                }
            }

            session.setId(friendId);
            session.setUnreadCount(0);
            session.setTitle(nickName);
            // The session holds the same list object as messages, so later changes to the list are
            // visible through the session.
            session.setMessages(messages);
            if (conversations.size() > 0) {
                conversations.add(0, session);
            } else {
                conversations.add(session);
            }

            ChatSessionManager.setSessions(conversations);

            messageStore.clearAccount("" + friendId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads this chat's session messages into the shared list: the recent slice when the argument
     * is true, or the full list otherwise. A group missing from GroupManager throws on getName,
     * and the catch block skips the load.
     */
    private void loadConversation(boolean b) {
        try {
            if (this.isGroupChat) {
                groupInfo = GroupManager.findGroup("" + friendId);
                nickName = groupInfo.getName();
                titleText.setText(groupInfo.getName());
            }

            List<ChatSession> conversations = ChatSessionManager.getSessions();
            if (conversations == null || conversations.size() == 0) {
                return;
            }

            int position = -1;
            for (int i = 0; i < conversations.size(); i++) {
                ChatSession session = conversations.get(i);
                if (session.isSameSession(friendId, this.isGroupChat)) {
                    position = i;
                    break;
                }
            }

            if (position >= 0) {
                chatSession = conversations.get(position);
                if (b) {
                    messages = chatSession.getRecentMessages();
                } else {
                    messages = chatSession.getMessages();
                }

                sortAndRefresh();
                listView.setSelection(messages.size());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Drops the cached counts and the cursor, then starts paging again from the newest own
     * message.
     */
    private void reloadMessages() {
        unreadItems.clear();
        hasMoreUnread = true;
        earliestToken = "";
        loadUnreadCounts();
    }

    /**
     * The back key closes, in order, the more panel, the emoji panel and the recorder view. Only
     * when none of them is open does it close the chat, saving the draft and the conversation.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                if (moreLayout.getVisibility() == View.VISIBLE) {
                    moreLayout.setVisibility(View.GONE);
                    faceLayout.setVisibility(View.GONE);
                    return true;
                } else if (faceLayout.getVisibility() == View.VISIBLE) {
                    moreLayout.setVisibility(View.GONE);
                    faceLayout.setVisibility(View.GONE);
                    return true;
                } else if (movieRecorderView.getVisibility() == View.VISIBLE) {
                    movieRecorderView.setVisibility(View.GONE);
                    movieRecorderView.cancelRecording();
                    return true;
                } else {
                    finishChat(true);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds three emoji grid pages over the emoji map's keys and links the page indicator. The
     * indicator's page listener records the current page so that cell positions can be offset into
     * emojiKeys.
     */
    private void initFacePager() {
        Iterator<String> it = IMApplication.getInstance().getEmojiMap().keySet().iterator();
        emojiKeys = new ArrayList<String>();// 表情符号列表
        while (it.hasNext()) {
            emojiKeys.add(it.next());
        }

        List<View> views = new ArrayList<View>();
        for (int i = 0; i < 3; i++) {// 3页表情
            views.add(createFaceGrid(i));
        }

        FacePagerAdapter facePagerAdapter = new FacePagerAdapter(views);
        viewPager.setAdapter(facePagerAdapter);
        viewPager.setCurrentItem(currentFacePage);
        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);
        facePagerAdapter.notifyDataSetChanged();
        faceLayout.setVisibility(View.GONE);
        moreLayout.setVisibility(View.GONE);

        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
                currentFacePage = arg0;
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
     * Builds one 7-column emoji page. The cell at position emojiPageSize acts as delete, and any
     * other cell inserts its emoji key at the cursor.
     */
    private GridView createFaceGrid(int i) {
        GridView gridView = new GridView(this);
        gridView.setNumColumns(7);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gridView.setBackgroundColor(Color.TRANSPARENT);
        gridView.setCacheColorHint(0);
        gridView.setHorizontalSpacing(1);
        gridView.setVerticalSpacing(1);
        gridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        gridView.setGravity(Gravity.CENTER);
        gridView.setAdapter(new FaceGridAdapter(this, i));
        gridView.setOnTouchListener(createNoScrollTouchListener());
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                try {
                    if (arg2 == IMApplication.emojiPageSize) {// 未点中表情符
                        int start = editText.getSelectionStart();
                        String content = editText.getText().toString();
                        if (start > 0) {// 如果不是第一个字符
                            String tempStr = content.substring(start - 1, start);
                            // A "]" before the cursor deletes back to the last "[", removing the
                            // whole emoji code. For example, in "hi[abc]" with the cursor at 7,
                            // characters 2 to 7 go and "hi" remains.
                            if ("]".equals(tempStr)) {
                                int beginIndex = content.lastIndexOf("[", start - 1);
                                editText.getText().delete(beginIndex, start);
                            } else {
                                editText.getText().delete(start - 1, start);
                            }
                        }
                    } else {// 点中表情符
                        // With a page size of 20, page 1 and cell 3 give 1 * 20 + 3 = 23 as the
                        // index into emojiKeys.
                        int pos = currentFacePage * IMApplication.emojiPageSize + arg2;
                        String content = editText.getText().toString();
                        int index = editText.getSelectionStart();
                        StringBuilder sb = new StringBuilder(content);
                        sb.insert(index, emojiKeys.get(pos));
                        editText.setText(EmojiParser.parse(CustomServiceListDetail.this, sb.toString(), true));
                        index += emojiKeys.get(pos).length();// 光标后移

                        // EmojiParser may change the text's length, so the cursor position is
                        // clamped to the new length.
                        int length = editText.getEditableText().toString().length();
                        if (index > length) {
                            index = length;
                        }

                        editText.setSelection(index);// 光标定位
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });

        return gridView;
    }

    /**
     * Consumes move events so a grid page cannot scroll itself, while taps still reach the item
     * click listener.
     */
    private View.OnTouchListener createNoScrollTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        };
    }

    /**
     * Touching the input shows the keyboard and closes both panels; touching the list hides the
     * keyboard and closes both panels. Returning false lets the views handle the touch normally.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            switch (v.getId()) {
                case R.id.custom_service_detail_bottom_edit:
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        inputMethodManager.showSoftInput(editText, 0);
                        faceLayout.setVisibility(View.GONE);
                        moreLayout.setVisibility(View.GONE);
                    }
                    break;
                case R.id.custom_service_detail_listView:
                    inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    faceLayout.setVisibility(View.GONE);
                    moreLayout.setVisibility(View.GONE);
                    adapter.lastClickTime = 0L;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Inserts the text at the cursor and switches to keyboard input; onActivityResult uses it for
     * a returned nickname.
     */
    public void insertText(String name) {
        try {
            editText.getEditableText().insert(editText.getSelectionStart(), name);
            showTextInput();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the adapter's playback. In intercom mode, the playing message is first removed from
     * the head of the intercom queue. The ordered play queue is always cleared.
     */
    public void stopVoicePlayback() {
        if (adapter != null) {
            if (adapter.isPlaying() && isIntercomMode) {
                pollIntercomQueue();
            }

            adapter.stopPlaying();
            adapter.resetPlayingState();
        }
        clearPlayQueue();
    }

    /**
     * True only in intercom mode, and only when this exact object is at the head of the intercom
     * queue. Any active recording overrides this and returns false.
     */
    public boolean isPlayingMessage(CustomServiceMessage msg) {
        boolean playing = false;
        try {
            playing = isIntercomMode && intercomQueue != null && intercomQueue.size() > 0 && intercomQueue.get(0) == msg;
            if (continuousRecorderButton != null && continuousRecorderButton.recording) {
                playing = false;
            }
            if (recorderButton != null && recorderButton.recording) {
                return false;
            }
            return playing;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return playing;
    }

    /**
     * Always stops the continuous recorder. Only when intercom mode was on does it let the screen
     * sleep again and show the closed toast; the queue is then replaced with a new, empty one.
     */
    public void stopIntercomMode() {
        try {
            continuousRecorderButton.stopContinuous();
            if (isIntercomMode) {
                allowScreenOff();
                showToastOnActivity("对讲机模式已关闭");
            }
            isIntercomMode = false;
            intercomQueue.clear();
            intercomQueue = new ArrayList<CustomServiceMessage>();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With an empty queue, remove(0) throws, and the exception is only printed.
     */
    public void pollIntercomQueue() {
        try {
            if (isIntercomMode) {
                intercomQueue.remove(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void addIntercomMessage(CustomServiceMessage message) {
        try {
            intercomQueue.add(message);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Reference comparison, so only the exact object queued is reported as next.
     */
    public boolean isNextInPlayQueue(CustomServiceMessage msg) {
        boolean next = false;
        try {
            if (playQueue != null && playQueue.size() > 0 && playQueue.get(0) == msg) {
                next = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return next;
    }

    /**
     * Scrolls to and checks the first voice message, type 3 or 31, after the index. If there is
     * none, nothing happens.
     */
    public void scrollToNextAudio(int index) {
        for (int i = index + 1; i < messages.size(); i++) {
            CustomServiceMessage msg = messages.get(i);
            if (msg.getType() == 3 || msg.getType() == 31) {
                listView.requestFocus();
                listView.setItemChecked(i, true);
                listView.setSelection(i);
                listView.smoothScrollToPosition(i);
                return;
            }
        }
    }

    public void clearPlayQueue() {
        try {
            playQueue.clear();
            playQueue = new ArrayList<CustomServiceMessage>();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void pollPlayQueue() {
        try {
            if (playQueue.size() > 0) {
                playQueue.remove(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void addToPlayQueue(CustomServiceMessage msg) {
        try {
            playQueue.add(msg);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Ends intercom mode, then appends every voice message from the position down. Entries already
     * queued stay ahead of the new ones.
     */
    public void collectIntercomFrom(int pos) {
        try {
            stopIntercomMode();
            for (int i = pos; i < messages.size(); i++) {
                CustomServiceMessage msg = messages.get(i);
                if (msg.getType() == 3 || msg.getType() == 31) {
                    addToPlayQueue(messages.get(i));
                }
            }

            refreshList();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Like collectIntercomFrom, but only queues voice messages from others, those without isValid,
     * whose direction is 3.
     */
    public void collectUnreadFrom(int pos) {
        try {
            stopIntercomMode();
            for (int i = pos; i < messages.size(); i++) {
                CustomServiceMessage msg = messages.get(i);
                if ((msg.getType() == 3 || msg.getType() == 31) && msg.getDirection() == 3 && !msg.isValid()) {
                    addToPlayQueue(messages.get(i));
                }
            }

            refreshList();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Both methods go through the root layout and do nothing before initViews has set it.
     */
    public void keepScreenOn() {
        if (rootLayout != null) {
            rootLayout.setKeepScreenOn(true);
        }
    }

    public void allowScreenOff() {
        if (rootLayout != null) {
            rootLayout.setKeepScreenOn(false);
        }
    }

    /**
     * Static, so it works through the static adapter and list view. It marks the message selected,
     * stores the token in its summary, and scrolls to the position.
     */
    public static void updateRecordedMessage(String token, int position, CustomServiceMessage message) {
        message.setSelected(true);
        message.setSummary(token);
        adapter.notifyDataSetChanged();
        listView.setSelection(position);
    }
}
