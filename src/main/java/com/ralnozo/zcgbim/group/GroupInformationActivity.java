/*
 * Shows and edits one work group's settings: the member grid with add and remove tiles, renaming,
 * the mute switch, fetching and deleting history, file records, and deleting or leaving the group.
 * The group comes from the static currentGroup, which is set before launch. Members come from
 * GroupManager, chat sessions from ChatSessionManager's shared list, and stored messages from
 * MessageStore. Server calls go through HttpHelper on background threads, and their results are
 * applied on the main thread with runOnUiThread, while group changes are sent to members with
 * PushService.sendMessage. A push listener added in onCreate and removed in onDestroy closes the
 * screen on packets about this group, and the result code tells the caller what changed: RESULT_OK
 * for edits, 5 when the group is gone, or an @mention from a long press.
 */
package com.ralnozo.zcgbim.group;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.ralnozo.zcgbim.customserver.PasswordVerifyDialog;
import com.ralnozo.zcgbim.customserver.filerecord.FileRecordActivity;
import com.ralnozo.zcgbim.database.MessageStore;
import com.ralnozo.zcgbim.friend.FriendPersinalInformation;
import com.ralnozo.zcgbim.group.adapter.GroupInformationAdapter;
import com.ralnozo.zcgbim.group.holder.GroupInfo;
import com.ralnozo.zcgbim.personal.PersonalInformationChange;
import com.ralnozo.zcgbim.push.NewsListener;
import com.ralnozo.zcgbim.push.PushInfo;
import com.ralnozo.zcgbim.push.PushPacketBuilder;
import com.ralnozo.zcgbim.push.PushService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 工作组信息Activity
 */
public class GroupInformationActivity extends BaseActivity {

    /**
     * 查看工作组信息
     */
    public static GroupInfo currentGroup;

    /**
     * 包含聊天信息的会话
     */
    private List<ChatSession> sessions;

    /**
     * Title bar text, kept as a field because onActivityResult rewrites the "(count)" suffix after
     * members are added or removed.
     */
    private TextView titleText;
    private TextView membersCountText;
    private TextView getMessageText;
    private TextView deleteMessageText;
    private TextView fileRecordText;
    private TextView deleteGroupText;
    private TextView deleteLocalMessageText;
    private TextView intercomText;

    /**
     * Local message store for this screen. It marks a group's history with setFlag, reads the last
     * synced token with findValue and persists sessions with saveMessage.
     */
    private MessageStore chatDataManager;
    private GroupInformationAdapter memberAdapter;

    /**
     * Read from the "isHasData" extra. When true, handleGroupMessage still saves fetched messages
     * and sets them as the session's last message, but does not append them to the session's
     * in-memory list.
     */
    private boolean hasData;
    /**
     * True only when the group's intro value equals the current user id. It adds the remove-member
     * tile to the grid, shifts the click positions and adds one to the grid height calculation.
     */
    private boolean isOwner = false;
    /**
     * Copy of the group id taken in onCreate. The push listener compares incoming packets against
     * it.
     */
    private String groupId = "";

    /**
     * Member list shown in the grid. It is replaced, not mutated, after add or remove results, so
     * the adapter is rebuilt each time.
     */
    private List<UserInfo> members = new ArrayList<UserInfo>();

    private ImageView backButton;
    private GridView memberGrid;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. A result is
     * acted on only when it comes back as RESULT_OK.
     */
    private final int REQUEST_ADD_MEMBER = 1;
    private final int REQUEST_DELETE_MEMBER = 2;

    /**
     * Request code for the rename screen, whose result Intent carries the new name in the "result"
     * extra.
     */
    private final int REQUEST_NICKNAME = 11;

    private RelativeLayout nicknameLayout;
    private TextView nicknameText;
    private RelativeLayout notDisturbLayout;
    private ImageView notDisturbImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // If currentGroup was not set before launch, getGroupId throws inside the try block below
        // and the screen finishes at once.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_imformation_activity);

