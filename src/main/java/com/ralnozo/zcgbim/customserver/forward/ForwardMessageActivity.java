/*
 * Lets the user pick friends and groups and forwards messages to them. The messages are either the
 * one in-app message held in the static sharedMessage or the text, link or files shared in from
 * other apps through send, send-multiple and view intents. onCreate checks the login, turns the
 * incoming intent into queued link or file messages, builds the contact list and wires the views.
 * Selecting a contact keeps selectedItems, the avatar strip and the confirm button in step.
 * Confirm copies the selection and, on a worker thread, uploads each file once per path, then
 * builds a per-target copy placed in that target's chat session and pushes it through PushService.
 * It then returns to the UI thread to finish or show a result dialog.
 */
package com.ralnozo.zcgbim.customserver.forward;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnozo.zcgbim.MainActivity;
import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.Login;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.CircleProgressDialog;
import com.ralnozo.zcgbim.support.AppUtils;
import com.ralnozo.zcgbim.support.HttpHelper2;
import com.ralnozo.zcgbim.customserver.ChatSession;
import com.ralnozo.zcgbim.customserver.ChatSessionManager;
import com.ralnozo.zcgbim.customserver.CustomServiceListDetail;
import com.ralnozo.zcgbim.customserver.CustomServiceMessage;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.database.MessageStore;
import com.ralnozo.zcgbim.friend.FriendCache;
import com.ralnozo.zcgbim.group.GroupAvatarLoader;
import com.ralnozo.zcgbim.group.GroupManager;
import com.ralnozo.zcgbim.group.holder.GroupInfo;
import com.ralnozo.zcgbim.push.PushInfo;
import com.ralnozo.zcgbim.push.PushService;
import com.ralnozo.zcgbim.push.Service2;
import com.ralnozo.zcgbim.utils.FileSizeUtil;
import com.ralnozo.zcgbim.utils.ImageUtils;
import com.ralnozo.zcgbim.utils.NameUtils;
import com.ralnozo.zcgbim.work.worknew.WorkNewInfo;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONObject;

// 聊天记录转发.
@SuppressLint("NewApi")
public class ForwardMessageActivity extends BaseActivity {

    // 需要转发的消息.
    public static CustomServiceMessage sharedMessage;
    // 用来标识是否发生过转发.
    public static boolean forwarded = false;
    // 用来记录可选联系人
    private List<ForwardTargetItem> allItems = new ArrayList<>();
    // 用来保存联系人的内容
    private List<ForwardTargetItem> baseItems = new ArrayList<>();
    // 显示出来的联系人.
    private List<ForwardTargetItem> shownItems = new ArrayList<>();
    // 已经选择的联系人.
    private List<ForwardTargetItem> selectedItems = new ArrayList<>();
    // 本地消息数据库.
    private MessageStore messageDb;
    // 需要转发的消息列表.
    private List<CustomServiceMessage> forwardMessages = new ArrayList<>();
    // 用来记录是否由分享（自其他应用转发）进入.
    private boolean fromShare = false;
    /**
     * Set together with fromShare only when shared text yielded a link message; a shared file sets
     * fromShare alone.
     */
    private boolean hasSharedText = false;
    // 返回按钮.
    private ImageView backButton;
    // 确定按钮.
    private TextView confirmButton;
    // 头像显示.
    private LinearLayout headPhotoLayout;
    // 搜索栏
    private EditText searchEditText;
    // 用来显示联系人
    private ListView contactList;
    // 适配器
    private ForwardListAdapter adapter;
    // 用来标识当前正在有转发，不允许重复转发.
    private boolean confirming = false;
    // 来源ID.
    private String toUserId;
    // 是否群聊.
    private boolean groupChat;
    // 来源群.
    private GroupInfo group;
    // 用来显示选中记录.
    private HashMap<String, ImageView> avatarViews = new HashMap<>();
    // 用来标识是否结束.
    private boolean finishing = false;
    // 进度显示窗口
    private CircleProgressDialog progressDialog;

    // 覆写finish().
    @Override
    public void finish() {
        // The worker thread checks this flag before each send in the share path, so closing the
        // screen stops it from sending the remaining queued messages.
        finishing = true;
        super.finish();
    }

