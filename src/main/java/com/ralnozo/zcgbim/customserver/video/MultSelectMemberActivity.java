/*
 * Lets the user pick group members for a multi-person video call, either to start a new call or,
 * when the "isAddFriend" extra is set, to invite more people into the running one. Members come
 * from the group found through the "groupid" extra and are copied so their selection flags can
 * change; a search box filters the list, and tapping a row calls toggleMember, which keeps
 * selectedMembers, newlySelected, the avatar strip and the confirm button in step. Confirm runs on
 * a background thread: invite mode sends the new ids and returns them as the "ids" result, while
 * new-call mode stores a fresh call id and invitee list in MultVidoeChatActivity's statics and
 * opens that screen.
 */
package com.ralnozo.zcgbim.customserver.video;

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
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.customserver.video.member.MemberListAdapter;
import com.ralnozo.zcgbim.customserver.video.view.MultVideoQuickAlphabeticBar;
import com.ralnozo.zcgbim.group.GroupAvatarLoader;
import com.ralnozo.zcgbim.group.GroupManager;
import com.ralnozo.zcgbim.group.holder.GroupInfo;
import com.ralnozo.zcgbim.push.PushService;
import com.ralnozo.zcgbim.utils.ImageUtils;
import com.ralnozo.zcgbim.utils.KeyboardUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class MultSelectMemberActivity extends BaseActivity {
    private LinearLayout selectedAvatarLayout;
    private EditText searchEdit;
    private ImageView leftButton;
    private TextView confirmButton;
    private ListView memberList;
    private MultVideoQuickAlphabeticBar quickAlphabeticBar;
    private MemberListAdapter memberAdapter;
    private ImageLoader photoLoader;
    private String groupId;
    private GroupInfo group;
    /**
     * Everyone counted toward the call: the current user in new-call mode, or the existing
     * participants plus already invited members in invite mode, plus anyone tapped here.
     */
    private List<UserInfo> selectedMembers = new ArrayList<UserInfo>();
    /**
     * Only the members tapped on this screen; invite mode counts these and sends these.
     */
    private List<UserInfo> newlySelected = new ArrayList<UserInfo>();
    /**
     * Copies of the group's members, the full unfiltered list; displayedMembers either is this
     * list or a filtered subset of the same objects, so selection flags set through either one are
     * shared.
     */
    private List<UserInfo> allMembers;
    private List<UserInfo> displayedMembers = new ArrayList<UserInfo>();
    private boolean addFriendMode = false;
    /**
     * Avatar views in the selected strip, keyed by the user id parsed as an Integer, so
     * removeAvatarView can find the view to drop.
     */
    private HashMap<Integer, ImageView> avatarViews = new HashMap<Integer, ImageView>();
    /**
     * Blocks a second confirm tap while the background thread is running; in invite mode the
     * thread clears it when its work returns, in new-call mode it stays set as the screen closes.
     */
    private boolean confirming = false;
    private MemberAvatarLoader memberAvatarLoader = new MemberAvatarLoader();
    /**
     * Draws the bitmap only when the first extra parameter still equals the view's tag, which is
     * set to the URL or key just before loadImage.
     */
    ImageLoader.LoadCallback photoCallback = new ImageLoader.LoadCallback() {

        @Override
        public void onImageLoaded(ImageView img, Bitmap bm, Object... params) {
            if (img == null)
                return;

            if (bm == null)
                return;

            String tag = (String) params[0];
            if (tag == null)
                return;

            if (tag.equals((String) img.getTag())) {
                img.setImageBitmap(bm);
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mult_video_select_list_activity);

        photoLoader = new ImageLoader(this);
        addFriendMode = getIntent().getBooleanExtra("isAddFriend", false);
        groupId = getIntent().getStringExtra("groupid");
        group = GroupManager.findGroup(groupId);

        initViews();
        loadMembers();
    }

    private void loadMembers() {
        try {
            allMembers = new ArrayList<UserInfo>();
            // The current user is flagged selected on the group's own member object before the
            // copy is taken.
            for (int i = 0; i < group.getUnlinkedMembers().size(); i++) {

                if (TextUtils.equals(group.getUnlinkedMembers().get(i).getUserId(), AccountManager
                        .getCurrentAccount().getUserId())) {
                    group.getUnlinkedMembers().get(i).setSelected(true);
                }
                allMembers.add(group.getUnlinkedMembers().get(i).copy());
            }
            // In new-call mode the caller always starts in selectedMembers; in invite mode
            // everyone already in or invited to the call is preselected, and the matching entries
            // in allMembers are flagged by comparing user ids.
            if (!addFriendMode) {
                UserInfo member = AccountManager.getCurrentAccount().copy();
                member.setSelected(true);
                selectedMembers.add(member);
            } else {
                selectedMembers.addAll(MultVidoeChatActivity.participants);
                selectedMembers.addAll(MultVidoeChatActivity.invitedMembers);

                for (int i = 0; i < selectedMembers.size(); i++) {
                    for (int j = 0; j < allMembers.size(); j++) {
                        if (allMembers.get(j).getUserId().equals(selectedMembers.get(i).getUserId())) {
                            allMembers.get(j).setSelected(true);
                        }
                    }
                }
            }
            // displayedMembers becomes the same list as allMembers, so the in-place sort in
            // showMembers also orders allMembers.
            displayedMembers = allMembers;
            showMembers(displayedMembers);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void initViews() {
        selectedAvatarLayout = (LinearLayout) findViewById(R.id.group_select_headphoto_linearLayout);
        searchEdit = (EditText) findViewById(R.id.forward_search_edittext);
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    String keyword = s.toString().trim();
                    // A non-empty keyword builds a new list of members whose matchesKeyword
                    // accepts it; an empty one restores the full list. Either way the adapter is
                    // rebuilt.
                    if (!TextUtils.isEmpty(keyword)) {
                        displayedMembers = new ArrayList<UserInfo>();
                        for (int i = 0; i < allMembers.size(); i++) {
                            if (allMembers.get(i).matchesKeyword(keyword)) {
                                displayedMembers.add(allMembers.get(i));
                            }
                        }
                    } else {
                        displayedMembers = allMembers;
                    }

                    showMembers(displayedMembers);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        leftButton = (ImageView) findViewById(R.id.left_bnt);
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        confirmButton = (TextView) findViewById(R.id.group_select_confirm_textview);
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!confirming) {
                    confirming = true;
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            if (addFriendMode) {
                                inviteMembers();
                                confirming = false;
                            } else {
                                createCall();
                            }
                        }

                        private void inviteMembers() {
                            try {
                                // Builds a comma-joined id list: each id gets a leading comma and
                                // replaceFirst removes the first one, so ids 12 and 34 give
                                // ",12,34" and then "12,34"; an empty selection gives "".
                                String ids = "";
                                for (int i = 0; i < newlySelected.size(); i++) {
                                    ids += "," + newlySelected.get(i).getUserId();
                                }
                                ids = ids.replaceFirst(",", "");

                                // The joined ids go in both the third and the sixth argument along
                                // with the current call id, and the same string is returned to the
                                // caller in the "ids" extra.
                                PushService.sendVideoSignal("0414", AccountManager.getCurrentAccount().getUserId(),
                                        ids, groupId, "", ids, MultVidoeChatActivity.callId, true);

                                Intent data = new Intent();
                                data.putExtra("ids", ids);
                                setResult(RESULT_OK, data);
                                finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        private void createCall() {
                            try {
                                // All of the work is posted back to the UI thread, because it
                                // starts an activity and finishes this one; the worker thread only
                                // posts it.
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // Unlike inviteMembers, the leading comma is kept here:
                                        // ids 1, 2 and 3 give ",1,2,3".
                                        String ids = "";
                                        for (int i = 0; i < selectedMembers.size(); i++) {
                                            ids += "," + selectedMembers.get(i).getUserId();
                                        }
                                        // A random UUID with its dashes removed, 32 hex
                                        // characters, becomes the new call id shared through
                                        // MultVidoeChatActivity's statics.
                                        MultVidoeChatActivity.callId = UUID.randomUUID().toString().replace("-", "");
                                        MultVidoeChatActivity.inviteeIds = ids;
                                        Intent intent = new Intent(MultSelectMemberActivity.this, MultVidoeChatActivity.class);
                                        intent.putExtra("isSendVideo", true);
                                        intent.putExtra("multID", group.getGroupId());
                                        startActivity(intent);
                                        finish();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }).start();
                }
            }
        });

        memberList = (ListView) findViewById(R.id.contact_list);
        quickAlphabeticBar = (MultVideoQuickAlphabeticBar) findViewById(R.id.fast_scroller);
        memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // position indexes displayedMembers, the list the current adapter was built
                    // from, so rows still map correctly while a filter is active.
                    UserInfo member = (UserInfo) displayedMembers.get(position);
                    toggleMember(member);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Checks in order: in invite mode, members already in the call or already invited cannot be
     * toggled; the current user can never be toggled; then the member is added or removed, and the
     * button is refreshed.
     */
    public void toggleMember(UserInfo member) {
        try {
            if (addFriendMode) {
                for (int i = 0; i < MultVidoeChatActivity.participants.size(); i++) {
                    if (member.getUserId().equals(MultVidoeChatActivity.participants.get(i).getUserId())) {
                        return;
                    }
                }
                for (int i = 0; i < MultVidoeChatActivity.invitedMembers.size(); i++) {
                    if (member.getUserId().equals(MultVidoeChatActivity.invitedMembers.get(i).getUserId())) {
                        return;
                    }
                }
            }
            if (TextUtils.equals(member.getUserId(), AccountManager.getCurrentAccount().getUserId())) {
                return;
            }

            if (!member.isSelected()) {
                // With selectedMembers already holding maxRetryCount entries, counting the current
                // user or existing members, a new pick is rejected with a toast.
                if (selectedMembers.size() > (AppUtils.maxRetryCount - 1)) {
                    showToastOnActivity("超过视频成员上限");
                    return;
                }
                selectedMembers.add(member);
                newlySelected.add(member);
                addAvatarView(member);

                // Clearing a non-empty search triggers afterTextChanged, which restores and
                // redisplays the full list.
                if (!TextUtils.isEmpty(searchEdit.getText().toString().trim())) {
                    searchEdit.setText("");
                }
            } else {
                // The row object is the same instance that was added when it was selected, so that
                // instance is removed from both lists.
                selectedMembers.remove(member);
                newlySelected.remove(member);
                removeAvatarView(member);
            }

            // The flag is flipped only after the lists change, so the isSelected check above reads
            // the state from before the tap.
            member.setSelected(!member.isSelected());

            if (memberAdapter != null) {
                memberAdapter.notifyDataSetChanged();
            }

            // Invite mode needs at least one new pick; new-call mode needs at least three in
            // selectedMembers including the current user, so you plus two others enables the
            // button as "确定(3)".
            if (addFriendMode) {
                // 邀请朋友模式
                if (newlySelected.size() < 1) {
                    confirmButton.setEnabled(false);
                    confirmButton.setTextColor(getResources().getColor(R.color.detail_gray));
                    confirmButton.setText("确定");
                } else {
                    confirmButton.setEnabled(true);
                    confirmButton.setTextColor(getResources().getColor(R.color.white));
                    confirmButton.setText("确定(" + newlySelected.size() + ")");
                }
            } else {
                // 发视频模式
                if (selectedMembers.size() < 3) {
                    confirmButton.setEnabled(false);
                    confirmButton.setTextColor(getResources().getColor(R.color.detail_gray));
                    confirmButton.setText("确定");
                } else {
                    confirmButton.setEnabled(true);
                    confirmButton.setTextColor(getResources().getColor(R.color.white));
                    confirmButton.setText("确定(" + selectedMembers.size() + ")");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void showMembers(List<UserInfo> members) {
        // Sorts the passed list in place, which may be allMembers itself, before the adapter and
        // the alphabet bar are bound to it.
        Collections.sort(members, UserInfo.NAME_COMPARATOR);
        memberAdapter = new MemberListAdapter(this, members, quickAlphabeticBar);
        memberList.setAdapter(memberAdapter);
        quickAlphabeticBar.setTipView((TextView) this.findViewById(R.id.fast_position));
        quickAlphabeticBar.setListView(memberList);
        quickAlphabeticBar.setHight(quickAlphabeticBar.getHeight());
        quickAlphabeticBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        try {
            // Resets the selection flags on the copies in allMembers when the screen closes.
            for (int i = 0; i < allMembers.size(); i++) {
                allMembers.get(i).setSelected(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    private void addAvatarView(UserInfo member) {
        try {
            ImageView img = new ImageView(this);
            int width = AppUtils.dpToPx(this, 50.0F);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
            params.leftMargin = AppUtils.dpToPx(this, 10.0F);
            params.topMargin = AppUtils.dpToPx(this, 10.0F);
            params.bottomMargin = AppUtils.dpToPx(this, 10.0F);
            img.setLayoutParams(params);
            selectedAvatarLayout.addView(img);
            // The key is the user id parsed as an Integer; removeAvatarView parses it the same way
            // to find and remove this view.
            avatarViews.put(Integer.valueOf(member.getUserId()), img);
            if (!TextUtils.isEmpty(member.getLocalHeadImg())
                    && ImageUtils.isCached(member.getHeadImg(), member.getLocalHeadImg())) {
                img.setTag(member.getLocalHeadImg());
                photoLoader.loadImage(img, "", member.getLocalHeadImg(), photoCallback);
            } else {
                img.setImageResource(R.drawable.touxiang);
                // Without a cached URL the default image stays, and when the member has an avatar
                // key ImageUtils.loadAvatar resolves it and reports back through
                // memberAvatarLoader.
                if (!TextUtils.isEmpty(member.getHeadImg())) {
                    ImageUtils.loadAvatar(img, member.getHeadImg(), memberAvatarLoader);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeAvatarView(UserInfo member) {
        ImageView avatar = null;
        try {
            Integer key = Integer.valueOf(member.getUserId());
            avatar = avatarViews.get(key);
            selectedAvatarLayout.removeView(avatar);
            avatarViews.remove(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives a resolved key for an avatar: for each selected member whose key equals oldKey and
     * whose image for newKey is cached, it stores newKey on the member, tags the view with it and
     * loads it, so photoCallback accepts the bitmap.
     */
    public class MemberAvatarLoader extends GroupAvatarLoader {
        @Override
        public void loadAvatar(String oldKey, ImageView avatarImg, String newKey) {
            try {
                UserInfo member;
                for (int i = 0; i < selectedMembers.size(); i++) {
                    member = selectedMembers.get(i);
                    if (TextUtils.equals(member.getHeadImg(), oldKey)
                            && ImageUtils.isCached(member.getHeadImg(), newKey)) {
                        member.setLocalHeadImg(newKey);
                        avatarImg.setTag(newKey);
                        photoLoader.loadImage(avatarImg, "", newKey, photoCallback);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void finish() {
        try {
            // Hides the soft keyboard from the search box on every way out, since the back button,
            // confirm and invite all close through finish.
            KeyboardUtil.hideKeyboard(this, searchEdit);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.finish();
    }

}
