/*
 * Lets the user pick contacts, either to start a new multi-party audio or video chat or to invite
 * more people into one already running, as set by the isAddFriend and isAudioChat intent extras.
 * onCreate reads the extras and wires the views, then loadMembers fills the list and preselects
 * members. The search box filters the shown list, and taps go through toggleMember, which keeps
 * the selection lists, the avatar strip and the confirm button in step. Confirming runs on a
 * worker thread: it either sends an invite and returns the ids, or sets static ids on the chat
 * activity and launches it.
 */
package com.ralnozo.zcgbim.customserver.allchat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.ralnozo.zcgbim.customserver.allchat.adapter.MemberListAdapter;
import com.ralnozo.zcgbim.customserver.allchat.view.MultAllQuickAlphabeticBar;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.friend.FriendCache;
import com.ralnozo.zcgbim.group.GroupAvatarLoader;
import com.ralnozo.zcgbim.push.PushService;
import com.ralnozo.zcgbim.utils.ImageUtils;
import com.ralnozo.zcgbim.utils.KeyboardUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class MultAllSelectMemberActivity extends BaseActivity {
    private EditText searchEdit;
    private ListView memberList;
    private MemberListAdapter memberAdapter;
    private TextView confirmButton;
    private ImageView backButton;
    private MultAllQuickAlphabeticBar quickBar;
    /**
     * Full contact snapshot from FriendCache; when the search box is empty the shown list is this
     * same list object, not a copy.
     */
    private List<UserInfo> allContacts;
    /**
     * Everyone counted toward the chat: the current user in new-chat mode, or the existing
     * participants in invite mode, plus each contact toggled on. Its size is what the member cap
     * is checked against.
     */
    private List<UserInfo> selectedMembers = new ArrayList<>();
    /**
     * Only the contacts toggled on in this screen; in invite mode these are the ids sent and the
     * count shown on the confirm button.
     */
    private List<UserInfo> addedMembers = new ArrayList<>();
    /**
     * The list the ListView is bound to; item click positions index into it, so it must be
     * reassigned together with each showMembers call.
     */
    private List<UserInfo> displayedMembers = new ArrayList<UserInfo>();
    private LinearLayout headPhotoLayout;
    private boolean isAddFriend = false;
    /**
     * Avatar thumbnails in the header strip, keyed by numeric user id, so a deselect can find and
     * remove the matching view.
     */
    private HashMap<Integer, ImageView> avatarViews = new HashMap<Integer, ImageView>();
    private AvatarUpdater avatarListener = new AvatarUpdater();
    private ImageLoader photoLoader;
    private boolean isAudioChat = false;
    /**
     * Set on the first confirm tap to ignore further taps while the worker thread runs; only the
     * invite path clears it, since the new-chat path finishes the activity.
     */
    private boolean confirming = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.mult_all_select_list_activity);
        photoLoader = new ImageLoader(MultAllSelectMemberActivity.this);
        isAddFriend = getIntent().getBooleanExtra("isAddFriend", false);
        isAudioChat = getIntent().getBooleanExtra("isAudioChat", false);
        initViews();
        loadMembers();
    }

    /**
     * Builds the initial selection before the first showMembers. In new-chat mode only the current
     * user is preselected. In invite mode everyone already in the call (and, for video, already
     * invited) goes into selectedMembers, and each contact whose user id matches one of them is
     * flagged selected so the adapter shows it checked. addedMembers stays empty in both modes.
     */
    private void loadMembers() {
        try {
            allContacts = FriendCache.getVisibleFriendSnapshots();
            if (!isAddFriend) {
                // The current user counts toward the two-member minimum, but toggleMember ignores
                // taps on it because it compares against the current account id.
                UserInfo currentUser = AccountManager.getCurrentAccount().copy();
                currentUser.setSelected(true);
                selectedMembers.add(currentUser);
            } else {
                if (isAudioChat) {
                    selectedMembers.addAll(MultAllAudioChatActivity.participants);
                } else {
                    selectedMembers.addAll(MultAllVideoChatActivity.participants);
                    selectedMembers.addAll(MultAllVideoChatActivity.invitedMembers);
                }
                // Nested match by user id: 3 participants and 100 contacts take 300 comparisons;
                // contacts with no match stay unselected.
                for (int i = 0; i < selectedMembers.size(); i++) {
                    for (int j = 0; j < allContacts.size(); j++) {
                        if (allContacts.get(j).getUserId().equals(selectedMembers.get(i).getUserId())) {
                            allContacts.get(j).setSelected(true);
                        }
                    }
                }
            }
            // Shares the list instead of copying it, so selection flags set on items are seen
            // through both references.
            displayedMembers = allContacts;
            showMembers(displayedMembers);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initViews() {
        headPhotoLayout = (LinearLayout) findViewById(R.id.group_select_headphoto_linearLayout);
        searchEdit = (EditText) findViewById(R.id.forward_search_edittext);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    String filterStr = s.toString().trim();
                    // An empty or whitespace-only query restores the full list; otherwise
                    // matchesKeyword decides each contact, keeping snapshot order.
                    if (!TextUtils.isEmpty(filterStr)) {
                        displayedMembers = new ArrayList<>();
                        for (int i = 0; i < allContacts.size();
                             i++) {
                            if (allContacts.get(i).matchesKeyword(
                                    filterStr)) {
                                displayedMembers.add(allContacts.get(i));
                            }
                        }
                    } else {
                        displayedMembers = allContacts;
                    }
                    // Rebuilds the adapter each time so list positions line up with the new
                    // displayedMembers.
                    showMembers(displayedMembers);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        backButton = (ImageView) this.findViewById(R.id.left_bnt);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultAllSelectMemberActivity.this.finish();
            }
        });
        confirmButton = (TextView) this
                .findViewById(R.id.group_select_confirm_textview);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against double taps starting two worker threads.
                if (!confirming) {
                    confirming = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // In invite mode the flag is cleared after sending, so the user can
                            // confirm again if the activity stays open, e.g. after a failed send.
                            if (isAddFriend) {
                                sendSelection();
                                confirming = false;
                            } else {
                                startNewChat();
                            }
                        }

                        // Joins the newly added ids into a comma list and sends the invite command
                        // through PushService with that list and the current call's id. It then
                        // returns the list to the caller as the "ids" extra and finishes. Any
                        // exception is logged and a toast is posted to the UI thread, leaving the
                        // activity open.
                        private void sendSelection() {
                            try {
                                String ids = "";
                                for (int i = 0; i < addedMembers.size(); i++) {
                                    ids += "," + addedMembers.get(i).getUserId();
                                }
                                // Each id is prefixed with a comma, so the first comma is
                                // stripped: ids 12 and 34 build ",12,34" and become "12,34". With
                                // no added members the result stays empty.
                                ids = ids.replaceFirst(",", "");
                                if (isAudioChat) {
                                    PushService.sendAudioCommand("0554",
                                            AccountManager.getCurrentAccount().getUserId(), ids, "", "", ids, MultAllAudioChatActivity.peerId);
                                } else {
                                    PushService.sendVideoSignal("0514", AccountManager.getCurrentAccount().getUserId(),
                                            ids, "", "", ids, MultAllVideoChatActivity.meetingId, true);
                                }

                                Intent intent = new Intent();
                                intent.putExtra("ids", ids);
                                MultAllSelectMemberActivity.this.setResult(Activity.RESULT_OK, intent);
                                MultAllSelectMemberActivity.this.finish();
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showToastOnActivity("邀请发送失败");
                                    }
                                });
                            }
                        }

                        // Hops to the UI thread and joins every selected id, the current user
                        // included. It stores the list on the chat activity's static field
                        // together with a fresh random call id, then launches that activity with
                        // isSendVideo set and finishes this one.
                        private void startNewChat() {
                            try {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Unlike sendSelection, the leading comma is kept here, so
                                        // ids 12 and 34 give ",12,34".
                                        String ids = "";
                                        for (int i = 0; i < selectedMembers.size(); i++) {
                                            ids += "," + selectedMembers.get(i).getUserId();
                                        }

                                        if (isAudioChat) {
                                            // A random UUID with its hyphens removed gives a
                                            // 32-character hex id for the new call.
                                            MultAllAudioChatActivity.peerId = UUID.randomUUID().toString().replace("-", "");
                                            MultAllAudioChatActivity.callId = ids;
                                            Intent intent = new Intent(MultAllSelectMemberActivity.this, MultAllAudioChatActivity.class);
                                            intent.putExtra("isSendVideo", true);
                                            MultAllSelectMemberActivity.this.startActivity(intent);
                                            MultAllSelectMemberActivity.this.finish();
                                        } else {
                                            //重置视频会议室ID
                                            MultAllVideoChatActivity.meetingId = UUID.randomUUID().toString().replace("-", "");
                                            MultAllVideoChatActivity.inviteIds = ids;
                                            Intent intent = new Intent(MultAllSelectMemberActivity.this, MultAllVideoChatActivity.class);
                                            intent.putExtra("isSendVideo", true);
                                            MultAllSelectMemberActivity.this.startActivity(intent);
                                            MultAllSelectMemberActivity.this.finish();
                                        }
                                    }
                                });
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        });
        memberList = (ListView) findViewById(R.id.contact_list);
        quickBar = (MultAllQuickAlphabeticBar) findViewById(R.id.fast_scroller);

        memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                try {
                    // arg2 is the position in the filtered list, so the lookup must use
                    // displayedMembers, not allContacts.
                    UserInfo memberInfo = displayedMembers.get(arg2);
                    toggleMember(memberInfo);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Flips one contact's selection and refreshes the adapter, the avatar strip and the confirm
     * button. In invite mode, contacts already in the call or already invited are ignored, so they
     * cannot be removed; the current user is ignored in both modes.
     */
    public void toggleMember(UserInfo memberInfo) {
        try {
            if (isAddFriend) {
                //检测是否在视频会议中
                if (isAudioChat) {
                    for (int i = 0; i < MultAllAudioChatActivity.participants.size(); i++) {
                        if (memberInfo.getUserId().equals(MultAllAudioChatActivity.participants.get(i).getUserId())) {
                            return;
                        }
                    }
                } else {
                    for (int i = 0; i < MultAllVideoChatActivity.participants.size(); i++) {
                        if (memberInfo.getUserId().equals(MultAllVideoChatActivity.participants.get(i).getUserId())) {
                            return;
                        }
                    }
                    for (int i = 0; i < MultAllVideoChatActivity.invitedMembers.size(); i++) {
                        if (memberInfo.getUserId().equals(MultAllVideoChatActivity.invitedMembers.get(i).getUserId())) {
                            return;
                        }
                    }
                }
            }
            if (!TextUtils.equals(memberInfo.getUserId(), AccountManager.getCurrentAccount().getUserId())) {
                if (!memberInfo.isSelected()) {
                    // Cap check before adding: once the size reaches AppUtils.maxRetryCount, the
                    // addition is rejected with a toast. For example, with a value of 9 and nine
                    // members selected, the tenth is refused.
                    if (selectedMembers.size() > AppUtils.maxRetryCount - 1) {
                        showToastOnActivity("超过成员上限");
                        return;
                    }
                    selectedMembers.add(memberInfo);
                    addedMembers.add(memberInfo);
                    addAvatar(memberInfo);
                    // Clearing the query fires afterTextChanged, which restores the full list
                    // after a pick from search results.
                    if (!TextUtils.isEmpty(searchEdit.getText().toString().trim())) {
                        searchEdit.setText("");
                    }
                } else {
                    // Removal relies on UserInfo equality; in invite mode the existing
                    // participants never reach here because of the early returns.
                    selectedMembers.remove(memberInfo);
                    addedMembers.remove(memberInfo);
                    removeAvatar(memberInfo);
                }
                // The flag is flipped after the lists are updated, so the branch above reads the
                // old state.
                memberInfo.setSelected(!memberInfo.isSelected());
                if (null != memberAdapter) {
                    memberAdapter.notifyDataSetChanged();
                }
                // Invite mode enables confirm once at least one new contact is added and shows
                // that count. New-chat mode needs at least two members including the current user,
                // e.g. self plus one contact shows "(2)".
                if (isAddFriend) {
                    if (addedMembers.size() < 1) {
                        confirmButton.setEnabled(false);
                        confirmButton.setTextColor(getResources().getColor(R.color.detail_gray));
                        confirmButton.setText("确定");
                    } else {
                        confirmButton.setEnabled(true);
                        confirmButton.setTextColor(getResources().getColor(R.color.white));
                        confirmButton.setText("确定" + "(" + addedMembers.size() + ")");
                    }
                } else {
                    if (selectedMembers.size() < 2) {
                        confirmButton.setEnabled(false);
                        confirmButton.setTextColor(getResources().getColor(R.color.detail_gray));
                        confirmButton.setText("确定");
                    } else {
                        confirmButton.setEnabled(true);
                        confirmButton.setTextColor(getResources().getColor(R.color.white));
                        confirmButton.setText("确定" + "(" + selectedMembers.size() + ")");
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces the adapter with one over the given list and rebinds the alphabet bar to the list
     * view and its hint label, passing the bar's current height.
     */
    private void showMembers(List<UserInfo> members) {
        memberAdapter = new MemberListAdapter(this, members, quickBar);
        memberList.setAdapter(memberAdapter);
        quickBar.setHintView((TextView) findViewById(R.id.fast_position));
        quickBar.setListView(memberList);
        quickBar.setHight(quickBar.getHeight());
        quickBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        try {
            // Clears the selected flag on every contact in the snapshot, so flags set here are not
            // left on those objects after the screen closes.
            for (int i = 0; i < allContacts.size(); i++) {
                allContacts.get(i).setSelected(false);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Adds a 50dp avatar with 10dp left, top and bottom margins to the header strip and records it
     * by user id. If a local copy of the head image is cached, it is loaded through photoLoader.
     * Otherwise a default drawable shows, and when a remote URL exists a network load starts whose
     * completion returns through avatarListener.
     */
    private void addAvatar(UserInfo memberInfo) {
        try {
            ImageView avatarImage = new ImageView(this);
            int face_dr = AppUtils.dpToPx(MultAllSelectMemberActivity.this, 50);
            LinearLayout.LayoutParams laPa = new LinearLayout.LayoutParams(face_dr, face_dr);
            laPa.leftMargin = AppUtils.dpToPx(MultAllSelectMemberActivity.this, 10);
            laPa.topMargin = AppUtils.dpToPx(MultAllSelectMemberActivity.this, 10);
            laPa.bottomMargin = AppUtils.dpToPx(MultAllSelectMemberActivity.this, 10);
            avatarImage.setLayoutParams(laPa);
            headPhotoLayout.addView(avatarImage);
            // Integer.valueOf requires a numeric user id; a non-numeric one throws here and is
            // caught below.
            avatarViews.put(Integer.valueOf(memberInfo.getUserId()), avatarImage);
            boolean isCache = false;
            if (!TextUtils.isEmpty(memberInfo.getLocalHeadImg())) {
                isCache = ImageUtils.isCached(
                        memberInfo.getHeadImg(), memberInfo.getLocalHeadImg());
            }
            if (isCache) {
                // The tag records which path the view expects, so photoCallback can drop a bitmap
                // that arrives for a different path.
                avatarImage.setTag(memberInfo.getLocalHeadImg());
                photoLoader.loadImage(avatarImage, "",
                        memberInfo.getLocalHeadImg(), photoCallback);
            } else {
                avatarImage
                        .setImageResource(R.drawable.touxiang);
                if (!TextUtils.isEmpty(memberInfo.getHeadImg())) {
                    ImageUtils.loadAvatar(avatarImage,
                            memberInfo.getHeadImg(), avatarListener);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void removeAvatar(UserInfo memberInfo) {
        try {
            // Looks up the view by the same numeric key addAvatar used; the map entry is dropped
            // after the view is removed.
            ImageView avatarImage = avatarViews.get(Integer.valueOf(memberInfo.getUserId()));
            headPhotoLayout.removeView(avatarImage);
            avatarViews.remove(Integer.valueOf(memberInfo.getUserId()));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void finish() {
        try {
            // Hides the soft keyboard before closing; both the back and confirm paths go through
            // this override.
            KeyboardUtil.hideKeyboard(MultAllSelectMemberActivity.this, searchEdit);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        super.finish();
    }

    // 网络头像更换监听
    public class AvatarUpdater extends GroupAvatarLoader {

        /**
         * Runs when a network avatar finishes loading. For each selected member whose remote head
         * image equals userAddress and whose cache now holds newImage, the local path is stored on
         * the member. The view is then reloaded from that file through photoCallback.
         */
        @Override
        public void loadAvatar(String userAddress, ImageView avatarView,
                               String newImage) {
            try {
                for (int i = 0; i < selectedMembers.size(); i++) {
                    UserInfo memberInfo = selectedMembers.get(i);
                    if (memberInfo.getHeadImg()
                            .equals(userAddress)) {
                        if (ImageUtils
                                .isCached(memberInfo
                                        .getHeadImg(), newImage)) {
                            memberInfo.setLocalHeadImg(newImage);
                            avatarView.setTag(newImage);
                            photoLoader.loadImage(avatarView,
                                    "", newImage, photoCallback);
                        }
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Applies a loaded bitmap only when the first extra parameter equals the view's current tag,
     * so a late result for an earlier path does not overwrite the view.
     */
    ImageLoader.LoadCallback photoCallback = new ImageLoader.LoadCallback() {

        @Override
        public void onImageLoaded(ImageView imageView, Bitmap bitmap, Object... params) {
            if (null != imageView && null != bitmap) {
                String imagePath = (String) params[0];
                if (null != imagePath
                        && imagePath.equals((String) imageView
                        .getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    };
}