    // 当创建的时候.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 初始化.
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, which looks up every view by id.
        setContentView(R.layout.forward_message_activity);
        // 主界面不存在时，检查登录状态.
        if (!isExistActivity(MainActivity.class)) {
            // Without the main screen the account may not be loaded yet, so it is read here before
            // the login check.
            AccountManager.loadAccount(this);
            if (!AccountManager.isLoggedIn()) {
                // Not logged in: this screen closes and the app's launch intent is started
                // instead, and the return skips all intent parsing and list building.
                finish();
                Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                startActivity(intent);
                return;
            }
            // 加载数据并启动服务.
            getLoginCompanyData(this);
            FriendCache.loadFriends(this);
            GroupManager.restoreGroups(this);
            this.startService(new Intent(ForwardMessageActivity.this, PushService.class));
            this.startService(new Intent(ForwardMessageActivity.this, Service2.class));
        }
        // Created before any selection so addSelectedAvatar and AvatarUpdater always have a
        // loader.
        photoLoader = new ImageLoader(this);
        // 取得来源ID.
        toUserId = getIntent().getStringExtra("toUserID");
        // toUserId and groupChat together identify the chat this screen was opened from;
        // loadContacts uses them to mark that target as blocked.
        groupChat = getIntent().getBooleanExtra("isGroupChat", false);
        // 如果是群聊的话，查找群聊对象.
        if (groupChat)
            group = GroupManager.findGroup(toUserId + "");
        // 初始化
        handleIntent();
        // handleIntent runs first and may already call finish(); initViews, loadContacts and the
        // rest still run, since finish() does not stop onCreate.
        initViews();
        // Must follow initViews, because refreshList needs contactList to be assigned.
        loadContacts();
        // Only sendToTarget uses the store, and it does so after confirm, so creating it after the
        // list is built is enough.
        messageDb = new MessageStore(this);
        // The static flag is reset on every entry, so it reflects only forwards done from this
        // instance.
        forwarded = false;
    }

    // 处理传入的数据由分享而来.
    private void handleIntent() {
        // Any exception here, including a null text reaching the URL matcher, is only logged, and
        // whatever was queued before the exception stays in forwardMessages.
        try {
            // 得到发送的intent
            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            // Actions other than send, send-multiple and view queue nothing and leave fromShare
            // false, so confirm falls back to the static sharedMessage.
            String action = intent.getAction();
            // 设置是否是从分享而来.
            if (Intent.ACTION_SEND.equals(action)) {
                // Logged-out sharers go to the login screen and this screen closes without queuing
                // anything.
                if (!AccountManager.isLoggedIn()) {
                    Intent i = new Intent(this, Login.class);
                    startActivity(i);
                    finish();
                } else if (bundle.containsKey(Intent.EXTRA_TEXT)) {
                    // 如果是文字发送.
                    String subject = bundle.getString(Intent.EXTRA_SUBJECT);
                    // Some senders put the text in as a SpannableString, so getString can return
                    // null or empty; the fallback below then reads the raw extra.
                    String text = bundle.getString(Intent.EXTRA_TEXT);
                    boolean sms = false;
                    try {
                        if (TextUtils.isEmpty(text)) {
                            // A failed cast is caught below and leaves text as it was; sms marks
                            // that the text came from the span path.
                            SpannableString ss = (SpannableString) bundle.get(Intent.EXTRA_TEXT);
                            text = ss.toString();
                            sms = true;
                        }
                    }
                    catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    // 如果分享是链接
                    String url = "";
                    // Scans every web-URL match in order; url always holds the latest match, and
                    // subject, when empty, becomes the text before that match.
                    Matcher m = Patterns.WEB_URL.matcher(text);
                    while (m.find()) {
                        int start = m.start();
                        int end = m.end();
                        url = text.substring(start, end);
                        // Example: for text "News: " followed by a URL starting at offset 6,
                        // subject becomes text.substring(0, 6), which is "News: ".
                        if (TextUtils.isEmpty(subject))
                            subject = text.substring(0, start);
                        // For span text the first match is skipped once and the loop moves to the
                        // next one; if there is no second match, url keeps the first.
                        if (sms) {
                            sms = false;
                            continue;
                        }
                        // A non-empty match ends the scan, so plain text keeps its first URL.
                        if (!TextUtils.isEmpty(url))
                            break;
                    }
                    // 如果是非链接.
                    if (TextUtils.isEmpty(url)) {
                        // 如果不是分享文件.
                        if (!bundle.containsKey(Intent.EXTRA_STREAM)) {
                            // Text with no URL and no attached stream cannot be forwarded, so the
                            // user is told and the screen closes.
                            showToastOnActivity("分享没有链接");
                            finish();
                            return;
                        }
                        // 抽取消息.
                        Uri imageUri = bundle.getParcelable(Intent.EXTRA_STREAM);
                        // Text with no URL but with a stream is treated as a file share.
                        addFileMessage(imageUri);
                        fromShare = true;
                        return;
                    }
                    // 添加消息项.
                    addLinkMessage(subject, url);
                    // The link path queues exactly one type-8 message.
                    fromShare = true;
                    hasSharedText = true;
                }
                // 文件转发并且必然是单个转发.
                else if (bundle.containsKey(Intent.EXTRA_STREAM)) {
                    // 得到所要发送的内容
                    Uri imageUri = bundle.getParcelable(Intent.EXTRA_STREAM);
                    // A single stream share queues at most one file, and only if addFileMessage
                    // accepts it.
                    addFileMessage(imageUri);
                    fromShare = true;
                }
            }
            // 批量文件发送.
            else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                if (!AccountManager.isLoggedIn()) {
                    Intent newIntent = new Intent(this, Login.class);
                    startActivity(newIntent);
                    finish();
                } else if (bundle.containsKey(Intent.EXTRA_STREAM)) {
                    // 得到所要发送的内容
                    List<Uri> imagesUri = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    // Each URI is handled separately, and addFileMessage catches its own errors,
                    // so one bad URI does not stop the rest.
                    for (int i = 0; i < imagesUri.size(); i++)
                        addFileMessage(imagesUri.get(i));
                    fromShare = true;
                }
            }
            // 其他文件分享.
            else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                if (!AccountManager.isLoggedIn()) {
                    Intent newIntent = new Intent(this, Login.class);
                    startActivity(newIntent);
                    finish();
                }
                else {
                    // A view intent carries its file in the data URI rather than in the extras.
                    Uri imageUri = intent.getData();
                    addFileMessage(imageUri);
                    fromShare = true;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 保存分享的链接.
    private void addLinkMessage(String subject, String url) {
        // Errors, such as there being no current account, are logged and the link is then not
        // queued.
        try {
            // 时间格式.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // 创建一条新的消息.
            CustomServiceMessage txtMsg = new CustomServiceMessage();
            // 设置该消息为有效状态.
            txtMsg.setValid(true);
            txtMsg.setFromUserId(AccountManager.getCurrentAccount().getUserId());
            // 设置时间.
            txtMsg.setServerDate(format.format(new Date()));
            txtMsg.setTimestamp(System.currentTimeMillis());
            // Type 8 routes to command "0107" in sendToTarget, which sends content as msg and mark
            // as its third field, so url and subject travel in those two fields.
            txtMsg.setType(8);
            txtMsg.setContent(url);
            txtMsg.setMark(subject);
            txtMsg.setFromUserId(AccountManager.getCurrentAccount().getUserId());
            forwardMessages.add(txtMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 保存需要分享的文件.
    private void addFileMessage(Uri uri) {
        // Any failure, including a cursor without the DATA column, is logged and the file is not
        // queued.
        try {
            // 从内容提供者抽取路径.
            String filePath;
            // URIs with an authority are resolved through the content resolver to the file path
            // stored in MediaStore's DATA column; URIs without one, such as plain file URIs, use
            // their path directly.
            if (!TextUtils.isEmpty(uri.getAuthority())) {
                Cursor cursor = this.getContentResolver().query(uri,
                        new String[] {MediaStore.Images.Media.DATA}, null, null, null);
                // A null cursor means the provider could not answer, so nothing is queued and no
                // message is shown.
                if (null == cursor) {
                    return;
                }
                try {
                    // Reads the first row only; an empty result throws and is caught by the outer
                    // handler.
                    cursor.moveToFirst();
                    filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                } finally {
                    // The cursor is closed even when reading the column throws.
                    cursor.close();
                }
            }
            // authority为空时直接取路径.
            else {
                // For a URI without an authority the path component is taken as the file path.
                filePath = uri.getPath();
            }
            // 非空
            if (!TextUtils.isEmpty(filePath)) {
                // 应用私有目录中的文件不能分享.
                if (isInAppDataDir(new File(filePath))) {
                    // Files inside the app's own data directory are dropped silently, with no
                    // toast.
                    return;
                }
                // 取得文件大小.
                long fileSize = FileSizeUtil.getFileSize(new File(filePath));
                // 检查文件大小 文件有效
                if (fileSize > 0)
                {
                    // 检查文件大小.
                    if (FileSizeUtil.isOverLimit(fileSize)) {
                        // An oversized file is reported and skipped; files of size zero or less
                        // are skipped without any message.
                        showToastOnActivity("文件超过大小限制");
                    }
                    else {
                        // 将长度转换为字符串
                        String String = FileSizeUtil.formatSize(fileSize);
                        // 时间格式.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // 创建一条新的消息.
                        CustomServiceMessage txtMsg = new CustomServiceMessage();
                        // 设置该消息为有效状态.
                        txtMsg.setValid(true);
                        // 设置时间.
                        txtMsg.setServerDate(format.format(new Date()));
                        // Type 4 marks a file in this screen: confirm shows the progress dialog
                        // for it and uploads it, and sendToTarget sends it with command "0104".
                        txtMsg.setTimestamp(System.currentTimeMillis());
                        txtMsg.setType(4);
                        // The local path in subtitle is both the upload source and the key of the
                        // upload cache in progressDialog.
                        txtMsg.setSubtitle(filePath);
                        // 解析文件路径.
                        txtMsg.parseFilePath(filePath);
                        // The formatted size rides in the voiceLength field, which sendToTarget
                        // sends as the third field for type 4.
                        txtMsg.setVoiceLength(String);
                        txtMsg.setFromUserId(AccountManager.getCurrentAccount().getUserId());
                        forwardMessages.add(txtMsg);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 判断文件是否位于应用私有数据目录内.
    private boolean isInAppDataDir(File file) throws IOException {
        // Canonical paths resolve symlinks and ".." parts, so a path like dataDir/../pkg/x is
        // compared by where it really points.
        String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
        String path = file.getCanonicalPath();
        // Adding the separator avoids false matches: with dataDir "/data/data/pkg",
        // "/data/data/pkg2/f" does not match but "/data/data/pkg/f" does.
        return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
    }

    // 加载联系人.
    private void loadContacts() {
        // Any exception leaves the lists as filled so far, and the list is not refreshed.
        try {
            // 得到群组和朋友
            List<GroupInfo> groups = GroupManager.getGroups();
            // Checks whether the current user already appears among the visible friends.
            List<UserInfo> friends = FriendCache.getVisibleFriends();
            boolean hasMySelf = false;
            int i;
            for (i = 0; i < friends.size(); i++)
                if (TextUtils.equals(friends.get(i).getUserId(), AccountManager.getCurrentAccount().getUserId())) {
                    // Once the user is found, no self entry is added below.
                    hasMySelf = true;
                    break;
                }
            // 加入自己.
            if (AccountManager.isLoggedIn() && !hasMySelf) {
                // 通过拷贝AccountManager获得的当前信息.
                UserInfo user = AccountManager.getCurrentAccount().copy();
                // 将用户名设置为“传输助手”.
                user.setNickname("文件传输助手");
                // 将“传输助手”加入到朋友之中.
                friends.add(user);
                // 排序用户数据.
                Collections.sort(friends, UserInfo.NAME_COMPARATOR);
            }
            // 设置群列表和朋友列表.
            List<ForwardTargetItem> forwardFriends = new ArrayList<>();
            // Friends and groups are built into separate lists so the two combined lists below can
            // order them differently.
            List<ForwardTargetItem> forwardGroups = new ArrayList<>();
            // 设置好友列表.
            for (i = 0; i < friends.size(); i++) {
                // 获得用户数据
                UserInfo user = friends.get(i);
                // 创建转发目标
                ForwardTargetItem targetItem = new ForwardTargetItem();
                // 设置ID
                targetItem.setId(user.getUserId());
                // 设置为单人聊天.
                targetItem.setGroup(false);
                // 设置图片.
                targetItem.setAvatarPath(user.getLocalHeadImg());
                // 设置名字.
                targetItem.setName(user.getNickname());
                // 获得中文拼音.
                targetItem.setSearchKey(NameUtils.getPinyin(user.getNickname()));
                // 设置头像地址.
                targetItem.setAvatarUrl(user.getHeadImg());
                // 标记当前会话对象.
                if (user.getUserId().equals(toUserId) && !groupChat)
                    targetItem.setBlocked(true);
                else if (user.getUserId().equals(PushService.currentChatId + "") && !groupChat)
                    targetItem.setBlocked(true);
                // A blocked item is still listed and selectable; at confirm, selecting one is what
                // turns sent to true.
                forwardFriends.add(targetItem);
            }
            // 设置群列表.
            for (i = 0; i < groups.size(); i++) {
                // 从群列表中提取每一项.
                GroupInfo group = groups.get(i);
                // Group items carry the group id, its photo path and avatar URL, and the pinyin of
                // its name for search.
                ForwardTargetItem targetItem = new ForwardTargetItem();
                targetItem.setId(group.getGroupId());
                targetItem.setGroup(true);
                targetItem.setAvatarPath(group.getPhotoUrl());
                targetItem.setName(group.getName());
                targetItem.setSearchKey(NameUtils.getPinyin(group.getName()));
                targetItem.setAvatarUrl(group.getAvatarUrl());
                // The member ids stored as remark are passed as the last argument of both group
                // send calls in sendToTarget.
                targetItem.setRemark(group.getMemberIds());
                // 标记当前会话对象.
                if (group.getGroupId().equals(toUserId) && groupChat)
                    targetItem.setBlocked(true);
                else if (group.getGroupId().equals(PushService.currentChatId + ""))
                    targetItem.setBlocked(true);
                // A group is blocked when it is the source group, or when its id equals
                // PushService.currentChatId whatever groupChat is; the friend check for
                // currentChatId also requires a single chat.
                forwardGroups.add(targetItem);
            }
            // 设置所有基本条目，包括群和朋友列表.
            baseItems.addAll(forwardGroups);
            // The unfiltered list shows groups before friends.
            baseItems.addAll(forwardFriends);
            // 设置所有联系人列表.
            allItems.addAll(forwardFriends);
            // Search runs over allItems, so filtered results list friends before groups.
            allItems.addAll(forwardGroups);
            // 设置显示的联系人条目
            shownItems = baseItems;
            // 刷新列表.
            refreshList();
        } catch (Exception e) {
            // An exception is only logged, and the list keeps whatever it showed before.
            e.printStackTrace();
        }
    }
    /**
     * Loading overlay: shown when confirm starts and hidden by resetSending or by tapping it.
     */
    private RelativeLayout RelativeLayoutJiazai;
    // 初始化视图.
    private void initViews() {
        // 进度显示
        progressDialog = (CircleProgressDialog) findViewById(R.id.circleProgressDialog);
        // 初始化头像布局，用来显示选择的目标头像.
        headPhotoLayout = (LinearLayout) findViewById(R.id.forward_select_headphoto_linearLayout);
        // 初始化加载遮罩
        RelativeLayoutJiazai=(RelativeLayout)findViewById(R.id.RelativeLayoutJiazai);
        // Hidden at start, so the list can be used until confirm is pressed.
        RelativeLayoutJiazai.setVisibility(View.GONE);
        //点击后隐藏.
        RelativeLayoutJiazai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap hides only the overlay; the send in progress and the confirming flag are
                // unaffected.
                RelativeLayoutJiazai.setVisibility(View.GONE);
            }
        });
        // 返回按钮.
        backButton = (ImageView) findViewById(R.id.left_bnt);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing through finish() also sets finishing, which stops a running share upload
                // loop before its next send.
                finish();
            }
        });
        // 确定按钮.
        confirmButton = (TextView) findViewById(R.id.group_select_confirm_textview);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 只要不是在转发中，那么就需要点击确定按钮才可以完成转发.
                if (!confirming) {
                    // Set on the UI thread before the worker starts, so repeated taps are ignored
                    // until resetSending clears it.
                    confirming = true;
                    // The overlay goes up for every forward; the progress dialog is shown only
                    // when a shared file will be uploaded.
                    RelativeLayoutJiazai.setVisibility(View.VISIBLE);
                    // 由分享进入时.
                    if (fromShare) {
                        // Any single type-4 queued message is enough to show the progress dialog,
                        // and the loop stops at the first one.
                        for (int i = 0; i < forwardMessages.size(); i++)
                            if (forwardMessages.get(i).getType() == 4) {
                                //显示进度
                                progressDialog.show();
                                break;
                            }
                    }
                    // 转发，执行发送操作.
                    final List<ForwardTargetItem> targets = new ArrayList<>(selectedItems);
                    // Sends run off the UI thread because uploads and PushService calls can block;
                    // the targets list is a snapshot of selectedItems, so toggling during sending
                    // does not change it.
                    new Thread(new Runnable() {
                        @Override public void run() {
                            try {
                                // sent becomes true only when at least one chosen target is
                                // blocked, and it controls setResult and the forwarded flag below.
                                boolean sent = false;
                                for (int i = 0; i < targets.size(); i++) {
                                    ForwardTargetItem item = targets.get(i);
                                    if (item.isBlocked())
                                        sent = true;
                                    // 是否是外部应用传递过来的消息.
                                    if (fromShare) {
                                        // Every queued message is sent to each target in turn: two
                                        // targets and three messages give six sends.
                                        for (int k = 0; k < forwardMessages.size(); k++) {
                                            CustomServiceMessage source = forwardMessages.get(k);
                                            // This local sharedMessage is the per-target copy and
                                            // hides the static field only inside this loop.
                                            CustomServiceMessage sharedMessage = buildForwardMessage(item, source);
                                            // The copy is built before the title is set on source,
                                            // but sendToTarget takes its fields from source, so
                                            // the uploaded name still reaches the server.
                                            String fileName;
                                            // 如果是文件
                                            if (source.getType() == 4) {
                                                // 是否有缓存
                                                fileName = progressDialog.getValue(source.getSubtitle());
                                                // 是否有重复发送的文件.
                                                if (TextUtils.isEmpty(fileName)) {
                                                    // No cached name for this path means it has not been
                                                    // uploaded yet, so the file is uploaded with
                                                    // progress reported to the dialog.
                                                    progressDialog.setFileName(source.getFileBaseName());
                                                    // 上传文件.
                                                    fileName = HttpHelper2.uploadFileWithProgress(source.getSubtitle(),
                                                            progressDialog.getProgressListener());
                                                }
                                                // 发送命令
                                                if (!TextUtils.isEmpty(fileName)) {
                                                    // 保存上传路径.
                                                    progressDialog.putValue(source.getSubtitle(), fileName);
                                                    // 设置item的名字.
                                                    source.setTitle(fileName);
                                                }
                                            }
                                            // Checked before each send, so closing the screen
                                            // mid-loop stops further sends; returning here also
                                            // skips resetSending and the result handling.
                                            if (finishing)
                                                return;
                                            // The copy receives the send status and token, while
                                            // the source supplies the command fields.
                                            sendToTarget(item, sharedMessage, source);
                                        }
                                        // 完成后，隐藏弹窗.
                                        if (i == targets.size() - 1) {
                                            // The dialog is hidden only after the last target, so
                                            // it stays up across all uploads.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Hiding can throw if the screen is going away; that
                                                    // is only logged.
                                                    try {
                                                        //隐藏进度条
                                                        progressDialog.hide();
                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                    else {
                                        // An in-app forward sends the static sharedMessage, and
                                        // each target gets its own copy in its session.
                                        CustomServiceMessage shareMessage = buildForwardMessage(item, sharedMessage);
                                        sendToTarget(item, shareMessage, sharedMessage);
                                    }
                                }
                                // Only RESULT_OK and the static forwarded flag depend on sent; the
                                // screen closes either way.
                                if (sent) {
                                    setResult(RESULT_OK);
                                    if (fromShare)
                                        forwarded = true;
                                }
                                // Dialogs and finish() must run on the UI thread, so the outcome
                                // is posted there.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 由分享进入时显示转发结果窗口.
                                        if (fromShare) {
                                            // 转发结果窗口
                                            final ForwardBackDialog dialog = new ForwardBackDialog(ForwardMessageActivity.this,
                                                    new ForwardBackDialog.ForwardBackListener() {

                                                        // Back: closes the chat detail screen if present and
                                                        // this screen, then shows the main screen, using the
                                                        // launch intent when the main screen is not running.
                                                        @Override
                                                        public void onBack() {
                                                            // 返回主界面.
                                                            if (isExistActivity(CustomServiceListDetail.class)) {
                                                                finishTheActivity(CustomServiceListDetail.class);
                                                            }
                                                            finish();
                                                            // 在主界面不存在的时候，启动主界面
                                                            if (!isExistActivity(MainActivity.class)) {
                                                                // Without a running main screen the launch intent
                                                                // starts the app from its entry point.
                                                                Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                                                                startActivity(intent);
                                                            }
                                                            else {
                                                                Intent intent = new Intent(ForwardMessageActivity.this,
                                                                        MainActivity.class);
                                                                startActivity(intent);
                                                            }
                                                        }

                                                        // Leave: clears the sending state, closes this
                                                        // screen and moves the app's activities to the
                                                        // background.
                                                        @Override
                                                        public void onLeave() {
                                                            resetSending();
                                                            finish();
                                                            moveTaskToBackAllActivitys();
                                                        }
                                                    });
                                            // After a share the user chooses where to go, so
                                            // nothing closes until the dialog is answered.
                                            dialog.show();
                                        }
                                        else {
                                            // An in-app forward just clears the sending state and
                                            // closes.
                                            resetSending();
                                            finish();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                // On failure the sending state is cleared so the user can press
                                // confirm again; sends already made stay sent.
                                e.printStackTrace();
                                resetSending();
                            }
                        }
                    }).start();
                }
            }
        });
        // 初始化联系人列表.
        contactList = (ListView) findViewById(R.id.contact_list);
        // 设置选项监听事件.
        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index, long time) {
                try {
                    // The index is looked up in shownItems, which is the same list the current
                    // adapter was built from.
                    ForwardTargetItem item = shownItems.get(index);
                    toggleSelection(item);
                } catch (Exception e) {
                    // A stale index after a list swap is caught and ignored.
                    e.printStackTrace();
                }
            }
        });
        // 取得查找栏
        searchEditText = (EditText) findViewById(R.id.forward_search_edittext);
        // 设置监听编辑框事件
        searchEditText.addTextChangedListener(new TextWatcher() {
            // Only afterTextChanged filters; the other two callbacks are empty.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override public void afterTextChanged(Editable s) {
                try {
                    // Whitespace-only input counts as empty, so it restores the full list.
                    String searchText = s.toString().trim();
                    // 不是空字符串
                    if (!TextUtils.isEmpty(searchText)) {
                        // Each search builds a new list, so baseItems and allItems are never
                        // changed by filtering.
                        shownItems = new ArrayList<>();
                        for (int i = 0; i < allItems.size(); i++) {
                            // Matching is left to ForwardTargetItem.matchesSearch, which is given
                            // the name and the pinyin search key.
                            if (allItems.get(i).matchesSearch(searchText))
                                shownItems.add(allItems.get(i));
                        }
                    } else
                        shownItems = baseItems;
                    // A new adapter is built for every keystroke.
                    refreshList();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // 重置发送状态.
    private void resetSending() {
        // Posted to the UI thread so the worker thread can call it safely for view changes.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Clearing the flag lets confirm run again.
                    confirming = false;
                    //隐藏进度条
                    RelativeLayoutJiazai.setVisibility(View.GONE);
                    // 隐藏进度.
                    progressDialog.hide();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // 发送消息到指定对象.
    private void sendToTarget(ForwardTargetItem target, CustomServiceMessage message, CustomServiceMessage sharedMessage) {
        // 发送状态
        boolean allType = false;
        // Every field starts empty, so an unknown type sends an empty command and empty strings.
        String command = "";
        String msg = "";
        String desc = "";
        String voiceLength = "";
        // The source's type picks the command code and how its fields fill msg, desc and the third
        // field passed as voiceLength.
        switch (sharedMessage.getType()) {
            case 1:
                command = "0100";
                msg = sharedMessage.getContent();
                // Only type 1 reads the remark as JSON; allType is true only when its allType key
                // equals WorkNewInfo.shareTypeKey.
                try {
                    allType = new JSONObject(sharedMessage.getRemark()).optString("allType").equals(
                            WorkNewInfo.shareTypeKey);
                }
                catch (Exception e) {
                    // A remark that is not valid JSON leaves allType false, so the message goes
                    // out as ordinary text.
                    e.printStackTrace();
                }
                break;
            case 2:
                command = "0103";
                msg = sharedMessage.getSenderAvatar() + "," + sharedMessage.getLocalPath();
                desc = sharedMessage.getFilePath() + "," + sharedMessage.getSenderId();
                break;
            case 3:
            // The copy is already type 31 after buildForwardMessage, but the source may still be
            // type 3, so both values share this branch.
            case 31:
                command = "0108";
                msg = sharedMessage.getThumbnail();
                desc = sharedMessage.getToUserId();
                // The sort order is sent as text in the third field, for example 3 becomes "3".
                voiceLength = sharedMessage.getSortOrder() + "";
                break;
            case 4:
                command = "0104";
                msg = sharedMessage.getSubtitle();
                // For uploaded files the title holds the name returned by the upload.
                desc = sharedMessage.getTitle();
                voiceLength = sharedMessage.getVoiceLength();
                break;
            case 5:
                command = "0102";
                msg = sharedMessage.getQuoteText();
                desc = sharedMessage.getQuoteSender();
                break;
            case 7:
                command = "0106";
                msg = sharedMessage.getVoiceUrl();
                desc = sharedMessage.getImageUrl();
                // Location fields are joined with commas: latitude, longitude, address and detail
                // address.
                voiceLength = sharedMessage.getLatitude() + "," + sharedMessage.getLongitude() + ","
                        + sharedMessage.getAddress() + "," + sharedMessage.getDetailAddress();
                break;
            case 8:
                command = "0107";
                msg = sharedMessage.getContent();
                // For links the subject saved in mark travels in the third field.
                voiceLength = sharedMessage.getMark();
                break;
            case 12:
                command = "0150";
                msg = sharedMessage.getContent();
                voiceLength = sharedMessage.getFileSize();
                break;
            // Types 100 to 103 send their content with the same command as type 1, but skip the
            // allType check.
            case 100:
                command = "0100";
                msg = sharedMessage.getContent();
                break;
            case 101:
                command = "0100";
                msg = sharedMessage.getContent();
                break;
            case 102:
                command = "0100";
                msg = sharedMessage.getContent();
                break;
            case 103:
                command = "0100";
                msg = sharedMessage.getContent();
                break;
            default:
                break;
        }
        // 发送消息.
        String senderId = AccountManager.getCurrentAccount().getUserId();
        // The default PushInfo is used only if no branch assigns a result; each branch below
        // replaces it.
        PushInfo sentResult = new PushInfo();
        // allType messages go out as call commands carrying the raw remark; all others use the
        // regular send with desc and the third field, and the group variants also get the member
        // ids.
        if (target.isGroup()) {
            // 通过推送服务发送消息给群.
            if (allType)
                sentResult = PushService.sendGroupCallCommand(command, senderId, target.getId(), msg, sharedMessage.getRemark(), target.getRemark());
            else
                sentResult = PushService.sendMessageWithToken(command, senderId, target.getId(), msg, desc, voiceLength, target.getRemark());
        } else {
            // 通过推送服务发送给个人.
            if (allType)
                sentResult = PushService.sendCallCommand(command, senderId, target.getId(), msg, sharedMessage.getRemark());
            else
                sentResult = PushService.sendSecondaryMessage(command, senderId, target.getId(), msg, desc, voiceLength);
        }
        // 发送结果可用.
        if (sentResult.isEnabled()) {
            // 发送成功.
            message.setStatus(3);
            // Status 3 and the server token mark the copy as sent, and the server's date and time
            // replace the local ones.
            message.setToken(sentResult.getTitle());
            // 从服务器上返回的发送时间赋值到本条消息时间上.
            message.setServerDate(sentResult.getIcon());
            message.setTimestamp(sentResult.getTime());
            // For files the server's type value becomes the copy's title.
            if (message.getType() == 4)
                message.setTitle(sentResult.getType());
        }
        // 发送错误，设置消息状态为发送失败.
        else {
            // 发送失败.
            message.setStatus(2);
            // Status 2 marks the send as failed, and the copy keeps the link value returned with
            // the failure.
            message.setToken(sentResult.getLink());
            // A "DELETE" reply marks the copy as not sent and removes the stored messages keyed by
            // that link value.
            if ("DELETE".equals(sentResult.getContent())) {
                // 将该消息设置为无效消息.
                message.setSent(false);
                // 将此消息从数据库中删除.
                messageDb.removeMessages(sentResult.getLink());
            }
        }
    }

    // 切换选择状态.
    public void toggleSelection(ForwardTargetItem item) {
        try {
            // The current state is read before it is flipped at the end, so the list and avatar
            // changes follow the old value.
            if (!item.isSelected()) {
                // 选中该项
                selectedItems.add(item);
                // The avatar strip gains a head for each item selected, in selection order.
                addSelectedAvatar(item);
                // 清空搜索框
                if (!TextUtils.isEmpty(searchEditText.getText().toString().trim()))
                    searchEditText.setText("");
            }
            else {
                // 取消选择
                selectedItems.remove(item);
                // Removal uses the list's equality on ForwardTargetItem to find the entry.
                removeSelectedAvatar(item);
            }
            // Flipped after the list changes, so the adapter redraws the new state.
            item.setSelected(!item.isSelected());
            // 通知更新.
            if (adapter != null)
                adapter.notifyDataSetChanged();
            // 修改确定按钮.
            if (selectedItems.size() < 1) {
                // With no selection, confirm is disabled and greyed out.
                confirmButton.setEnabled(false);
                confirmButton.setTextColor(getResources().getColor(R.color.detail_gray));
                confirmButton.setText("确定");
            }
            else {
                confirmButton.setEnabled(true);
                confirmButton.setTextColor(getResources().getColor(R.color.white));
                // The count is shown in the label; two selections read "确定(2)".
                confirmButton.setText("确定(" + selectedItems.size() + ")");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 用来刷新联系人列表.
    private void refreshList() {
        try {
            // 设置联系人列表的适配器.
            adapter = new ForwardListAdapter(this, shownItems);
            // A new adapter is bound each time, so the list always shows the current shownItems
            // object.
            contactList.setAdapter(adapter);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 重写生命周期的onDestroy.
    @Override
    protected void onDestroy() {
        // Replaces the queue with an empty list; the worker loop reads this field on each pass, so
        // a send still running after destroy finds nothing more to send.
        forwardMessages = new ArrayList<>();
        super.onDestroy();
    }

    // 将传入的消息根据联系人的ID进行转发.
    @SuppressLint("SimpleDateFormat")
    private CustomServiceMessage buildForwardMessage(ForwardTargetItem target, CustomServiceMessage originalMessage) {
        // 首先通过复制的方式拷贝出来消息.
        CustomServiceMessage message = originalMessage.copy();
        // Any failure, such as a non-numeric target id, leaves the copy returned with only the
        // settings made so far.
        try {
            // Sessions are matched by numeric id and by group flag, so a friend and a group with
            // the same id stay apart.
            List<ChatSession> sessions = ChatSessionManager.getSessions();
            int sessionIndex = -1;
            // 遍历所有会话的列表
            for (int i = 0; i < sessions.size(); i++) {
                // 如果会话是相同的会话（ID相同&是否是群）.
                if (sessions.get(i).isSameSession(Integer.valueOf(target.getId()), target.isGroup())) {
                    // 可以找到该会话.
                    sessionIndex = i;
                    // The first match wins.
                    break;
                }
            }
            // 声明所存储的会话.
            ChatSession session;
            // 如果已经存在该会话，那么就需要将会话从当前会话中删除.
            if (sessionIndex >= 0) {
                session = sessions.get(sessionIndex);
                // The found session is removed here and reinserted at the front below, so the
                // target moves to the top of the session list.
                sessions.remove(sessionIndex);
            }
            // 不存在则新建会话
            else {
                // A new session is created with only its group flag; the fields set below fill in
                // the rest.
                session = new ChatSession(target.isGroup());
            }
            // 将选中的会话添加为第一条会话.
            if (sessions.size() > 0)
                sessions.add(0, session);
            else
                sessions.add(session);
            // 类型3转为31.
            if (message.getType() == 3)
                message.setType(31);
            // 设置时间.
            message.setServerDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            // 设置时间戳.
            message.setTimestamp(System.currentTimeMillis());
            // 设置当前消息处于发送中的状态.
            message.setStatus(1);
            // Every copy starts as status 1 with the current time; sendToTarget later sets status
            // 3 or 2.
            message.setValid(true);
            message.setFromUserId(AccountManager.getCurrentAccount().getUserId());
            // 设置未读取数量.
            GroupInfo targetGroup = target.isGroup() ? GroupManager.findGroup(target.getId()) : null;
            // For a known group the unread count is its unlinked members minus one: five unlinked
            // members give 4. Single chats, and groups not found, get 1.
            if (targetGroup != null)
                message.setUnreadCount(targetGroup.getUnlinkedMembers().size() - 1);
            else
                message.setUnreadCount(1);
            // 设置会话信息
            session.setDraft(target.getAvatarPath());
            // The target's avatar path goes into setDraft and its avatar URL into setPreviewText,
            // and both are read back from the session by that code.
            session.setPreviewText(target.getAvatarUrl());
            // The id is parsed to an integer again here, which the session lookup above already
            // needed.
            session.setId(Integer.valueOf(target.getId()));
            // The copy is appended at the end of the session's messages, and the whole list is
            // written back through setSessions.
            session.setTitle(target.getName());
            // 原来的消息列表.
            List<CustomServiceMessage> messages = session.getMessages();
            // 添加到消息列表的结尾.
            messages.add(message);
            // 更新会话消息列表.
            session.setMessages(messages);
            // 设置会话管理器的会话.
            ChatSessionManager.setSessions(sessions);
        } catch (Exception e) {
            // Exceptions are logged, and the copy is still returned so the send goes ahead.
            e.printStackTrace();
        }
        // 完成转发
        return message;
    }

    // 添加选中的联系人到列表中.
    private void addSelectedAvatar(ForwardTargetItem item) {
        try {
            ImageView avatarHead = new ImageView(this);
            // Each head is 50dp square with a 10dp margin on the left, top and bottom, converted
            // to pixels for this screen.
            int size = AppUtils.dpToPx(this, 50.0F);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
            layoutParams.leftMargin = AppUtils.dpToPx(this, 10.0F);
            layoutParams.topMargin = AppUtils.dpToPx(this, 10.0F);
            layoutParams.bottomMargin = AppUtils.dpToPx(this, 10.0F);
            avatarHead.setLayoutParams(layoutParams);
            headPhotoLayout.addView(avatarHead);
            // The key joins the id and the group flag, for example "42true" and "42false", so a
            // friend and a group with the same id keep separate heads.
            avatarViews.put(item.getId() + item.isGroup(), avatarHead);
            // The user's own single-chat entry always shows the fixed file-transfer icon.
            if (TextUtils.equals(item.getId(), AccountManager.getCurrentAccount().getUserId()) && !item.isGroup())
                avatarHead.setImageResource(R.drawable.file_transfer_headphoto);
            else
            if (!TextUtils.isEmpty(item.getAvatarPath()) && ImageUtils.isCached(item.getAvatarUrl(), item.getAvatarPath())) {
                // The tag records which path this view expects, and photoCallback applies a bitmap
                // only when its path still matches the tag.
                avatarHead.setTag(item.getAvatarPath());
                // A cached avatar is loaded from the local path.
                photoLoader.loadImage(avatarHead, "", item.getAvatarPath(), photoCallback);
            }
            else {
                // 显示缺省的联系人头像.
                avatarHead.setImageResource(R.drawable.touxiang);
                // 加载头象.
                if (!TextUtils.isEmpty(item.getAvatarUrl()))
                    ImageUtils.loadAvatar(avatarHead, item.getAvatarUrl(), avatarCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 加载头象的图片自定义回调.
    public class AvatarUpdater extends GroupAvatarLoader {
        /**
         * Called when an avatar download finishes; every selected item with the same URL gets the
         * local path and its image.
         */
        @Override
        public void loadAvatar(String avatarUrl, ImageView avatarView, String localPath) {
            try {
                for (int i = 0; i < selectedItems.size(); i++) {
                    ForwardTargetItem item = selectedItems.get(i);
                    // The cache check uses the new local path, so an incomplete file is not shown;
                    // an item with a null URL throws here, and that ends the loop.
                    if (item.getAvatarUrl().equals(avatarUrl) && ImageUtils.isCached(item.getAvatarUrl(), localPath)) {
                        // 保存本地路径并加载图片.
                        item.setAvatarPath(localPath);
                        // The tag is updated before loading, so photoCallback accepts the bitmap
                        // for this path.
                        avatarView.setTag(localPath);
                        photoLoader.loadImage(avatarView, "", localPath, photoCallback);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One shared updater serves every avatar download started from this screen.
     */
    private AvatarUpdater avatarCallback = new AvatarUpdater();

    // 加载图片回调.
    ImageLoader.LoadCallback photoCallback = new ImageLoader.LoadCallback() {
        @Override public void onImageLoaded(ImageView imageView, Bitmap bitmap, Object... params) {
            // Null views or bitmaps are ignored.
            if (imageView != null && bitmap != null) {
                // The first extra param is taken as the path the bitmap was loaded for.
                String path = (String) params[0];
                // The bitmap is applied only when the view still expects this path, so a late load
                // does not overwrite a newer image.
                if (path != null && path.equals((String) imageView.getTag()))
                    imageView.setImageBitmap(bitmap);
            }
        }
    };

    // 图片加载
    private ImageLoader photoLoader;

    // 取消选择的联系人.
    private void removeSelectedAvatar(ForwardTargetItem item) {
        try {
            // The same id and group-flag key as in addSelectedAvatar finds the head to remove.
            ImageView avatarHead = avatarViews.get(item.getId() + item.isGroup());
            // Removing a missing or null view is caught by the handler below.
            headPhotoLayout.removeView(avatarHead);
            // The map entry is dropped so a later reselection adds a fresh head.
            avatarViews.remove(item.getId() + item.isGroup());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
