/*
 * Shows the current user's conversation list as a ListView of ChatSession rows, filled from the
 * local MessageStore, from server requests for offline and deleted messages, and from live push
 * packets. All three paths feed the shared conversations list. addMessageFromJson turns each
 * server JSON record into a CustomServiceMessage, moves its session to the front and persists it.
 * notifyDataChanged then re-sorts the list and hands it to the adapter. Network calls run on
 * background threads and post list changes back with runOnUiThread or the view's Handler, while
 * the static listener receives per-message events.
 */
package com.ralnozo.zcgbim.customserver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnozo.zcgbim.MainActivity;
import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.customserver.audio.SingleAudioChatActivity;
import com.ralnozo.zcgbim.customserver.video.SingleVidoeChatActivity;
import com.ralnozo.zcgbim.database.MessageStore;
import com.ralnozo.zcgbim.friend.FriendCache;
import com.ralnozo.zcgbim.group.GroupManager;
import com.ralnozo.zcgbim.group.assistant.GroupAssistantInfo;
import com.ralnozo.zcgbim.group.assistant.GroupAssistantListActivity;
import com.ralnozo.zcgbim.group.assistant.GroupAssistantStorage;
import com.ralnozo.zcgbim.group.holder.GroupInfo;
import com.ralnozo.zcgbim.push.NewsListener;
import com.ralnozo.zcgbim.push.PushPacketBuilder;
import com.ralnozo.zcgbim.push.PushService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A View subclass whose visible UI lives in rootView rather than in its own drawing. The
 * constructor also registers for push packets, so unregisterPush is the matching teardown.
 */