        try {
            groupId = currentGroup.getGroupId();

            sessions = ChatSessionManager.getSessions();
            chatDataManager = new MessageStore(GroupInformationActivity.this);

            // Registered before any view exists, so a matching push can finish the screen even
            // while it is still loading. onDestroy removes the same listener instance.
            PushService.addMessageListener(pushListener);

            // initData must run first because initViews reads members and isOwner to set the title
            // and count texts.
            initData();
            initViews();

            // Runs after initViews so that memberGrid exists when the adapter is attached.
            refreshMemberGrid();
        } catch (Exception e) {
            finish();
            e.printStackTrace();
        }
    }

    /**
     * Resizes the grid on every resume. Android delivers onActivityResult before onResume, so a
     * rebuilt member list is measured here too.
     */
    @Override
    protected void onResume() {
        try {
            if (memberAdapter != null) {
                // 根据成员数量和是否创建者来确定grid的高度.
                int line = 0;

                if (isOwner) {
                    // Rows are a ceiling division of the tile count by four per row. The owner has
                    // two extra tiles (add and remove), so 7 members give 9 tiles, 9 / 4 = 2 with
                    // remainder 1, which becomes 3 rows of 90dp, or 270dp.
                    line = (members.size() + 2) / 4;

                    if ((members.size() + 2) % 4 != 0)
                        line++;
                } else {
                    // Non-owners get only the add tile, so 7 members give 8 tiles, which is
                    // exactly 2 rows (180dp) with no extra row.
                    line = (members.size() + 1) / 4;

                    if ((members.size() + 1) % 4 != 0)
                        line++;
                }

                memberGrid.getLayoutParams().height = AppUtils.dpToPx(this, line * 90);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Clears the contact list held by GroupManager and detaches the push listener, so later
        // packets no longer call finish on this destroyed instance.
        GroupManager.setContacts(null);
        PushService.removeMessageListener(pushListener);

        super.onDestroy();
    }

    @Override
    public void finish() {
        // This also runs when onCreate fails before initViews. In that case backButton is still
        // null, and the resulting exception is caught here so super.finish still runs.
        try {
            // 隐藏键盘
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(backButton.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Add and remove share the same refresh path: reload the member list from
                // GroupManager, build a new adapter around it and update both count labels.
                case REQUEST_ADD_MEMBER: // 添加成员
                    try {
                        members = GroupManager.getContacts();
                        memberAdapter = new GroupInformationAdapter(GroupInformationActivity.this, members, isOwner);
                        memberGrid.setAdapter(memberAdapter);
                        titleText.setText("工作组信息" + "(" + members.size() + ")");
                        membersCountText.setText("全部工作组成员" + "(" + members.size() + ")");

                        // Tells the caller the member list changed. The caller gets this result
                        // whenever this screen later closes.
                        setResult(RESULT_OK);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case REQUEST_DELETE_MEMBER: // 删除成员
                    try {
                        members = GroupManager.getContacts();
                        memberAdapter = new GroupInformationAdapter(GroupInformationActivity.this, members, isOwner);
                        memberGrid.setAdapter(memberAdapter);
                        titleText.setText("工作组信息" + "(" + members.size() + ")");
                        membersCountText.setText("全部工作组成员" + "(" + members.size() + ")");

                        setResult(RESULT_OK);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case REQUEST_NICKNAME: // 修改工作组名称
                    try {
                        // The rename screen's new text is in the "result" extra. A null data
                        // Intent throws here and is caught.
                        updateGroupName(data.getStringExtra("result"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * 将工作组重命名.
     *
     * @param newName 新的工作组名称.
     */
    private void updateGroupName(final String newName) {
        // The network call runs off the main thread. View changes and currentGroup's name are
        // updated only inside runOnUiThread blocks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Uri.encode escapes the name so spaces, '&' and non-ASCII characters do not
                    // break the query string.
                    String encodeName = Uri.encode(newName);
                    String url = HttpHelper.getAppApi("Chat/EditGroupNameByid?gid="
                            + currentGroup.getGroupId() + "&nickname=" + encodeName);

                    // getAppApi's returned text is parsed as a JSON object with a boolean "flag"
                    // and a "msg" string. An empty result skips everything, including the toast.
                    if (!TextUtils.isEmpty(url)) {
                        JSONObject json = new JSONObject(url);
                        boolean isSuccessful = json.getBoolean("flag");
                        String msg = json.getString("msg");

                        // The server message is shown whether the rename succeeded or not.
                        showToastOnActivity(msg);

                        if (isSuccessful) {
                            // 通知其它客户端
                            PushService.sendMessage("0210",
                                    AccountManager.getCurrentAccount().getUserId(),
                                    currentGroup.getGroupId(), "", "", currentGroup.getMemberIds());

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    currentGroup.setName(newName);
                                    nicknameText.setText(newName);

                                    setResult(RESULT_OK);
                                }
                            });

                            // The rename is also recorded as a type 6 entry in the group's chat
                            // session. Because saveGroupMessage gets markAsRead false, it is added
                            // to the in-memory session but not written to MessageStore there.
                            String content = AccountManager.getCurrentAccount().getNickname() + "修改工作组名称为" + newName;
                            final CustomServiceMessage message = createGroupMessage();
                            message.setContent(content);
                            message.setType(6);
                            saveGroupMessage(message, currentGroup, false);

                            new PushInfo();
                            // The same text goes to every member id. The returned PushInfo decides
                            // the local entry's final status.
                            final PushInfo info = PushService.sendMessage(
                                    "5000",
                                    AccountManager.getCurrentAccount().getUserId(),
                                    currentGroup.getGroupId(), content, "", currentGroup.getMemberIds());

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // When enabled, the entry becomes status 3 and takes its
                                    // token, server date and timestamp from the PushInfo's title,
                                    // icon and time. Otherwise it becomes status 2 with the link
                                    // as token, and a "DELETE" content also marks it unsent and
                                    // removes stored messages matching that link.
                                    if (info.isEnabled()) {
                                        message.setStatus(3);

                                        message.setToken(info.getTitle());
                                        message.setServerDate(info.getIcon());
                                        message.setTimestamp(info.getTime());
                                    } else {
                                        message.setStatus(2);

                                        message.setToken(info.getLink());

                                        if ("DELETE".equals(info.getContent())) {
                                            message.setSent(false);

                                            chatDataManager.removeMessages(info.getLink());
                                        }
                                    }
                                }
                            });

                            // Reloads the group list after a successful rename.
                            GroupManager.fetchGroups(null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 获取已传递过来的数据
     */
    private void initData() {
        // members is read from GroupManager's current contacts and is not copied. The caller must
        // have loaded them for this group.
        hasData = getIntent().getBooleanExtra("isHasData", false);

        members = GroupManager.getContacts();

        // Ownership is decided by comparing the group's intro value with the signed-in user's id.
        // equals throws if intro is null, which onCreate's catch turns into finish.
        if (currentGroup.getIntro().equals(AccountManager.getCurrentAccount().getUserId()))
            isOwner = true;
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        notDisturbLayout = (RelativeLayout) findViewById(R.id.group_info_not_disturb);
        notDisturbLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    // The switch flips locally and the icon updates at once. The server is told
                    // afterwards and its reply is ignored, so a failed request leaves the two out
                    // of step.
                    currentGroup.setSelected(!currentGroup.isSelected());

                    if (currentGroup.isSelected())
                        notDisturbImage.setBackgroundResource(R.drawable.personal_main_setting_voice_image_on);
                    else
                        notDisturbImage.setBackgroundResource(R.drawable.personal_main_setting_voice_image_off);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The selected state is sent as state 1 and the cleared state as 0.
                            int voice = currentGroup.isSelected() ? 1 : 0;
                            HttpHelper.getAppApi("Chat/DoSetUserGroupChatState?userid="
                                    + AccountManager.getCurrentAccount().getUserId() + "&groupid="
                                    + currentGroup.getGroupId() + "&state=" + voice);
                        }
                    }).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        notDisturbImage = (ImageView) findViewById(R.id.group_info_not_disturb_image);

        if (currentGroup != null) {
            // Sets the initial icon from the group's stored selected flag. The click handler above
            // keeps it in sync afterwards.
            if (currentGroup.isSelected())
                notDisturbImage.setBackgroundResource(R.drawable.personal_main_setting_voice_image_on );
            else
                notDisturbImage.setBackgroundResource(R.drawable.personal_main_setting_voice_image_off);
        }

        nicknameLayout = (RelativeLayout) findViewById(R.id.group_info_nickname_relativelayout);
        nicknameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Opens the shared text-edit screen prefilled with the current name. Its result
                // arrives as REQUEST_NICKNAME.
                Intent intent = new Intent(GroupInformationActivity.this, PersonalInformationChange.class);
                intent.putExtra("content", currentGroup.getName());
                intent.putExtra("title", "更改名称");
                startActivityForResult(intent, REQUEST_NICKNAME);
            }
        });

        nicknameText = (TextView) findViewById(R.id.group_info_nickname_textview);
        nicknameText.setText(currentGroup.getName());

        backButton = (ImageView) findViewById(R.id.left_bnt);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleText = (TextView) findViewById(R.id.title_textview);
        titleText.setText("工作组信息" + "(" + members.size() + ")");

        memberGrid = (GridView) findViewById(R.id.group_gridview);
        memberGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    if (isOwner) {
                        // Grid positions follow the adapter layout: 0 to n-1 are members, n is the
                        // add tile and, for owners only, n+1 is the remove tile. With 3 members an
                        // owner tapping position 4 opens removal and position 3 opens adding.
                        if (position == members.size() + 1) { // 点击的是减号
                            Intent intent = new Intent(GroupInformationActivity.this, GroupDeleteListActivity.class);
                            intent.putExtra("groupid", currentGroup.getGroupId());
                            startActivityForResult(intent, REQUEST_DELETE_MEMBER);
                        } else if (position == members.size()) { // 点击的是加号
                            Intent intent = new Intent(GroupInformationActivity.this, GroupSelectListActivity.class);
                            intent.putExtra("isAddFriend", true);
                            intent.putExtra("groupid", currentGroup.getGroupId());
                            startActivityForResult(intent, REQUEST_ADD_MEMBER);
                        } else {
                            // A member tile fetches that user's profile from the server before
                            // opening it. openUserProfile ignores taps while a fetch is already
                            // running.
                            openUserProfile(members.get(position).getUserId());
                        }
                    } else {
                        // Non-owners have no remove tile, so only position n is special.
                        if (position == members.size()) { // 点击的是加号
                            Intent intent = new Intent(GroupInformationActivity.this, GroupSelectListActivity.class);
                            intent.putExtra("isAddFriend", true);
                            intent.putExtra("groupid", currentGroup.getGroupId());
                            startActivityForResult(intent, REQUEST_ADD_MEMBER);
                        } else {
                            openUserProfile(members.get(position).getUserId());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        memberGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // A long press on a member returns "@nickname " (with a trailing space) to the
                    // caller as a RESULT_OK extra and closes the screen. A long press on the add
                    // or remove tiles falls through to false, so the press is not consumed.
                    if (position < members.size()) {
                        UserInfo member = members.get(position);
                        Intent data = new Intent();
                        data.putExtra("nickname", "@" + member.getNickname() + " ");
                        setResult(RESULT_OK, data);
                        finish();
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        membersCountText = (TextView) findViewById(R.id.group_info_members_count_text);
        membersCountText.setText("全部工作组成员" + "(" + members.size() + ")");

        getMessageText = (TextView) findViewById(R.id.group_info_get_message_text);
        getMessageText.setOnClickListener(getMessageClickListener);

        deleteMessageText = (TextView) findViewById(R.id.group_info_delete_message_text);
        deleteMessageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Clearing the group history on the server requires password confirmation.
                    // onRejected does nothing.
                    new PasswordVerifyDialog(GroupInformationActivity.this, new PasswordVerifyDialog.PasswordVerifyCallback() {
                        @Override
                        public void onVerified() {
                            try {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The server request runs on its own thread and is not
                                            // awaited. The local cleanup below proceeds whatever
                                            // its outcome.
                                            HttpHelper.getAppApi("Chat/DoGroupUserDeledate?gid="
                                                    + currentGroup.getGroupId() + "&uid=" + AccountManager.getCurrentAccount().getUserId());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();

                                // Flags the group's stored messages in MessageStore and empties
                                // the in-memory message list of the matching session. The session
                                // itself stays in the list.
                                chatDataManager.setFlag(currentGroup.getGroupId(), true);

                                int index = -1;

                                for (int i = 0; i < sessions.size(); i++) {
                                    // isSameSession is given the group id parsed as an Integer and
                                    // true, as in every session search in this class. A
                                    // non-numeric id throws NumberFormatException, which is caught
                                    // below.
                                    if (sessions.get(i).isSameSession(Integer.valueOf(currentGroup.getGroupId()), true)) {
                                        index = i;
                                        break;
                                    }
                                }

                                if (index >= 0)
                                    sessions.get(index).getMessages().clear();

                                setResult(RESULT_OK);
                                finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onRejected() {
                        }
                    }).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        deleteLocalMessageText = (TextView) findViewById(R.id.group_info_delete_local_message_text);
        // Local-only deletion: unlike the option above, there is no password dialog and no server
        // request. The same flag-and-clear steps run directly on the main thread.
        deleteLocalMessageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    // 删除本地历史记录
                    chatDataManager.setFlag(currentGroup.getGroupId(), true);

                    int index = -1;

                    for (int i = 0; i < sessions.size(); i++) {
                        if (sessions.get(i).isSameSession(Integer.valueOf(currentGroup.getGroupId()), true)) {
                            index = i;
                            break;
                        }
                    }

                    if (index >= 0)
                        sessions.get(index).getMessages().clear();

                    setResult(RESULT_OK);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        fileRecordText = (TextView) findViewById(R.id.group_info_file_record_text);
        fileRecordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupInformationActivity.this, FileRecordActivity.class);
                // The file record screen is opened in group mode, with the group id passed under
                // the "friendid" key.
                intent.putExtra("isGroupChat", true);
                intent.putExtra("friendid", currentGroup.getGroupId());
                startActivity(intent);
            }
        });

        deleteGroupText = (TextView) findViewById(R.id.group_info_delete_textview);

        // 非创建者显示为退出按钮
        if (!TextUtils.equals(currentGroup.getIntro(), AccountManager.getCurrentAccount().getUserId()))
            deleteGroupText.setText("退出本组");

        deleteGroupText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The click re-checks ownership on the worker thread and picks between
                            // two endpoints: owners delete the whole group, members leave it.
                            if (currentGroup.getIntro().equals(
                                    AccountManager.getCurrentAccount().getUserId())) { // 工作组创建者,调用删除工作组接口
                                String url = HttpHelper.getAppApi("Chat/DeleGroupInfo?gid="
                                        + currentGroup.getGroupId());

                                if (!TextUtils.isEmpty(url)) {
                                    JSONObject json = new JSONObject(url);
                                    boolean isSuccessful = json.getBoolean("flag");
                                    // The delete endpoint's toast text is read from "options", not
                                    // "msg" as in the other calls. A missing key throws and is
                                    // caught, so no toast or cleanup happens.
                                    String msg = json.getString("options");

                                    showToastOnActivity(msg);

                                    if (isSuccessful) {
                                        // 通知其它端
                                        PushService.sendMessage("0211",
                                                AccountManager.getCurrentAccount().getUserId(), currentGroup.getGroupId(),
                                                "", "", currentGroup.getMemberIds());

                                        // Local cleanup runs on the main thread only after the
                                        // server confirms. It removes the session, drops the group
                                        // from GroupManager and closes with result code 5.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeLocalGroupSession();

                                                GroupManager.removeGroup(currentGroup.getGroupId());

                                                // Result code 5 is distinct from RESULT_OK (-1), so
                                                // the caller can tell the group no longer exists
                                                // rather than merely changed.
                                                setResult(5);
                                                finish();
                                            }
                                        });
                                    }
                                }
                            } else { // 工作组成员,调用退出工作组接口
                                String url = HttpHelper.getAppApi("Chat/OutGroupByUserid?gid="
                                        + currentGroup.getGroupId() + "&uid="
                                        + AccountManager.getCurrentAccount().getUserId());

                                if (!TextUtils.isEmpty(url)) {
                                    JSONObject json = new JSONObject(url);
                                    boolean isSuccessful = json.getBoolean("flag");

                                    if (isSuccessful) {
                                        // Leaving sends two pushes to the member ids: the same
                                        // "0210" code used for a rename, and a "5002" packet whose
                                        // text is the user's nickname followed by the left-group
                                        // notice.
                                        PushService.sendMessage("0210",
                                                AccountManager.getCurrentAccount().getUserId(),
                                                currentGroup.getGroupId(), "", "", currentGroup.getMemberIds());

                                        String message = AccountManager.getCurrentAccount().getNickname() + "退出了工作组";
                                        PushService.sendMessage("5002",
                                                AccountManager.getCurrentAccount().getUserId(), currentGroup.getGroupId(),
                                                message, "", currentGroup.getMemberIds());

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeLocalGroupSession();

                                                GroupManager.removeGroup(currentGroup.getGroupId());

                                                setResult(5);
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
                }).start();
            }
        });

        intercomText = (TextView) findViewById(R.id.detail_info_intercom_text);
        intercomText.setOnClickListener(intercomClickListener);
    }

    /**
     * 删除本地聊天数据
     */
    private void removeLocalGroupSession() {
        // Same server call as the password-protected history deletion, started without waiting for
        // it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpHelper.getAppApi("Chat/DoGroupUserDeledate?gid="
                            + currentGroup.getGroupId() + "&uid=" + AccountManager.getCurrentAccount().getUserId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        chatDataManager.setFlag(currentGroup.getGroupId(), true);

        int index = -1;

        for (int i = 0; i < sessions.size(); i++) {
            if (sessions.get(i).isSameSession(Integer.valueOf(currentGroup.getGroupId()), true)) {
                index = i;
                break;
            }
        }

        // Unlike the history-deletion handlers, which only clear messages, this removes the whole
        // session from the shared list, so the group disappears from the chat list.
        if (index >= 0)
            sessions.remove(index);
    }

    /**
     * 刷新成员View
     */
    private void refreshMemberGrid() {
        try {
            // The adapter is created once around the members list. Later calls only notify it,
            // which is enough as long as the same list object was mutated rather than replaced.
            if (memberAdapter == null) {
                memberAdapter = new GroupInformationAdapter(GroupInformationActivity.this,
                        members, isOwner);

                memberGrid.setAdapter(memberAdapter);
            } else {
                memberAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理工作组消息
     */
    private void handleGroupMessage(JSONObject chatMessage) {
        // Turns one server chat record into a CustomServiceMessage and files it under the group's
        // session. This runs on the history-fetch worker thread, once per record.
        try {
            String from = chatMessage.getString("UserID");
            String type = chatMessage.getString("Type");
            String content = chatMessage.getString("StrText");
            // "Length" holds extra data whose meaning depends on the type: a number for 0101 and
            // 0108, the voice length for 0104, a comma list for 0106, a mark for 0107 and the file
            // size for 0150.
            String messageLengthStr = chatMessage.getString("Length");
            String serverDate = chatMessage.getString("ServerDate");
            String sender = chatMessage.getString("UserID");
            String receiver = chatMessage.getString("FriendID");
            String extraJson = chatMessage.has("yuantu") ? chatMessage.getString("yuantu") : "";
            long timestamp = chatMessage.getLong("TimeStmp");
            boolean isOwn = AccountManager.getCurrentAccount().getUserId().equals(sender);

            int index = -1;
            // The receiver is the group id. An existing session with it is moved to the front of
            // the shared list and a missing one is created.
            for (int i = 0; i < sessions.size(); i++) {
                if (sessions.get(i).isSameSession(Integer.valueOf(receiver), true)) {
                    index = i;
                    break;
                }
            }

            ChatSession chatSession = null;
            if (index >= 0) {
                chatSession = sessions.get(index);
                sessions.remove(index);
            } else {
                chatSession = new ChatSession(true);
            }

            // A freshly created or removed session is placed first, so the group sorts to the top
            // of the chat list.
            if (sessions.size() > 0)
                sessions.add(0, chatSession);
            else
                sessions.add(chatSession);

            GroupInfo info = GroupManager.findGroup(receiver);

            // Session display fields are copied from GroupManager's group entry when it is known.
            // Otherwise the title and images stay as they were, or unset for a new session.
            if (info != null) {
                chatSession.setDraft(info.getPhotoUrl());
                chatSession.setPreviewText(info.getAvatarUrl());
                chatSession.setTitle(info.getName());
            }

            chatSession.setId(Integer.valueOf(receiver));
            // Each handled record adds one unread. The count is taken back below if saving fails.
            chatSession.increaseUnread();

            List<CustomServiceMessage> chats = chatSession.getMessages();
            // An empty existing list is replaced by a new ArrayList as well as a null one, so
            // later appends never touch a list another holder may share while it is empty.
            if (chats == null || chats.size() == 0)
                chats = new ArrayList<CustomServiceMessage>();

            CustomServiceMessage serviceMessage = new CustomServiceMessage();

            // Maps server type codes to local message types. An unrecognized code leaves the type
            // and content unset, but the message is still stamped and saved below.
            if (type.equals("5000")) {
                serviceMessage.setType(9);
                serviceMessage.setContent(content);
            } else if (type.equals("5001")) {
                serviceMessage.setType(10);
                serviceMessage.setContent(content);
            } else if (type.equals("5002")) {
                serviceMessage.setType(11);
                serviceMessage.setContent(content);
            } else if (type.equals("0105")) {
                serviceMessage.setType(6);
                serviceMessage.setContent(content);
            } else if (type.equals("0100")) {
                serviceMessage.setType(1);
                serviceMessage.setContent(content);
            } else if (type.equals("0315")) {
                serviceMessage.setType(100);
                serviceMessage.setContent(content);
            } else if (type.equals("0316")) {
                serviceMessage.setType(101);
                serviceMessage.setContent(content);
            } else if (type.equals("0355")) {
                serviceMessage.setType(102);
                serviceMessage.setContent(content);
            } else if (type.equals("0356")) {
                serviceMessage.setType(103);
                serviceMessage.setContent(content);
            } else if (type.equals("0103")) {
                serviceMessage.setType(2);
                serviceMessage.setFilePath(content);
                serviceMessage.setExtraJson(extraJson);
            } else if (type.equals("0101")) {
                serviceMessage.setType(3);
                serviceMessage.setToUserId(content);
                serviceMessage.setSortOrder(Integer.valueOf(messageLengthStr));
            } else if (type.equals("0108")) {
                serviceMessage.setType(31);
                serviceMessage.setToUserId(content);
                serviceMessage.setSortOrder(Integer.valueOf(messageLengthStr));
            } else if (type.equals("0104")) {
                serviceMessage.setType(4);
                serviceMessage.setSubtitle(content);
                serviceMessage.parseFilePath(content);
                serviceMessage.setVoiceLength(messageLengthStr);
            } else if (type.equals("0102")) {
                serviceMessage.setType(5);
                serviceMessage.setQuoteSender(content);
            } else if (type.equals("0106")) {
                serviceMessage.setType(7);
                serviceMessage.setImageUrl(content);

                // The location payload is split on commas as latitude, longitude, address and an
                // optional detail. For example "31.2,121.5,Road" gives 31.2, 121.5 and "Road" with
                // no detail. Fewer than three parts throws and the record is dropped.
                String[] parts = messageLengthStr.split(",");
                serviceMessage.setLatitude(Double.valueOf(parts[0]));
                serviceMessage.setLongitude(Double.valueOf(parts[1]));
                serviceMessage.setAddress(parts[2]);

                if (parts.length > 3)
                    serviceMessage.setDetailAddress(parts[3]);
            } else if (type.equals("0107")) {
                serviceMessage.setType(8);
                serviceMessage.setContent(content);
                serviceMessage.setMark(messageLengthStr);
            } else if (type.equals("0150")) {
                serviceMessage.setType(12);
                serviceMessage.setContent(content);
                serviceMessage.setFileSize(messageLengthStr);
            }

            serviceMessage.setStatus(3);
            serviceMessage.setFromUserId(from);
            serviceMessage.setServerDate(serverDate);
            serviceMessage.setTimestamp(timestamp);
            // The valid flag marks messages sent by the signed-in user, compared by the "UserID"
            // sender field.
            serviceMessage.setValid(isOwn);
            UserInfo member = info != null ? info.findMember(from) : null;

            if (member != null) {
                // Sender fields are filled from the group's member entry when the sender is still
                // a member. setSenderName takes the local head image value and setSenderNickname
                // takes the head image value.
                serviceMessage.setSenderName(member.getLocalHeadImg());
                serviceMessage.setSenderNickname(member.getHeadImg());
            }

            serviceMessage.setToken(chatMessage.getString("Token"));
            serviceMessage.setRemark(chatMessage.optString("Remark"));
            serviceMessage.applyScate(chatMessage);

            // When hasData is set, the message is not appended in memory, but it still becomes the
            // last message and is persisted.
            if (!hasData)
                chats.add(serviceMessage);

            chatSession.setMessages(chats);
            chatSession.setLastMessage(serviceMessage);

            // Save to database.
            if (!chatDataManager.saveMessage(chatSession)) {
                chats.remove(serviceMessage);

                chatSession.decreaseUnread();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Create a new CustomServiceMessage instance.
     */
    @SuppressLint("SimpleDateFormat")
    private CustomServiceMessage createGroupMessage() {
        // Builds an outgoing message stamped as sent now by the current user, with the server date
        // in local time as "yyyy-MM-dd HH:mm:ss" plus the epoch-millisecond timestamp.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        CustomServiceMessage message = new CustomServiceMessage();
        message.setValid(true);
        message.setServerDate(format.format(new Date()));
        message.setTimestamp(System.currentTimeMillis());
        message.setFromUserId(AccountManager.getCurrentAccount().getUserId());

        return message;
    }

    /**
     * Save message into group chat session.
     */
    private void saveGroupMessage(CustomServiceMessage message, GroupInfo info, boolean markAsRead) {
        try {
            // Works directly on ChatSessionManager's list and uses the same move-to-front pattern
            // as handleGroupMessage, but never reads hasData.
            List<ChatSession> allSessions = ChatSessionManager.getSessions();

            int index = -1;
            for (int i = 0; i < allSessions.size(); i++) {
                if (allSessions.get(i).isSameSession(Integer.valueOf(info.getGroupId()), true)) {
                    index = i;
                    break;
                }
            }

            ChatSession chatSession = null;
            if (index >= 0) {
                chatSession = allSessions.get(index);
                allSessions.remove(index);
            } else {
                chatSession = new ChatSession(true);
            }

            if (allSessions.size() > 0)
                allSessions.add(0, chatSession);
            else
                allSessions.add(chatSession);

            if (info != null) {
                chatSession.setDraft(info.getPhotoUrl());
                chatSession.setPreviewText(info.getAvatarUrl());
            }

            // info is dereferenced here and in the search loop above regardless of the null check
            // just before, so a null group throws and is caught.
            chatSession.setTitle(info.getName());
            chatSession.setId(Integer.valueOf(info.getGroupId()));
            chatSession.increaseUnread();

            List<CustomServiceMessage> chats = chatSession.getMessages();
            if (chats == null)
                chats = new ArrayList<CustomServiceMessage>();

            // Whatever the caller set, the sender becomes the current user and the message is
            // marked invalid and not visible.
            message.setFromUserId(AccountManager.getCurrentAccount().getUserId());
            message.setValid(false);
            // Gives the message a fresh 32-character hex token: a random UUID with its four dashes
            // removed.
            message.setToken(UUID.randomUUID().toString().replaceAll("-", ""));
            message.setVisible(false);

            chats.add(message);

            chatSession.setMessages(chats);
            chatSession.setLastMessage(message);

            // Persists only when markAsRead is true. A failed save removes the message and takes
            // back the unread increment.
            if (markAsRead && !chatDataManager.saveMessage(chatSession)) {
                chats.remove(message);

                chatSession.decreaseUnread();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求获取工作组消息.
     */
    private View.OnClickListener getMessageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            try {
                // Pulling group history requires password confirmation. Network work starts only
                // from onVerified.
                new PasswordVerifyDialog(GroupInformationActivity.this, new PasswordVerifyDialog.PasswordVerifyCallback() {
                    @Override
                    public void onVerified() {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    UserInfo account = AccountManager.getCurrentAccount();
                                    // The stored token for this group is sent so the server can
                                    // return messages after it.
                                    String token = chatDataManager.findValue(currentGroup.getGroupId(), true);
                                    String url = HttpHelper.getAppApi("Chat/GetGroupChatMessage?userid="
                                            + account.getUserId() + "&groupid=" + currentGroup.getGroupId() + "&token=" + token);

                                    if (!TextUtils.isEmpty(url)) {
                                        JSONObject json = new JSONObject(url);
                                        // "options" must be an array of message records. A missing
                                        // key throws, and the screen then stays open with no
                                        // toast.
                                        final JSONArray messages = json.getJSONArray("options");
                                        String msg = json.getString("msg");

                                        if (!TextUtils.isEmpty(msg))
                                            showToastOnActivity(msg);

                                        // Records are processed in server order, each one moving
                                        // the session to the front and saving it.
                                        for (int i = 0; i < messages.length(); i++) {
                                            JSONObject chatMessage = messages.getJSONObject(i);
                                            handleGroupMessage(chatMessage);
                                        }

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // RESULT_OK is reported only when at least one
                                                // record arrived. The screen closes either way,
                                                // including when the server returned none.
                                                if (messages.length() != 0)
                                                    setResult(RESULT_OK);

                                                finish();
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
                    public void onRejected() {
                    }
                }).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /***
     * 对讲点击事件
     */
    private View.OnClickListener intercomClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                // Sets the static intercom flag on CustomServiceListDetail and closes this screen,
                // leaving the flag for that class to act on.
                CustomServiceListDetail.isIntercomMode = true;

                GroupInformationActivity.this.finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Push notification listener.
     */
    private NewsListener pushListener = new NewsListener() {
        @Override
        public void onNewsReceived(String message) {
            try {
                // Incoming text carries packets separated by "ぼ∨". The leading separator is
                // removed first so that split does not produce an empty first packet.
                String content = message.replaceFirst("ぼ∨", "");
                String messages[] = content.split("ぼ∨");

                for (int i = 0; i < messages.length; i++) {
                    String singleMessage = messages[i];

                    if (singleMessage.startsWith("1211")) {
                        // The group id is read with trimmedSubstring(singleMessage, 24, 20). The
                        // local groupId shadows the field, so the field is reached through
                        // GroupInformationActivity.this.
                        String groupId = PushPacketBuilder.trimmedSubstring(singleMessage, 24, 20);
                        if (TextUtils.equals(GroupInformationActivity.this.groupId, groupId)) {
                            // 与当前工作组相关,关闭页面
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                        }
                    } else if (singleMessage.startsWith("1212")) {
                        // 忽略自己发出的推送
                        String sender = PushPacketBuilder.trimmedSubstring(singleMessage, 4, 20);
                        if (TextUtils.equals(sender, AccountManager.getCurrentAccount().getUserId()))
                            continue;

                        String groupId = PushPacketBuilder.trimmedSubstring(singleMessage, 24, 20);
                        if (TextUtils.equals(GroupInformationActivity.this.groupId, groupId)) {
                            // 与当前工作组相关,关闭页面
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
     * Drops taps while a profile request is already in flight, so quick repeated taps open at most
     * one profile screen.
     */
    private void openUserProfile(final String userId) {
        if (!isLoadingUser)
            getUserInfoFromServer(userId);
    }

    /**
     * Set by getUserInfoFromServer and cleared on its worker thread whether the request succeeds
     * or fails.
     */
    private boolean isLoadingUser = false;

    private void getUserInfoFromServer(final String userId) {
        isLoadingUser = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = HttpHelper.getAppApi("Admin/GetInfo?userid=" + userId);

                    if (!TextUtils.isEmpty(url)) {
                        // A null "options" means no profile was returned, and nothing opens. Any
                        // missing required key makes a getX call throw, and the catch still clears
                        // isLoadingUser.
                        JSONObject json = new JSONObject(url);

                        if (!json.isNull("options")) {
                            JSONObject userJson = json.getJSONObject("options");

                            final UserInfo user = new UserInfo();
                            user.setGender(userJson.getInt("Gender"));
                            user.setHeadImg(userJson.getString("HeadImg"));
                            user.setUserId(userJson.getString("ID"));
                            user.setAccount(userJson.getString("Account"));
                            user.setNickname(userJson.getString("NickName"));
                            user.setRemark(userJson.getString("Remark"));
                            // "Display" is read with optInt, so a missing value becomes 0 instead
                            // of aborting the whole profile.
                            user.setDisplay(userJson.optInt("Display"));
                            user.setSignature(userJson.getString("Signature"));

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The profile screen receives the user through its static
                                    // friend field, which must be assigned before startActivity.
                                    FriendPersinalInformation.friend = user;

                                    Intent intent = new Intent(GroupInformationActivity.this,
                                            FriendPersinalInformation.class);
                                    intent.putExtra("isFromListDetail", true);

                                    startActivity(intent);
                                }
                            });
                        }
                    }

                    // Cleared on success and in the catch, so a failed request does not block
                    // later taps.
                    isLoadingUser = false;
                } catch (Exception e) {
                    isLoadingUser = false;
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
