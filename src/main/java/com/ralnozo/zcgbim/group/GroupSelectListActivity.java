/*
 * Shows a searchable contact list where the user picks people either to create a new work group or
 * to invite into an existing group given by the "groupid" extra. The mode comes from intent flags,
 * and loadContacts seeds selectedContacts with the preselected people. toggleSelection keeps
 * selectedContacts, addedContacts, the avatar strip and the confirm button's count in step. The
 * confirm button starts one worker thread that calls either inviteMembers or createGroup against
 * the app API. On success that thread updates GroupManager and ChatSessionManager, sends push
 * packets and then finishes the screen on the UI thread with RESULT_OK. A push listener closes the
 * screen when a matching packet for this group arrives.
 */
package com.ralnozo.zcgbim.group;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.support.AppUtils;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.customserver.ChatSession;
import com.ralnozo.zcgbim.customserver.ChatSessionManager;
import com.ralnozo.zcgbim.customserver.CustomServiceListDetail;
import com.ralnozo.zcgbim.customserver.CustomServiceMessage;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.database.MessageStore;
import com.ralnozo.zcgbim.friend.FriendCache;
import com.ralnozo.zcgbim.group.adapter.GroupSelectListAdapter;
import com.ralnozo.zcgbim.group.holder.GroupInfo;
import com.ralnozo.zcgbim.friend.view.FriendQuickAlphabeticBar;
import com.ralnozo.zcgbim.push.NewsListener;
import com.ralnozo.zcgbim.push.PushInfo;
import com.ralnozo.zcgbim.push.PushPacketBuilder;
import com.ralnozo.zcgbim.push.PushService;
import com.ralnozo.zcgbim.util.CallDurationTracker;
import com.ralnozo.zcgbim.utils.ImageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupSelectListActivity extends BaseActivity {
    private ImageView backButton;
    private TextView confirmButton;
    private EditText searchEdit;
    private GroupSelectListAdapter adapter;
    private ListView listView;
    /**
     * Full contact list from FriendCache; its entries' selected flags are the selection state the
     * adapter shows, and onDestroy clears them again.
     */
    private List<UserInfo> allContacts;
    private FriendQuickAlphabeticBar alphabeticBar;
    private String groupId;
    private GroupInfo groupInfo;
    private MessageStore messageStore;
    private LinearLayout avatarContainer;
    /**
     * Avatar views in the top strip, keyed by the numeric user id, so removeAvatar can find the
     * view that addAvatar created.
     */
    private HashMap<Integer, ImageView> avatarViews = new HashMap<>();
    private ImageLoader photoLoader;
    /**
     * Everyone who will be in the group: the preselected people from loadContacts plus every
     * contact picked here; createGroup sends all of them as members.
     */
    private List<UserInfo> selectedContacts = new ArrayList<>();
    /**
     * Only the contacts picked on this screen; inviteMembers builds its member id list and
     * invitation text from this list alone.
     */
    private List<UserInfo> addedContacts = new ArrayList<>();
    /**
     * List currently bound to the adapter; item clicks index into it by position, so it must
     * always be the list last passed to showContacts.
     */
    private List<UserInfo> displayedContacts = new ArrayList<>();
    private boolean addFriendMode = false;
    private boolean singleChatAddFriend = false;
    private String singleChatFriendId = "";
    /**
     * Called by PushService with one string that may hold several packets, each beginning with the
     * separator; all UI work is posted with runOnUiThread.
     */
    private NewsListener pushListener = new NewsListener() {
        @Override
        public void onNewsReceived(String string) {
            try {
                // Removing the first separator keeps split from producing an empty first element;
                // for "ぼ∨A ぼ∨B" the items are "A " and "B".
                string = string.replaceFirst("ぼ∨", "");
                String[] items = string.split("ぼ∨");
                for (int index = 0; index < items.length; index++) {
                    String item = items[index];
                    // 与当前组相关的推送到达时关闭页面
                    if (item.startsWith("1211")) {
                        // Reads the group id field from the packet with trimmedSubstring(item, 24,
                        // 20) and closes the screen only when it equals this screen's groupId.
                        String tmpGroupId = PushPacketBuilder.trimmedSubstring(item, 24, 20);
                        if (TextUtils.equals(groupId, tmpGroupId)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                        }
                    } else if (item.startsWith("1212")) {
                        // A "1212" packet whose user field is the current account is skipped, so
                        // only packets about other users can close the screen.
                        String tmpId = PushPacketBuilder.trimmedSubstring(item, 4, 20);
                        if (TextUtils.equals(tmpId, AccountManager.getCurrentAccount().getUserId())) {
                            continue;
                        }

                        String tmpGroupId = PushPacketBuilder.trimmedSubstring(item, 24, 20);
                        if (TextUtils.equals(groupId, tmpGroupId)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    /**
     * Guards against a second confirm thread; written by the worker when it finishes and read on
     * the UI thread, hence volatile.
     */
    private volatile boolean confirming = false;
    /**
     * Kept as a field so the same refresher object is handed to every ImageUtils.loadAvatar call
     * from addAvatar.
     */
    private AvatarRefresher avatarCallback = new AvatarRefresher();

    /**
     * Registers the push listener first so onDestroy can always remove it, then reads the mode
     * flags and group before initViews and loadContacts, which both depend on them; any failure
     * finishes the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_select_list_activity);
        try {
            PushService.addMessageListener(pushListener);
            photoLoader = new ImageLoader(GroupSelectListActivity.this);
            // "isAddFriend" selects invite mode for an existing group; "singleChatAddFriend"
            // starts a new group from a one-to-one chat with "singleChatFriendID".
            addFriendMode = getIntent().getBooleanExtra("isAddFriend", false);
            singleChatAddFriend = getIntent().getBooleanExtra("singleChatAddFriend", false);
            singleChatFriendId = getIntent().getStringExtra("singleChatFriendID");

            groupId = getIntent().getStringExtra("groupid");
            // May be null when groupid is missing or unknown; in invite mode loadContacts then
            // throws, the exception is caught here and the screen finishes.
            groupInfo = GroupManager.findGroup(groupId);
            messageStore = new MessageStore(GroupSelectListActivity.this);
            initViews();
            loadContacts();
        } catch (Exception e) {
            finish();
            e.printStackTrace();
        }
    }

    /**
     * Seeds the selection for the three modes, then shows the full list; selected flags are
     * flipped on the matching list entries so the adapter draws them as chosen.
     */
    private void loadContacts() {
        allContacts = FriendCache.getVisibleFriendSnapshots();
        if (singleChatAddFriend) {
            // From a single chat the current account and the chat partner both start in
            // selectedContacts, but neither is in addedContacts.
            selectedContacts.add(AccountManager.getCurrentAccount());
            // The partner is added as a copy, while the partner's entry in allContacts is only
            // marked selected; toggleSelection refuses to change that entry.
            UserInfo singleChatFriend = FriendCache.findFriend(singleChatFriendId).copy();
            selectedContacts.add(singleChatFriend);
            for (int i=0; i<allContacts.size(); i++){
                if (allContacts.get(i).getUserId().equals(singleChatFriendId)){
                    allContacts.get(i).setSelected(!allContacts.get(i).isSelected());
                }
            }
        }else if (!addFriendMode){
            selectedContacts.add(AccountManager.getCurrentAccount());
        }else {
            // In invite mode the unlinked members are preselected; the confirm count later
            // subtracts this number so it shows only new picks.
            selectedContacts.addAll(groupInfo.getUnlinkedMembers()) ;
            for (int i=0; i<groupInfo.getUnlinkedMembers().size(); i++){
                for (int j=0; j<allContacts.size(); j++){
                    if (allContacts.get(j).getUserId().equals(groupInfo.getUnlinkedMembers().get(i).getUserId())){
                        allContacts.get(j).setSelected(!allContacts.get(j).isSelected());
                    }
                }
            }
        }
        // Both fields now refer to the same list object until a search assigns a filtered one.
        displayedContacts = allContacts;
        showContacts(displayedContacts);
    }

    /**
     * Binds the views and wires search, back, confirm and item clicks; must run before
     * loadContacts because showContacts needs listView and alphabeticBar.
     */
    private void initViews() {
        avatarContainer = (LinearLayout) findViewById(R.id.group_select_headphoto_linearLayout);
        searchEdit = (EditText) findViewById(R.id.forward_search_edittext);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Rebuilds the displayed list on every edit: a trimmed keyword keeps only contacts
            // whose matchesKeyword is true, and blank text restores allContacts.
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    String text = s.toString().trim();
                    if (!TextUtils.isEmpty(text)) {
                        // The filtered list holds the same UserInfo objects as allContacts, so
                        // selections made while filtering stay visible once the search is cleared.
                        displayedContacts = new ArrayList<UserInfo>();
                        for (int index = 0; index < allContacts.size(); index++) {
                            if (allContacts.get(index).matchesKeyword(text)) {
                                displayedContacts.add(allContacts.get(index));
                            }
                        }
                    } else {
                        displayedContacts = allContacts;
                    }
                    showContacts(displayedContacts);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        backButton = (ImageView) findViewById(R.id.left_bnt);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        confirmButton = (TextView) findViewById(R.id.group_select_confirm_textview);
        // Runs the server call off the UI thread; the click is ignored while a previous confirm is
        // still in progress.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirming) {
                    return;
                }
                confirming = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (addFriendMode) {
                            inviteMembers();
                        } else {
                            createGroup();
                        }
                        // Both branches catch their own exceptions, so this reset runs even when
                        // the request fails and the button can be pressed again.
                        confirming = false;
                    }

                    // Sends the picked ids to Chat/InsertIntoGroupUser and, on flag true with a
                    // known group, updates the group and posts either a warning about refused
                    // users or an invitation notice.
                    private void inviteMembers() {
                        try {
                            String memberIds = "";
                            for (int i = 0; i < addedContacts.size(); i++) {
                                memberIds += ("," + addedContacts.get(i).getUserId());
                            }
                            // The loop puts a comma before every id; removing the first one turns
                            // ",7,9" into "7,9", and an empty addedContacts gives "".
                            memberIds = memberIds.replaceFirst(",", "");
                            String url = "Chat/InsertIntoGroupUser?gid=" + groupId + "&memberIds=" + memberIds + "&uid=" + AccountManager.getCurrentAccount().getUserId();
                            String result = HttpHelper.getAppApi(url);
                            // An empty response ends the method quietly, so the screen stays open
                            // and only confirming is reset.
                            if (!TextUtils.isEmpty(result)) {
                                JSONObject json = new JSONObject(result);
                                boolean flag = json.getBoolean("flag");
                                String msg = json.getString("msg");
                                if (!TextUtils.isEmpty(msg)){
                                    showToastOnActivity(msg);
                                }
                                // "Ids" is required and getJSONArray throws when it is missing,
                                // while "existIds" is optional and defaults to an empty array so
                                // its length checks below still work.
                                JSONArray groupidJsonArray = json.getJSONArray("Ids");
                                JSONArray isMemberExit = json.optJSONArray("existIds");
                                if (isMemberExit == null) {
                                    isMemberExit = new JSONArray();
                                }
                                if (flag) {
                                    if (groupInfo != null) {
                                        List<UserInfo> sendWarmingMsg = new ArrayList<>();
                                        if(groupidJsonArray.length() != 0){
                                            // Users listed in "Ids" are moved out of
                                            // selectedContacts into the warning list, so they are
                                            // not stored as group members.
                                            for (Iterator<UserInfo> iterator = selectedContacts.iterator(); iterator.hasNext(); ) {
                                                UserInfo userTemp = iterator.next();
                                                for (int i = 0; i < groupidJsonArray.length(); i++) {
                                                    if (userTemp.getUserId().equals(groupidJsonArray.optString(i))) {
                                                        sendWarmingMsg.add(userTemp);
                                                        // Removing through the iterator is what allows
                                                        // deleting entries from selectedContacts while it is
                                                        // being walked.
                                                        iterator.remove();
                                                    }
                                                }
                                            }
                                        }
                                        List<UserInfo> sendExistMsg = new ArrayList<>();
                                        if(isMemberExit.length() != 0){
                                            for (UserInfo user : selectedContacts) {
                                                for (int i = 0; i < isMemberExit.length(); i++) {
                                                    if (user.getUserId().equals(isMemberExit.optString(i))) {
                                                        sendExistMsg.add(user);
                                                    }
                                                }
                                            }
                                        }

                                        // Stores what remains of selectedContacts as the group's
                                        // members and pushes "0210" with the group's member id
                                        // string.
                                        groupInfo.setMembers(selectedContacts);
                                        GroupManager.setContacts(selectedContacts);
                                        PushService.sendMessage("0210",
                                                AccountManager.getCurrentAccount().getUserId(),
                                                groupInfo.getGroupId(), "", "", groupInfo.getMemberIds());
                                        // Exactly one branch runs: refused users get a persisted
                                        // warning, otherwise an invitation notice is sent only
                                        // when "existIds" is empty; when only "existIds" has
                                        // entries, no message is created.
                                        if (groupidJsonArray.length() != 0){
                                            String usersName = "";
                                            for (int i = 0; i<sendWarmingMsg.size(); i++){
                                                usersName += "、" + sendWarmingMsg.get(i).getNickname();
                                            }
                                            String warming = "您无法邀请您未添加你为同事的用户进工作组，请" +
                                                    "先向" + usersName.replaceFirst("、", "") + "发送同事验证申请。" +
                                                    "对方通过验证后，才能加入工作组。";
                                            CustomServiceMessage message = createMessage();
                                            message.setContent(warming);
                                            message.setType(6);
                                            message.setReaders(sendWarmingMsg);
                                            saveAndSend(message, groupInfo, true);
                                        } else if(isMemberExit.length() == 0){
                                            // Nicknames are joined with "、" and the leading one
                                            // removed, so picks "A" and "B" give "A、B".
                                            String nickNames = "";
                                            for (int i = 0; i < addedContacts.size(); i++) {
                                                nickNames += "、" + addedContacts.get(i).getNickname();
                                            }
                                            String appendMembers = nickNames.replaceFirst("、", "");
                                            String message = AccountManager.getCurrentAccount().getNickname() + "邀请" + appendMembers + "加入工作组";
                                            CustomServiceMessage sentMessage = createMessage();
                                            sentMessage.setContent(message);
                                            sentMessage.setType(6);

                                            // showWarn false, so this notice is only added to the
                                            // in-memory session and not written to MessageStore
                                            // here.
                                            saveAndSend(sentMessage, groupInfo, false);

                                            new PushInfo();
                                            // The "0105" push carries the notice text; the
                                            // returned PushInfo drives the message state update on
                                            // the UI thread.
                                            PushInfo pushInfo = PushService.sendMessage("0105", AccountManager.getCurrentAccount().getUserId(), groupInfo.getGroupId(), message, "", groupInfo.getMemberIds());
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // On success the message gets status 3 and its token
                                                    // and times from the push result; on failure status
                                                    // 2 and the push link as token.
                                                    if (pushInfo.isEnabled()) {
                                                        sentMessage.setStatus(3);
                                                        sentMessage.setToken(pushInfo.getTitle());
                                                        sentMessage.setServerDate(pushInfo.getIcon());
                                                        sentMessage.setTimestamp(pushInfo.getTime());
                                                    } else {
                                                        sentMessage.setStatus(2);
                                                        sentMessage.setToken(pushInfo.getLink());

                                                        // A "DELETE" result marks the message unsent and
                                                        // removes stored messages under the push link.
                                                        if ("DELETE".equals(pushInfo.getContent())) {
                                                            // 删除当前消息
                                                            sentMessage.setSent(false);
                                                            messageStore.removeMessages(pushInfo.getLink());
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                        // Posted after the notice work is queued, so on flag true
                                        // the screen always closes with RESULT_OK, including when
                                        // only "existIds" had entries.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                setResult(RESULT_OK);
                                                finish();
                                            }
                                        });
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Creates a group through Chat/AddGroupLy from every selected person,
                    // registers it locally, opens its chat and pushes the member list.
                    private void createGroup() {
                        try {
                            String nickNames = "";
                            String userIds = "";
                            // The same leading-comma pattern as inviteMembers; selectedContacts
                            // includes the current account, so it is part of both lists.
                            for (int i = 0; i < selectedContacts.size(); i++) {
                                nickNames += ("," + selectedContacts.get(i).getNickname());
                                userIds += ("," + selectedContacts.get(i).getUserId());
                            }
                            nickNames = nickNames.replaceFirst(",", "");
                            // Only the nickname list is URL-encoded, since names may contain
                            // spaces or non-ASCII text, while the ids are sent as they are.
                            nickNames = Uri.encode(nickNames);
                            userIds = userIds.replaceFirst(",", "");

                            String url = "Chat/AddGroupLy?userid=" + AccountManager.getCurrentAccount().getUserId() + "&nickname=" + nickNames + "&memberIds=" + userIds;
                            String result = HttpHelper.getAppApi(url);
                            if (!TextUtils.isEmpty(result)) {
                                JSONObject json = new JSONObject(result);
                                boolean flag = json.getBoolean("flag");
                                String msg = json.getString("msg");
                                if (!TextUtils.isEmpty(msg)){
                                    showToastOnActivity(msg);
                                }
                                JSONArray groupidJsonArray = json.getJSONArray("Ids");
                                // Nothing is created locally unless the server returns flag true;
                                // on false the toast with "msg" is the only feedback.
                                if (flag) {
                                    List<UserInfo> sendWarmingMsg = new ArrayList<>();
                                    if(groupidJsonArray.length() != 0){
                                        for (Iterator<UserInfo> iterator = selectedContacts.iterator(); iterator.hasNext(); ) {
                                            UserInfo userTemp = iterator.next();
                                            for (int i = 0; i < groupidJsonArray.length(); i++) {
                                                if (userTemp.getUserId().equals(groupidJsonArray.optString(i))) {
                                                    sendWarmingMsg.add(userTemp);
                                                    iterator.remove();
                                                }
                                            }
                                        }
                                    }

                                    // The new group is built from the "options" object; each key
                                    // is copied into the GroupInfo setter shown next to it.
                                    JSONObject options = json.getJSONObject("options");

                                    final GroupInfo group = new GroupInfo();
                                    group.setIntro(options.getString("T_User_id"));
                                    group.setRemark(options.getString("login"));
                                    group.setGroupId(options.getString("id"));
                                    group.setMaxCount(options.getInt("maxPeople"));
                                    group.setName(options.getString("nickname"));
                                    group.setNotice(options.getString("remark"));
                                    group.setAvatarUrl(options.getString("headimg"));
                                    group.setPinyin(options.getString("signature"));
                                    // The member id string is the one sent to the server, built
                                    // before refused users were removed from selectedContacts.
                                    group.setMemberIds(userIds);

                                    group.setMembers(selectedContacts);
                                    // Registered before the UI runnable is posted, so the chat
                                    // screen it opens can find the group and its session.
                                    addGroupSession(group);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Intent intent = new Intent(GroupSelectListActivity.this, CustomServiceListDetail.class);
                                                intent.putExtra("isGroupChat", true);
                                                // A non-numeric group id throws here; the catch
                                                // skips opening the chat but the screen still
                                                // returns RESULT_OK and closes.
                                                intent.putExtra("userid", Integer.valueOf(group.getGroupId()));
                                                intent.putExtra("toNickName", group.getName());
                                                startActivity(intent);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    });
                                    // Sent from the worker thread right after the UI work is
                                    // queued, so it does not wait for the chat screen to open.
                                    PushService.sendMessage("0210", AccountManager.getCurrentAccount().getUserId(), group.getGroupId(), "", "", group.getMemberIds());
                                    if(groupidJsonArray.length() != 0){
                                        String usersName = "";
                                        for (int i = 0; i<sendWarmingMsg.size(); i++){
                                            usersName += "、" + sendWarmingMsg.get(i).getNickname();
                                        }
                                        String warming = "您无法邀请您未添加你为同事的用户进工作组，请" +
                                                "先向" + usersName.replaceFirst("、", "") + "发送同事验证申请。" +
                                                "对方通过验证后，才能加入工作组。";
                                        CustomServiceMessage message = createMessage();
                                        message.setContent(warming);
                                        message.setType(6);
                                        message.setReaders(sendWarmingMsg);
                                        // showWarn true, so the warning for refused users is also
                                        // saved through MessageStore.
                                        saveAndSend(message, group, true);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Adds the group to GroupManager and puts a new group session at the top of
                    // the shared session list; any failure is printed only.
                    private void addGroupSession(GroupInfo group) {
                        try {
                            GroupManager.addGroup(group);

                            ChatSession session = new ChatSession(true);
                            session.setId(Integer.valueOf(group.getGroupId()));
                            session.setTitle(group.getName());
                            session.setPreviewText(group.getAvatarUrl());
                            List<ChatSession> sessions = ChatSessionManager.getSessions();
                            // An empty list takes add(session) and a non-empty one add(0,
                            // session); in both cases the new session ends up at index 0.
                            if (sessions.size() == 0) {
                                sessions.add(session);
                            } else {
                                sessions.add(0, session);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });

        listView = (ListView) findViewById(R.id.contact_list);
        alphabeticBar = (FriendQuickAlphabeticBar) findViewById(R.id.fast_scroller);
        // Looks up the contact by position in displayedContacts, which holds both for the full
        // list and a filtered one.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    UserInfo user = displayedContacts.get(position);
                    toggleSelection(user);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Creates a valid message from the current account; the server-time callback writes serverDate
     * and timestamp into the same object that is returned.
     */
    private CustomServiceMessage createMessage() {
        final CustomServiceMessage message = new CustomServiceMessage();
        message.setValid(true);
        CallDurationTracker.fetchServerTime(new CallDurationTracker.DurationCallback() {
            @Override
            public void onTime(final String duration, final long later) {
                message.setServerDate(duration);
                message.setTimestamp(later);
            }
        });
        message.setFromUserId(AccountManager.getCurrentAccount().getUserId());

        return message;
    }

    /**
     * Moves the group's session to the front of ChatSessionManager, creating one when absent,
     * appends the message and raises the unread count; with showWarn it also persists the session.
     */
    private void saveAndSend(CustomServiceMessage message, GroupInfo group, boolean showWarn) {
        try {
            ChatSession session = null;
            List<ChatSession> sessions = ChatSessionManager.getSessions();
            int index = -1;
            // Matching uses isSameSession with the numeric group id and true; the first match
            // wins.
            for (int n = 0; n < sessions.size(); n++) {
                if (sessions.get(n).isSameSession(Integer.valueOf(group.getGroupId()), true)) {
                    index = n;
                    break;
                }
            }

            // Removing before the insert below keeps the session in the list once and puts it at
            // index 0.
            if (index >= 0) {
                session = sessions.get(index);
                sessions.remove(index);
            } else {
                session = new ChatSession(true);
            }
            if (sessions.size() > 0) {
                sessions.add(0, session);
            } else {
                sessions.add(session);
            }

            if (group != null) {
                // The session's draft holds the group's photo URL and its preview text the avatar
                // URL.
                session.setDraft(group.getPhotoUrl());
                session.setPreviewText(group.getAvatarUrl());
            }
            session.setTitle(group.getName());
            session.setId(Integer.valueOf(group.getGroupId()));
            session.increaseUnread();

            List<CustomServiceMessage> messages = session.getMessages();
            // A session without a message list gets a new one, which is attached again through
            // setMessages below.
            if (messages == null) {
                messages = new ArrayList<>();
            }
            message.setFromUserId(AccountManager.getCurrentAccount().getUserId());
            message.setValid(false);
            // A random UUID with its four dashes removed gives a 32-character token for the local
            // message.
            String token = UUID.randomUUID().toString().replaceAll("-", "");
            message.setToken(token);
            message.setVisible(false);
            messages.add(message);
            session.setMessages(messages);
            session.setLastMessage(message);
            // Only warnings are stored; if saving fails the message and the unread increment are
            // rolled back so memory matches the store.
            if(showWarn){
                if (!messageStore.saveMessage(session)) {
                    // 保存失败时撤回本地消息
                    messages.remove(message);
                    session.decreaseUnread();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flips one contact in or out of the selection, keeps the avatar strip and both lists in step,
     * then refreshes the confirm button's state and count.
     */
    public void toggleSelection(UserInfo contact) {
        try {
            // The chat partner and, in invite mode, anyone already in the group cannot be toggled
            // at all.
            if (singleChatAddFriend && contact.getUserId().equals(singleChatFriendId)){
                return;
            }
            if (addFriendMode){
                for (int i=0; i<groupInfo.getMembers().size(); i++){
                    if (contact.getUserId().equals(groupInfo.getMembers().get(i).getUserId())){
                        return;
                    }
                }
            }
            // The flag is read before it is flipped below, so an unselected contact is added and a
            // selected one removed.
            if (!contact.isSelected()) {
                selectedContacts.add(contact);
                addedContacts.add(contact);
                addAvatar(contact);
                // Clearing the search after a pick triggers afterTextChanged, which restores the
                // full list with a new adapter.
                if (!TextUtils.isEmpty(searchEdit.getText().toString().trim())){
                    searchEdit.setText("");
                }
            } else {
                // List.remove(Object) removes the first entry equal to the contact, so the same
                // object added on selection is removed.
                selectedContacts.remove(contact);
                addedContacts.remove(contact);
                removeAvatar(contact);
            }
            contact.setSelected(!contact.isSelected());
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if (addFriendMode){
                // Invite mode counts only new picks: 4 preselected unlinked members plus 1 pick
                // gives 5 - 4 = 1, enabling "确定(1)"; 0 keeps the button disabled.
                if (selectedContacts.size() - groupInfo.getUnlinkedMembers().size() < 1) {
                    confirmButton.setEnabled(false);
                    confirmButton.setTextColor(getResources().getColor(R.color.detail_gray));
                    confirmButton.setText("确定");
                } else {
                    confirmButton.setEnabled(true);
                    confirmButton.setTextColor(getResources().getColor(R.color.white));
                    confirmButton.setText("确定(" + (selectedContacts.size() - groupInfo.getUnlinkedMembers().size()) + ")");
                }
            }else {
                // Creating a group needs at least 3 selected including the current account; 3
                // shows "确定(2)", since the count leaves out the current account.
                if (selectedContacts.size() < 3) {
                    confirmButton.setEnabled(false);
                    confirmButton.setTextColor(getResources().getColor(R.color.detail_gray));
                    confirmButton.setText("确定");
                } else {
                    confirmButton.setEnabled(true);
                    confirmButton.setTextColor(getResources().getColor(R.color.white));
                    confirmButton.setText("确定(" + (selectedContacts.size() - 1) + ")");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showContacts(List<UserInfo> contacts) {
        try {
            // A new adapter is made for each list rather than changing the old one, and the
            // alphabet bar is bound again to the list view.
            adapter = new GroupSelectListAdapter(this, contacts, alphabeticBar);
            listView.setAdapter(adapter);
            alphabeticBar.setHintView((TextView) findViewById(R.id.fast_position));
            alphabeticBar.setListView(listView);
            alphabeticBar.setHight(alphabeticBar.getHeight());
            alphabeticBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Removing the listener stops packets from reaching a closed screen; the loop clears
            // selected flags set on the shared contact objects.
            PushService.removeMessageListener(pushListener);
            for (int i = 0; i < allContacts.size(); i++) {
                allContacts.get(i).setSelected(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Sets the bitmap only while the view's tag still equals the requested path, passed as
     * objects[0], so a late result for an older path is dropped.
     */
    ImageLoader.LoadCallback photoLoadCallback = new ImageLoader.LoadCallback() {
        @Override
        public void onImageLoaded(ImageView view, Bitmap bitmap, Object... objects) {
            if (null != view) {
                if (null != bitmap) {
                    String url = (String) objects[0];
                    String tag = (String) view.getTag();
                    if (url != null && url.equals(tag)) {
                        view.setImageBitmap(bitmap);
                    }
                }
            }
        }
    };

    /**
     * Adds a 50dp square avatar with 10dp left, top and bottom margins to the strip, using the
     * locally cached file when valid and otherwise a default image plus a download.
     */
    private void addAvatar(UserInfo contact) {
        try {
            ImageView imageView = new ImageView(this);
            int avatarSize = AppUtils.dpToPx(this, 50.0F);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(avatarSize, avatarSize);
            layoutParams.leftMargin = AppUtils.dpToPx(this, 10.0F);
            layoutParams.topMargin = AppUtils.dpToPx(this, 10.0F);
            layoutParams.bottomMargin = AppUtils.dpToPx(this, 10.0F);
            imageView.setLayoutParams(layoutParams);
            avatarContainer.addView(imageView);
            // Keyed by Integer.valueOf(userId), the same key removeAvatar uses, so ids must be
            // numeric.
            avatarViews.put(Integer.valueOf(contact.getUserId()), imageView);
            // The tag is set to the local path before loading, which is what photoLoadCallback
            // compares against.
            if (!TextUtils.isEmpty(contact.getLocalHeadImg()) && ImageUtils.isCached(contact.getHeadImg(), contact.getLocalHeadImg())) {
                imageView.setTag(contact.getLocalHeadImg());
                photoLoader.loadImage(imageView, "", contact.getLocalHeadImg(), photoLoadCallback);
            } else {
                // The default avatar shows right away; avatarCallback replaces it when a download
                // for the contact's head image URL completes.
                imageView.setImageResource(R.drawable.touxiang);
                if (!TextUtils.isEmpty(contact.getHeadImg())) {
                    ImageUtils.loadAvatar(imageView, contact.getHeadImg(), avatarCallback);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void removeAvatar(UserInfo contact) {
        try {
            // A contact without an entry gives null, which removeView ignores, and the map remove
            // does nothing.
            ImageView imageView = avatarViews.get(Integer.valueOf(contact.getUserId()));
            avatarContainer.removeView(imageView);
            avatarViews.remove(Integer.valueOf(contact.getUserId()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called with the downloaded URL and file; each selected contact whose head image URL equals
     * the URL and whose file is cached gets the local path saved and the avatar loaded into the
     * given view.
     */
    public class AvatarRefresher extends GroupAvatarLoader {
        @Override
        public void loadAvatar(String url, ImageView imageView, String fileName) {
            try {
                for (int i = 0; i < selectedContacts.size(); i++) {
                    UserInfo contact = selectedContacts.get(i);
                    // The check runs for every selected contact, so two contacts sharing one image
                    // URL both get the local file path.
                    if (contact.getHeadImg().equals(url) && ImageUtils.isCached(contact.getHeadImg(), fileName)) {
                        contact.setLocalHeadImg(fileName);
                        imageView.setTag(fileName);
                        photoLoader.loadImage(imageView, "", fileName, photoLoadCallback);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