public class CustomServiceList extends View {
    /**
     * A single static slot shared by every instance. Each event path checks it for null before
     * calling, so events are dropped while nothing is registered.
     */
    public static CustomServiceListener listener = null;
    private Context context;
    public View rootView;
    private View headerView;
    private ListView listView;
    private CustomServiceListAdapter adapter;
    private TextView emptyView;
    /**
     * Read side of storage: refresh replaces conversations with the result of
     * dataStore.queryAll().
     */
    private MessageStore dataStore;
    private String userId;
    /**
     * Write side of storage: deletes, flags, read marks, duplicate checks and saves all go through
     * localStore, a second MessageStore on the same context.
     */
    private MessageStore localStore;
    /**
     * The model behind the list. The UI-thread runnables below mutate it, and refresh reassigns it
     * wholesale, which is why notifyDataChanged passes it to the adapter each time.
     */
    private List<ChatSession> conversations = new ArrayList<ChatSession>();
    /**
     * True while the network-error header occupies row 0. The click handlers subtract one from the
     * row position while it is set.
     */
    private boolean headerShown = false;
    /**
     * Set once both offline requests have returned data. From then on refresh fetches offline
     * messages regardless of the cache flags.
     */
    private boolean needsRefresh = false;
    /**
     * Guards loadOfflineMessages so that a second call while a fetch is running returns at once.
     * The background thread clears it when it ends, on success or failure.
     */
    private boolean fetchingOffline = false;
    /**
     * Orders sessions for display: pinned sessions first, then by the timestamp of each session's
     * last message, newest first. Example: unpinned sessions whose last messages are stamped 200
     * and 100 compare as -1, so 200 comes first. If either session has no messages, get throws,
     * the catch leaves i at 0 and the pair counts as equal.
     */
    private Comparator<ChatSession> timeComparator = new Comparator<ChatSession>() {
        @Override
        public int compare(ChatSession arg0, ChatSession arg1) {
            int i = 0;
            try {
                if (arg0.isTop() && !arg1.isTop()) {
                    i = -1;
                } else if (!arg0.isTop() && arg1.isTop()) {
                    i = 1;
                } else {
                    CustomServiceMessage message1 = arg0.getMessages().get(arg0.getMessages().size() - 1);
                    CustomServiceMessage message2 = arg1.getMessages().get(arg1.getMessages().size() - 1);
                    long time1 = message1.getTimestamp();
                    long time2 = message2.getTimestamp();
                    if (time1 == time2) {
                        return 0;
                    }
                    if (time1 > time2) {
                        return -1;
                    }
                    i = 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return i;
        }
    };
    /**
     * Orders messages inside a session by String.compareTo on their server dates, oldest first.
     * This matches time order only when every date uses the same fixed-width text format. A null
     * date throws, is caught, and the pair compares as equal.
     */
    private Comparator<CustomServiceMessage> keyComparator = new Comparator<CustomServiceMessage>() {
        @Override
        public int compare(CustomServiceMessage arg0, CustomServiceMessage arg1) {
            int i = 0;
            try {
                String key1 = arg0.getServerDate();
                String key2 = arg1.getServerDate();
                return key1.compareTo(key2);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return i;
        }
    };
    /**
     * Built without an explicit looper, so it runs on the thread that constructed this view.
     * Background threads send it empty messages only to get notifyDataChanged run there.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            notifyDataChanged();
        }
    };
    View.OnClickListener noOpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            try {
                // With the header shown, row 0 is the header and is ignored, and other rows shift
                // down by one. Example: position 3 opens conversations.get(2).
                if (headerShown) {
                    if (position == 0) {
                        return;
                    }
                    position--;
                }
                PushService.cancelAllNotifications();
                ChatSession session = conversations.get(position);
                // The unread count is cleared only on the in-memory session; nothing here writes
                // it to the store.
                session.setUnreadCount(0);
                // Type 2 is the group-assistant entry
                if (session.getType() == 2) {
                    Intent intent = new Intent(context, GroupAssistantListActivity.class);
                    context.startActivity(intent);
                } else {
                    // Opens the chat screen with the session's friend id, nickname and group flag
                    // as extras. notifyDataChanged then redraws the row with its cleared count.
                    Intent intent = new Intent(context, CustomServiceListDetail.class);
                    intent.putExtra("userid", conversations.get(position).getFriendId());
                    intent.putExtra("toNickName", conversations
                            .get(position).getNickName());
                    intent.putExtra("isGroupChat", conversations.get(position).isGroupChat());
                    context.startActivity(intent);
                    notifyDataChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            boolean bV = false;
            try {
                // A long press on the header row is reported as consumed, so no dialog appears and
                // no session is touched.
                if (position == 0 && headerShown) {
                    bV = true;
                } else {
                    // Applies the same header offset as the click handler.
                    int index = headerShown ? position - 1 : position;
                    final ChatSession chatSession = conversations.get(index);
                    ChatActionDialog dialog = new ChatActionDialog(context, new ChatActionListener() {
                        @Override
                        public void onDelete() {
                            try {
                                int position1 = position;
                                if (headerShown) {
                                    position1 -= 1;
                                }
                                ChatSession session = chatSession;
                                // Deleting the group-assistant entry empties and saves its item
                                // storage. Any other session gets a flag in localStore keyed by
                                // its friend id and group flag. Either way it then leaves the
                                // list, and ChatSessionManager receives the updated list.
                                if (session.getType() == 2) {
                                    GroupAssistantStorage.getItems().clear();
                                    GroupAssistantStorage.saveItems(context);
                                } else {
                                    localStore.setFlag(session.getFriendId() + "", session.isGroupChat());
                                }
                                conversations.remove(session);
                                ChatSessionManager.setSessions(conversations);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            notifyDataChanged();
                        }

                        @Override
                        public void onTopChanged(boolean isTop) {
                            if (isTop) {
                                // The pin key is the friend id followed by the group flag.
                                // Example: friend 42 in a group gives "42true", so a person and a
                                // group with the same id keep separate pins.
                                ChatSessionManager.markTop(context, "" + chatSession.getFriendId() + chatSession.isGroupChat());
                            } else {
                                ChatSessionManager.unmarkTop(context, "" + chatSession.getFriendId() + chatSession.isGroupChat());
                            }
                            // The flag is also set on the session itself so the next sort places
                            // it at once.
                            chatSession.setTop(isTop);
                            notifyDataChanged();
                        }
                    }, chatSession);
                    dialog.show();
                    bV = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bV;
        }
    };
    private NewsListener pushListener = new NewsListener() {
        @Override
        public void onNewsReceived(String message) {
            try {
                // One packet may carry several messages joined by the separator string. The first
                // separator is removed before splitting so a packet that starts with it yields no
                // empty leading piece. Each piece is then routed by its four-character code.
                // Because one try wraps the whole loop, an exception in any piece skips the
                // remaining pieces and the final setSessions.
                String[] messages = message.replaceFirst("ぼ∨", "").split("ぼ∨");
                for (int i = 0; i < messages.length; i++) {
                    String mst = messages[i];
                    if (!mst.startsWith("1999")) {
                    }
                    if (mst.startsWith("1000")) {
                        ((MainActivity) context).refreshFriendPage();
                    } else if (mst.startsWith("1001")) {
                        BaseActivity.kickOut(context);
                    } else if (mst.startsWith("1100")) {
                        // Codes 1100 and 1200 go to handlePushMessage, which fetches the full
                        // record from the server. The code string passed along decides whether the
                        // group request is used.
                        handlePushMessage(mst, "1100");
                    } else if (mst.startsWith("1110")) {
                        ((MainActivity) context).refreshFriendPage();
                    } else if (mst.startsWith("1800")) {
                        ((MainActivity) context).refreshFriendPage();
                    } else if (mst.startsWith("1111")) {
                        // The friend cache is marked stale before the main activity is asked to
                        // refresh, so that refresh reloads it.
                        FriendCache.needsRefresh = true;
                        ((MainActivity) context).refreshFriendPage();
                    } else if (mst.startsWith("1112")) {
                    } else if (mst.startsWith("1200")) {
                        handlePushMessage(mst, "1200");
                    } else if (mst.startsWith("1203")) {
                        // Fields are read by offset and width: offsets 4 and 24 each start a
                        // 20-character id, and offset 44 starts the 32-character token.
                        String userId = PushPacketBuilder.trimmedSubstring(mst, 24, 20);
                        if (listener != null) {
                            listener.onReadStateChanged(true, userId);
                        }
                    } else if (mst.startsWith("1192")) {
                        // Unlike 1203, this code takes the id from offset 4 and reports false to
                        // onReadStateChanged.
                        String userId = PushPacketBuilder.trimmedSubstring(mst, 4, 20);
                        if (listener != null) {
                            listener.onReadStateChanged(false, userId);
                        }
                    } else if (mst.startsWith("1202")) {
                        String userId = PushPacketBuilder.trimmedSubstring(mst, 24, 20);
                        String token = PushPacketBuilder.trimmedSubstring(mst, 44, 32);
                        if (listener != null) {
                            listener.onDeliveryUpdated(userId, token);
                        }
                    } else if (mst.startsWith("1203")) {
                        String userId = PushPacketBuilder.trimmedSubstring(mst, 24, 20);
                        if (listener != null) {
                            listener.onReadStateChanged(true, userId);
                        }
                    } else if (mst.startsWith("1191")) {
                        String userId = PushPacketBuilder.trimmedSubstring(mst, 4, 20);
                        String token = PushPacketBuilder.trimmedSubstring(mst, 44, 32);
                        if (listener != null) {
                            listener.onTokenMessage(userId, token);
                        }
                    } else if (mst.startsWith("1192")) {
                        String userId = PushPacketBuilder.trimmedSubstring(mst, 4, 20);
                        if (listener != null) {
                            listener.onReadStateChanged(false, userId);
                        }
                    } else if (mst.startsWith("1191")) {
                        String userId = PushPacketBuilder.trimmedSubstring(mst, 4, 20);
                        String token = PushPacketBuilder.trimmedSubstring(mst, 44, 32);
                        if (listener != null) {
                            listener.onTokenMessage(userId, token);
                        }
                    } else if (mst.startsWith("1202")) {
                        String userId = PushPacketBuilder.trimmedSubstring(mst, 24, 20);
                        String token = PushPacketBuilder.trimmedSubstring(mst, 44, 32);
                        if (listener != null) {
                            listener.onDeliveryUpdated(userId, token);
                        }
                    } else if (mst.startsWith("1210")) {
                        GroupManager.needsRefresh = true;
                        ((MainActivity) context).refreshFriendPage();
                    } else if (mst.startsWith("1211")) {
                        // Removes the group whose id sits at offset 24, for packets with code
                        // 1211.
                        String gid = PushPacketBuilder.trimmedSubstring(mst, 24, 20);
                        removeGroupConversation(gid);
                    } else if (mst.startsWith("1212")) {
                        String mUserId = PushPacketBuilder.trimmedSubstring(mst, 4, 20);
                        // For code 1212 the group conversation is removed only when the id at
                        // offset 4 belongs to someone other than the current account.
                        if (!TextUtils.equals(mUserId, AccountManager.getCurrentAccount().getUserId())) {
                            String gid = PushPacketBuilder.trimmedSubstring(mst, 24, 20);
                            removeGroupConversation(gid);
                        }
                    } else if (mst.startsWith("1120")) {
                        // Here offset 44 gives a 4-character token and offset 4 a numeric status.
                        // A status field that is not a number makes Integer.valueOf throw, which
                        // ends processing of this packet.
                        String token = PushPacketBuilder.trimmedSubstring(mst, 44, 4);
                        String messageStatus = PushPacketBuilder.trimmedSubstring(mst, 4, 20);
                        if (listener != null) {
                            listener.onMessageStatus(Integer.valueOf(messageStatus), token);
                        }
                    } else if (mst.startsWith("1199") || mst.startsWith("1201")) {
                        final String token = PushPacketBuilder.trimmedSubstring(mst, 44, 32);
                        // The read mark is stored immediately on this thread; the in-memory update
                        // waits for the UI thread.
                        localStore.markRead(token);
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only the first session holding a message with this token
                                // changes. That message is removed, the unread count drops by one,
                                // and the listener is told about that session.
                                for (int i = 0; i < conversations.size(); i++) {
                                    ChatSession session = conversations.get(i);
                                    int messageIndex = -1;
                                    for (int j = 0; j < session.getMessages().size(); j++) {
                                        if (token.equals(session.getMessages().get(j).getToken())) {
                                            messageIndex = j;
                                            break;
                                        }
                                    }
                                    if (messageIndex >= 0) {
                                        session.getMessages().remove(messageIndex);
                                        session.setUnreadCount(session.getUnreadCount() - 1);
                                        notifyDataChanged();
                                        if (listener != null) {
                                            listener.onSessionUpdated(session);
                                        }
                                        break;
                                    }
                                }
                            }
                        });
                    } else if (mst.startsWith("1850")) {
                        ((MainActivity) context).onNothingToRefresh();
                    }
                }
                // Publishes the list after the loop on the listener's thread. Changes from
                // runnables posted above may not have run yet when this happens.
                ChatSessionManager.setSessions(conversations);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public CustomServiceList(Context context) {
        super(context);
        this.context = context;
        // Both layouts are inflated without a parent. The header is attached to the list only when
        // setHeaderVisible(true) runs.
        rootView = LayoutInflater.from(context).inflate(R.layout.custom_service_list_layout, null);
        headerView = LayoutInflater.from(context).inflate(R.layout.custom_list_error_net_head, null);
        localStore = new MessageStore(context);
        initViews();
        // initViews must run first because the delete-date thread ends with a handler message that
        // reaches notifyDataChanged, which needs listView and emptyView.
        loadDeleteDates();
    }

    private void initViews() {
        // The account id is cached here for the offline request URLs, and later code in this class
        // keeps using this value.
        userId = AccountManager.getCurrentAccount().getUserId();
        listView = (ListView) rootView.findViewById(R.id.custom_service_listView);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);
        emptyView = (TextView) rootView.findViewById(R.id.textViewNo);
        // Registers pushListener from this point on; unregisterPush undoes the registration.
        PushService.addMessageListener(pushListener);
        dataStore = new MessageStore(context);
    }

    private void loadDeleteDates() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = HttpHelper.getAppApi("Chat/GetUserDeleteDateByUser?uid=" + AccountManager.getCurrentAccount().getUserId());
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject resultJson = new JSONObject(result);
                        // getString throws when "option" is absent, and the catch then turns this
                        // into a plain redraw.
                        final String date = resultJson.getString("option");
                        if (TextUtils.isEmpty(date)) {
                            handler.sendMessage(handler.obtainMessage());
                        } else {
                            // The cutoff is applied to storage here and to the in-memory list on
                            // the UI thread.
                            localStore.deleteSession(date);
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    for (Iterator<ChatSession> i = conversations.iterator(); i.hasNext(); ) {
                                        ChatSession session = i.next();
                                        List<CustomServiceMessage> messages = session.getMessages();
                                        for (Iterator<CustomServiceMessage> j = messages.iterator(); j.hasNext(); ) {
                                            CustomServiceMessage message = j.next();
                                            // Uses a string comparison against the cutoff.
                                            // Example: with a cutoff of "B", messages dated "A" or
                                            // "B" are removed and "C" stays. A session left with
                                            // no messages is dropped from the list.
                                            if (message.getServerDate().compareTo(date) <= 0) {
                                                j.remove();
                                            }
                                        }
                                        if (messages == null || messages.size() == 0) {
                                            i.remove();
                                        }
                                    }
                                }
                            });
                            // When this view was built on the UI thread, this message is queued
                            // behind the pruning runnable, so the redraw sees the pruned list.
                            handler.sendMessage(handler.obtainMessage());
                        }
                    }
                } catch (Exception e) {
                    handler.sendMessage(handler.obtainMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void addAssistantConversation() {
        // Reuses the group-assistant session (type 2) already in the published list, if there is
        // one. Otherwise a new non-group session is prepared.
        List<ChatSession> sessions = ChatSessionManager.getSessions();
        ChatSession session = new ChatSession(false);
        boolean found = false;
        if (sessions != null && sessions.size() > 0) {
            for (int i = 0; i < sessions.size(); i++) {
                if (sessions.get(i).getType() == 2) {
                    session = sessions.get(i);
                    found = true;
                    break;
                }
            }
        }
        List<GroupAssistantInfo> items = GroupAssistantStorage.getItems();
        // With no assistant items nothing is added, and an existing assistant entry keeps its
        // previous preview.
        if (items == null || items.size() == 0) {
            return;
        }
        // The preview comes from the last stored item only. Its group name goes into the
        // server-date field and its timestamp drives sorting. Its type is 2 with a photo, 3 with
        // voice, and otherwise 1 with the text content.
        GroupAssistantInfo last = items.get(items.size() - 1);
        session.setType(2);
        session.setNickName("群发助手");
        List<CustomServiceMessage> messages = new ArrayList<CustomServiceMessage>();
        CustomServiceMessage message = new CustomServiceMessage();
        message.setServerDate(last.getGroupName());
        message.setTimestamp(last.getTimestamp());
        if (!TextUtils.isEmpty(last.getPhotoPath())) {
            message.setType(2);
        } else if (!TextUtils.isEmpty(last.getVoicePath())) {
            message.setType(3);
        } else {
            message.setType(1);
            message.setContent(last.getContent());
        }
        messages.add(message);
        // Replaces the session's messages with this one-element list.
        session.setMessages(messages);
        // A session that was found is updated in place, so it is not added a second time.
        if (!found) {
            conversations.add(session);
        }
    }

    /**
     * synchronized so two refresh calls on this object cannot interleave. The background threads
     * and posted runnables do not take this lock.
     */
    public synchronized void refresh(boolean clearUnread) {
        try {
            // Replaces the list object, so holders of the old list no longer see later changes;
            // setSessions republishes the new list.
            conversations = dataStore.queryAll();
            ChatSessionManager.setSessions(conversations);
            addAssistantConversation();
            fillUserInfo(clearUnread);
            if (clearUnread && listener != null) {
                listener.onSessionCleared("");
            }
            // Offline messages are fetched in two cases. One is when an earlier fetch returned
            // both kinds. The other is when ChatSessionManager.isEnabled is set and neither the
            // friend cache nor the group list is waiting to reload.
            if (needsRefresh || (ChatSessionManager.isEnabled && !FriendCache.needsRefresh && !GroupManager.needsRefresh)) {
                loadOfflineMessages();
            }
            notifyDataChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds or removes the error header only when the state actually changes. This keeps
     * headerShown in step with the ListView so the click offsets stay correct.
     */
    public void setHeaderVisible(boolean visible) {
        try {
            if (headerShown != visible) {
                headerShown = visible;
                if (visible) {
                    listView.addHeaderView(headerView);
                } else {
                    listView.removeHeaderView(headerView);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills names and avatars for sessions missing a user name or head image, or for every session
     * when refreshCache is true. In that case ChatSessionManager.removeStaleGroupSessions runs
     * first.
     */
    private void fillUserInfo(boolean refreshCache) {
        try {
            if (refreshCache) {
                ChatSessionManager.removeStaleGroupSessions(context);
            }
            for (int i = 0; i < conversations.size(); i++) {
                ChatSession session = conversations.get(i);
                if (TextUtils.isEmpty(session.getUserName()) || TextUtils.isEmpty(session.getHeadImg()) || refreshCache) {
                    // Group sessions take their name and avatar from GroupManager, and each
                    // message takes its sender fields from the group member matching its sender
                    // id. A group that is not found leaves the session unchanged.
                    if (session.isGroupChat()) {
                        GroupInfo groupInfo = GroupManager.findGroup(session.getFriendId() + "");
                        if (groupInfo != null) {
                            session.setNickName(groupInfo.getName());
                            session.setUserName(groupInfo.getName());
                            session.setHeadImg(groupInfo.getAvatarUrl());
                            List<CustomServiceMessage> messages = session.getMessages();
                            for (int j = 0; j < messages.size(); j++) {
                                CustomServiceMessage message = messages.get(j);
                                if (groupInfo != null) {
                                    UserInfo userInfo = groupInfo.findMember(message.getFromUserId());
                                    if (userInfo != null) {
                                        message.setSenderName(userInfo.getLocalHeadImg());
                                        message.setSenderNickname(userInfo.getHeadImg());
                                    }
                                }
                            }
                        }
                    } else {
                        // Direct sessions use FriendCache. The message loop runs even when the
                        // friend is not found, copying whatever names the session already holds.
                        UserInfo userInfo = FriendCache.findFriend(session.getFriendId() + "");
                        if (userInfo != null) {
                            session.setNickName(userInfo.getNickname());
                            session.setUserName(userInfo.getLocalHeadImg());
                            session.setHeadImg(userInfo.getHeadImg());
                        }
                        List<CustomServiceMessage> messages = session.getMessages();
                        for (int j = 0; j < messages.size(); j++) {
                            CustomServiceMessage message = messages.get(j);
                            message.setSenderName(session.getUserName());
                            message.setSenderNickname(session.getHeadImg());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the newest message collected by ChatSessionManager during the offline load. A
     * non-empty remark is re-sent through PushService.dispatchMessage on a new thread. Otherwise
     * type 100 starts a video call and type 102 an audio call with the sender, storing the
     * message's length field as the id. clearMessages runs after either branch.
     */
    private void processPendingCall() {
        try {
            CustomServiceMessage message = ChatSessionManager.findLatestMessage();
            if (message != null) {
                final String push = message.getRemark();
                if (!TextUtils.isEmpty(push)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            PushService.dispatchMessage(push);
                        }
                    }).start();
                } else {
                    if (message.getType() == 100) {
                        SingleVidoeChatActivity.groupId = message.getVoiceLength();
                        PushService.startVideoCall(message.getFromUserId());
                    } else if (message.getType() == 102) {
                        SingleAudioChatActivity.chatId = message.getVoiceLength();
                        PushService.startAudioCall(message.getFromUserId());
                    }
                }
            }
            ChatSessionManager.clearMessages();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadOfflineMessages() {
        // A check-then-set on a plain boolean from the calling thread. The background thread
        // resets it when it finishes.
        if (!fetchingOffline) {
            fetchingOffline = true;
        } else {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // First request: one-to-one messages left while offline. They are added with
                    // forCall true so that call-type messages are collected for
                    // processPendingCall.
                    String result = HttpHelper.getAppApi("Chat/GetLeaveMessageByUserid?userid=" + userId);
                    boolean handled = false;
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject resultJson = new JSONObject(result);
                        final JSONArray messages = resultJson.getJSONArray("options");
                        // handled becomes true only after the response parses with an "options"
                        // array. A missing array throws, skips the group request and goes to the
                        // catch.
                        handled = true;
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    for (int i = 0; i < messages.length(); i++) {
                                        JSONObject messageJson = messages.getJSONObject(i);
                                        addMessageFromJson(messageJson, false, true);
                                    }
                                    notifyDataChanged();
                                    // Runs after the direct batch has been added. Group messages
                                    // are added with forCall false, so they are never collected
                                    // for it.
                                    processPendingCall();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    boolean haveGroup = false;
                    // Second request: group messages left while offline. These are added without
                    // the call collection.
                    result = HttpHelper.getAppApi("Chat/GetChatGroupLyOffLineMessage?uid=" + userId);
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject resultJson = new JSONObject(result);
                        final JSONArray messages = resultJson.getJSONArray("options");
                        haveGroup = true;
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    for (int i = 0; i < messages.length(); i++) {
                                        JSONObject messageJson = messages.getJSONObject(i);
                                        addMessageFromJson(messageJson, true, false);
                                    }
                                    notifyDataChanged();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    // Only when both requests returned data are the global switch turned off and
                    // needsRefresh set, so later refresh calls keep fetching.
                    if (haveGroup && handled) {
                        ChatSessionManager.isEnabled = false;
                        needsRefresh = true;
                    }
                    if (handled || haveGroup) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Posted after the two adding runnables, so on the UI thread the
                                // sort sees their messages. Sessions are ordered by timeComparator
                                // and each session's messages by keyComparator.
                                Collections.sort(conversations, timeComparator);
                                try {
                                    for (int i = 0; i < conversations.size(); i++) {
                                        Collections.sort(conversations.get(i).getMessages(), keyComparator);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        // The handler message and the final listener call follow in queue order.
                        // This gives a redraw and onSessionUpdated(null) once sorting is done.
                        handler.sendMessage(handler.obtainMessage());
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onSessionUpdated(null);
                                }
                            }
                        });
                    }
                    fetchingOffline = false;
                } catch (Exception e) {
                    // Any failure still triggers a redraw and releases the fetch guard.
                    handler.sendMessage(handler.obtainMessage());
                    e.printStackTrace();
                    fetchingOffline = false;
                }
            }
        }).start();
    }

    /**
     * Removes the pushListener registered in initViews; nothing else in this class removes it.
     */
    public void unregisterPush() {
        try {
            PushService.removeMessageListener(pushListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("SimpleDateFormat")
    private void handlePushMessage(String message, String mst) {
        try {
            // Packet layout: an id at offset 4, the peer or group id at offset 24 and the token at
            // offset 44. A packet without a token is ignored.
            String userId = PushPacketBuilder.trimmedSubstring(message, 4, 20);
            String friendId = PushPacketBuilder.trimmedSubstring(message, 24, 20);
            final String token = PushPacketBuilder.trimmedSubstring(message, 44, 32);
            if (!TextUtils.isEmpty(token)) {
                boolean isGroup = mst.equals("1200");
                // isUp marks packets whose first id is the current account.
                boolean isUp = userId.equals(AccountManager.getCurrentAccount().getUserId());
                final String result;
                if (isGroup) {
                    // The server request runs on the calling thread. Group packets fetch by group
                    // and user id; direct packets fetch by token.
                    result = HttpHelper.getAppApi("Chat/GetGroupLyByUidAndGid?gid=" + friendId + "&uid=" + AccountManager.getCurrentAccount().getUserId() + "&isUp=true&isour=" + isUp);
                } else {
                    result = HttpHelper.getAppApi("Chat/GetLeaveMessageListByToken?token=" + token + "&isUp=true&isour=" + isUp);
                }
                if (!TextUtils.isEmpty(result)) {
                    final boolean groupChat = isGroup;
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject resultJson = new JSONObject(result);
                                JSONArray messages = resultJson.getJSONArray("options");
                                for (int i = 0; i < messages.length(); i++) {
                                    String sToken = messages.getJSONObject(i).getString("Token");
                                    // Records whose Token is already in localStore are skipped, so
                                    // a packet repeating a known message adds nothing. New records
                                    // are added with forCall false.
                                    if (!localStore.hasRecord(sToken)) {
                                        addMessageFromJson(messages.getJSONObject(i), groupChat, false);
                                    }
                                }
                                // A redraw is queued whether parsing succeeds or fails.
                                handler.sendMessage(handler.obtainMessage());
                            } catch (Exception e) {
                                handler.sendMessage(handler.obtainMessage());
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts one server record into a message, places its session at the front of the list,
     * saves it, and informs the listener. groupChat chooses group or friend lookups. forCall lets
     * call-type messages be collected for processPendingCall.
     */
    private void addMessageFromJson(JSONObject messageJson, boolean groupChat, boolean forCall) {
        try {
            // Required keys are read with getString or getLong, so a record missing any of them
            // throws and is dropped by the catch. yuantu is optional, and Remark falls back
            // through optString.
            String userId = messageJson.getString("UserID");
            String type = messageJson.getString("Type");
            String content = messageJson.getString("StrText");
            String lengthStr = messageJson.getString("Length");
            String serverDate = messageJson.getString("ServerDate");
            String friendId = messageJson.getString("FriendID");
            String yuantu = "";
            if (messageJson.has("yuantu")) {
                yuantu = messageJson.getString("yuantu");
            }
            long timeStamp = messageJson.getLong("TimeStmp");
            String remark = messageJson.optString("Remark");
            // isUp is set in two cases: in groups when UserID is the current account, and in
            // direct chats when FriendID is the current account. In the second case friendId takes
            // UserID. Example: UserID "7" with FriendID equal to the current account gives session
            // 7 with isUp true.
            boolean isUp = false;
            if (groupChat) {
                if (userId.equals(AccountManager.getCurrentAccount().getUserId())) {
                    isUp = true;
                }
            } else {
                if (friendId.equals(AccountManager.getCurrentAccount().getUserId())) {
                    isUp = true;
                    friendId = userId;
                }
            }
            int sessionIndex = -1;
            for (int i = 0; i < conversations.size(); i++) {
                ChatSession session = conversations.get(i);
                // friendId must parse as an int; a non-numeric value throws here and the record is
                // dropped.
                if (session.matches(Integer.valueOf(friendId), groupChat)) {
                    sessionIndex = i;
                    break;
                }
            }
            ChatSession session;
            // The matching session, or a new one, ends up at index 0, and notifyDataChanged
            // re-sorts later. From here on the session stays in the list even if a later step
            // throws.
            if (sessionIndex >= 0) {
                session = conversations.get(sessionIndex);
                conversations.remove(sessionIndex);
            } else {
                session = new ChatSession(groupChat);
            }
            if (conversations.size() > 0) {
                conversations.add(0, session);
            } else {
                conversations.add(session);
            }
            if (groupChat) {
                GroupInfo groupInfo = GroupManager.findGroup(friendId);
                // A missing group or friend profile marks that cache stale and asks the main
                // activity to reload. The session's current names stay as they are.
                if (groupInfo != null) {
                    session.setUserName(groupInfo.getName());
                    session.setHeadImg(groupInfo.getAvatarUrl());
                    session.setNickName(groupInfo.getName());
                } else {
                    GroupManager.needsRefresh = true;
                    ((MainActivity) context).refreshFriendPage();
                }
            } else {
                UserInfo userInfo = FriendCache.findFriend(friendId);
                if (userInfo != null) {
                    session.setUserName(userInfo.getLocalHeadImg());
                    session.setHeadImg(userInfo.getHeadImg());
                    session.setNickName(userInfo.getNickname());
                } else {
                    FriendCache.needsRefresh = true;
                    ((MainActivity) context).refreshFriendPage();
                }
            }
            session.setFriendId(Integer.valueOf(friendId).intValue());
            List<CustomServiceMessage> messages = session.getMessages();
            // A null list is replaced with a new one, which setMessages attaches further down.
            if (messages == null) {
                messages = new ArrayList<CustomServiceMessage>();
            }
            CustomServiceMessage message = new CustomServiceMessage();
            // Maps server type codes to message types and decides which fields receive the text
            // and the Length value. An unrecognised code skips every branch, so no type is set
            // here, yet the message is still saved.
            if (type.equals("5000")) {
                message.setType(CustomServiceMessage.TYPE_EVENT_VOICE);
                message.setContent(content);
            } else if (type.equals("5001")) {
                message.setType(CustomServiceMessage.TYPE_EVENT_VIDEO);
                message.setContent(content);
            } else if (type.equals("5002")) {
                message.setType(CustomServiceMessage.TYPE_EVENT_MEDIA);
                message.setContent(content);
            } else if (type.equals("0105")) {
                message.setType(CustomServiceMessage.TYPE_TIPS);
                message.setContent(content);
            } else if (type.equals("0100")) {
                message.setType(CustomServiceMessage.TYPE_TEXT);
                message.setContent(content);
            } else if (type.equals("0315")) {
                message.setType(CustomServiceMessage.TYPE_CHAT_NEWS);
                message.setContent(content);
                message.setVoiceLength(lengthStr);
            } else if (type.equals("0316")) {
                message.setType(CustomServiceMessage.TYPE_CHAT_ASKNEWS);
                message.setContent(content);
                message.setVoiceLength(lengthStr);
            } else if (type.equals("0355")) {
                message.setType(CustomServiceMessage.TYPE_CHAT_MANDATORY);
                message.setContent(content);
                message.setVoiceLength(lengthStr);
            } else if (type.equals("0356")) {
                message.setType(CustomServiceMessage.TYPE_CHAT_PATROL);
                message.setContent(content);
                message.setVoiceLength(lengthStr);
            } else if (type.equals("0103")) {
                message.setType(CustomServiceMessage.TYPE_IMAGE);
                message.setFilePath(content);
                message.setExtraJson(yuantu);
            } else if (type.equals("0101")) {
                message.setType(CustomServiceMessage.TYPE_CARD);
                message.setToUserId(content);
                // Integer.valueOf on Length throws for a non-numeric value, which drops the
                // record.
                message.setSortOrder(Integer.valueOf(lengthStr));
            } else if (type.equals("0108")) {
                message.setType(CustomServiceMessage.TYPE_CALL_RECORD);
                message.setToUserId(content);
                message.setSortOrder(Integer.valueOf(lengthStr));
            } else if (type.equals("0104")) {
                message.setType(CustomServiceMessage.TYPE_VOICE);
                message.setTitle(content);
                message.parseFilePath(content);
                message.setVoiceLength(lengthStr);
            } else if (type.equals("0102")) {
                message.setType(CustomServiceMessage.TYPE_QUOTE);
                message.setQuoteSender(content);
            } else if (type.equals("0106")) {
                message.setType(CustomServiceMessage.TYPE_LOCATION);
                message.setImageUrl(content);
                // Length holds "latitude,longitude,address[,detail]"
                String[] arrays = lengthStr.split(",");
                // Fewer than three comma-separated parts make arrays[2] throw and drop the record.
                // The fourth part is optional.
                message.setLatitude(Double.valueOf(arrays[0]));
                message.setLongitude(Double.valueOf(arrays[1]));
                message.setAddress(arrays[2]);
                if (arrays.length > 3)
                    message.setDetailAddress(arrays[3]);
            } else if (type.equals("0107")) {
                message.setType(CustomServiceMessage.TYPE_MAP);
                message.setContent(content);
                message.setMark(lengthStr);
            } else if (type.equals("0150")) {
                message.setType(CustomServiceMessage.TYPE_FILE);
                message.setContent(content);
                message.setFileSize(lengthStr);
            }
            // In group chats the sender is UserID; in direct chats it is friendId as adjusted
            // above.
            if (groupChat) {
                message.setFromUserId(userId);
            } else {
                message.setFromUserId(friendId);
            }
            message.setServerDate(serverDate);
            message.setTimestamp(timeStamp);
            message.setValid(isUp);
            // Own messages get status 3 and are visible. All others raise the session's unread
            // count and start invisible.
            if (isUp) {
                message.setStatus(3);
                message.setVisible(true);
            } else {
                session.increaseUnreadCount();
                message.setVisible(false);
            }
            if (groupChat) {
                GroupInfo groupInfo = GroupManager.findGroup(friendId);
                if (groupInfo != null) {
                    UserInfo userInfo = groupInfo.findMember(userId);
                    if (userInfo != null) {
                        message.setSenderName(userInfo.getLocalHeadImg());
                        message.setSenderNickname(userInfo.getHeadImg());
                    }
                }
            } else {
                message.setSenderName(session.getUserName());
                message.setSenderNickname(session.getHeadImg());
            }
            message.setToken(messageJson.getString("Token"));
            message.setRemark(remark);
            message.applyScate(messageJson);
            messages.add(message);
            session.setMessages(messages);
            session.setLastMessage(message);
            // When saving fails, the message, the last-message pointer and the unread increment
            // are rolled back and no listener is told. The session keeps its new place at the
            // front.
            if (!localStore.saveMessage(session)) {
                messages.remove(message);
                session.restoreLastMessage();
                if (!isUp) {
                    session.setUnreadCount(session.getUnreadCount() - 1);
                }
                return;
            }
            if (listener != null) {
                listener.onMessageAdded(session, message);
            }
            // Only these four type codes are collected, and only for records from the direct
            // offline batch, which later feed processPendingCall.
            if (type.equals("0315") || type.equals("0316") || type.equals("0355") || type.equals("0356")) {
                if (forCall) {
                    ChatSessionManager.addMessage(message);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void notifyDataChanged() {
        try {
            // Top flags are loaded before sorting so that pinned state affects the order.
            ChatSessionManager.loadTopFlags(context);
            Collections.sort(conversations, timeComparator);
            // The adapter is created once. Later calls hand it the current list because refresh
            // may have replaced the list object.
            if (adapter == null) {
                adapter = new CustomServiceListAdapter(context, conversations);
                listView.setAdapter(adapter);
            } else {
                adapter.setSessions(conversations);
                adapter.notifyDataSetChanged();
            }
            ((MainActivity) context).updateFriendBadge(conversations);
            // The empty-state text shows only when no sessions remain, after the badge has been
            // updated from the same list.
            if (conversations.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the group list stale immediately. On the UI thread it then drops the group from
     * GroupManager, refreshes the friend page and removes the first group session with that id.
     * The listener is told only if such a session was found.
     */
    private void removeGroupConversation(final String groupId) {
        GroupManager.needsRefresh = true;
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GroupManager.removeGroup(groupId);
                ((MainActivity) context).refreshFriendPage();
                int index = -1;
                for (int i = 0; i < conversations.size(); i++) {
                    ChatSession session = conversations.get(i);
                    if (session.matches(Integer.valueOf(groupId), true)) {
                        index = i;
                        break;
                    }
                }
                if (index >= 0) {
                    conversations.remove(index);
                    ChatSessionManager.setSessions(conversations);
                    notifyDataChanged();
                    if (listener != null) {
                        listener.onSessionRemoved(groupId);
                    }
                }
            }
        });
    }

    /**
     * Callbacks for a screen that follows this list. Every call site checks the static listener
     * for null first.
     */
    public interface CustomServiceListener {
        void onMessageStatus(int status, String messageId);

        /**
         * Receives null when the whole list changed, as after the offline load, and a specific
         * session when one message was removed.
         */
        void onSessionUpdated(ChatSession session);

        void onMessageAdded(ChatSession session, CustomServiceMessage message);

        /**
         * refresh passes an empty string here when it was asked to clear unread counts.
         */
        void onSessionCleared(String messageId);

        void onTokenMessage(String userId, String messageId);

        /**
         * Called with true for code 1203 and false for code 1192, each with the id taken from the
         * packet.
         */
        void onReadStateChanged(boolean fromGroup, String userId);

        void onSessionRemoved(String userId);

        void onDeliveryUpdated(String userId, String messageId);
    }
}
