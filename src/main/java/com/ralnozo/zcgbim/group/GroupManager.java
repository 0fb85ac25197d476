/*
 * Keeps the signed-in user's groups and contacts in static fields shared across the app, with
 * group lookups, additions and removals guarded by the class lock. fetchGroups downloads the group
 * list with members on a background thread and parses it into GroupInfo and UserInfo objects. It
 * lets mergeGroups open a chat session for each group not already held, then replaces the list,
 * saves it and reports to a listener. saveGroups and restoreGroups write and read the same list as
 * a JSON string in per-account SharedPreferences, so their key names must stay paired. addGroup,
 * fetchGroups and a non-empty restoreGroups replace the list reference, while removeGroup edits
 * the current list in place.
 */
package com.ralnozo.zcgbim.group;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.support.IMApplication;
import com.ralnozo.zcgbim.customserver.ChatSession;
import com.ralnozo.zcgbim.customserver.ChatSessionManager;
import com.ralnozo.zcgbim.group.holder.GroupInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupManager {

    /**
     * addGroup, fetchGroups and restoreGroups swap this reference, and getGroups reads it without
     * the lock. Being volatile, other threads see the newest list object.
     */
    private static volatile List<GroupInfo> groups = new ArrayList<GroupInfo>();
    /**
     * setContacts replaces this list wholesale, and getContacts hands out this same object, not a
     * copy.
     */
    private static List<UserInfo> contacts = new ArrayList<UserInfo>();
    /**
     * Starts true and is cleared only after a fetch whose response has flag true; nothing in this
     * class sets it back.
     */
    public static boolean needsRefresh = true;

    /**
     * Returns the live list object. Because addGroup installs a new list, a reference taken
     * earlier will not show later additions, but it will show removals, since removeGroup makes
     * them in place.
     */
    public static List<GroupInfo> getGroups() {
        return groups;
    }


    public static List<UserInfo> getContacts() {
        return contacts;
    }

    public static void setContacts(List<UserInfo> contacts) {
        GroupManager.contacts = contacts;
    }

    /**
     * Scans linearly for the first group whose id equals the argument and returns null when none
     * matches. A null id with a non-empty list throws inside the loop, is caught, and also yields
     * null.
     */
    public static synchronized GroupInfo findGroup(String id) {
        GroupInfo group = null;
        try {
            for (int i = 0; i < GroupManager.groups.size(); i++) {
                String groupID = GroupManager.groups.get(i).getGroupId();
                if (id.equals(groupID)) {
                    group = GroupManager.groups.get(i);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return group;
    }

    /**
     * Does nothing when a group with the same id is already present, so ids stay unique through
     * this path.
     */
    public static synchronized void addGroup(GroupInfo group) {
        try {
            boolean exists = false;
            for (int i = 0; i < GroupManager.groups.size(); i++) {
                GroupInfo g = GroupManager.groups.get(i);
                if (group.getGroupId().equals(g.getGroupId())) {
                    exists = true;
                    break;
                }
            }
            if (exists) return;
            // The current list is never touched: a copy with the new group appended replaces the
            // reference, so anyone holding the old list keeps its contents unchanged.
            List<GroupInfo> updatedGroups = new ArrayList<GroupInfo>(GroupManager.groups);
            updatedGroups.add(group);
            GroupManager.groups = updatedGroups;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the first group with the target id and removes it from the current list in place; when
     * nothing matches, the list is left as it is.
     */
    public static synchronized void removeGroup(String target) {
        try {
            int removedIndex = -1;
            for (int i = 0; i < GroupManager.groups.size(); i++) {
                String groupID = GroupManager.groups.get(i).getGroupId();
                if (target.equals(groupID)) {
                    removedIndex = i;
                    break;
                }
            }
            if (removedIndex >= 0) {
                // removedIndex is an int, so this calls remove(int index) rather than
                // remove(Object).
                GroupManager.groups.remove(removedIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once, because parsing, saving and the listener call all run on a new thread, so
     * the listener is called off the UI thread. The listener gets true after a successful load and
     * false when flag is false; an empty response or any exception means it is not called at all.
     * The class lock covers only starting the thread, not the work inside it.
     */
    public static synchronized void fetchGroups(final GroupMainActivity.GroupsChangeListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Puts the current account's user id into the query string and passes
                    // getAppApi this relative path.
                    String url = "Chat/GetGroupMemberListByItem?userid=" + AccountManager.getCurrentAccount().getUserId();
                    String response = HttpHelper.getAppApi(url);
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject obj = new JSONObject(response);
                        // Only a true flag leads to parsing; a response without flag throws and
                        // lands in the catch below.
                        if (obj.getBoolean("flag")) {
                            JSONArray options = obj.getJSONArray("options");
                            List<GroupInfo> mergeGroups = new ArrayList<GroupInfo>();
                            for (int i = 0; i < options.length(); i++) {
                                // Each option holds the group fields under _groupinfo and its
                                // member list under loguserList.
                                JSONObject group = options.getJSONObject(i).getJSONObject("_groupinfo");
                                GroupInfo groupInfo = new GroupInfo();
                                // Server fields map onto GroupInfo setters as written here, for
                                // example login into remark and signature into pinyin, and
                                // saveGroups writes the same properties back under its own keys.
                                // Any missing key throws JSONException, which abandons the whole
                                // fetch, leaves groups as they were and skips the listener.
                                groupInfo.setIntro(group.getString("T_User_id"));
                                groupInfo.setRemark(group.getString("login"));
                                groupInfo.setGroupId(group.getString("id"));
                                groupInfo.setMaxCount(group.getInt("maxPeople"));
                                groupInfo.setName(group.getString("nickname"));
                                groupInfo.setNotice(group.getString("remark"));
                                groupInfo.setAvatarUrl(group.getString("headimg"));
                                groupInfo.setPinyin(group.getString("signature"));

                                // gtype and gState may be absent or JSON null; then count and
                                // selected keep whatever GroupInfo starts with.
                                if (group.has("gtype") && !group.isNull("gtype")) {
                                    groupInfo.setCount(group.getInt("gtype"));
                                }

                                if (group.has("gState") && !group.isNull("gState")) {
                                    groupInfo.setSelected(group.getBoolean("gState")); //免打扰
                                }

                                List<UserInfo> members = new ArrayList<UserInfo>();

                                JSONArray loguserList = options.getJSONObject(i).getJSONArray("loguserList");
                                for (int j = 0; j < loguserList.length(); j++) {
                                    JSONObject user = loguserList.getJSONObject(j);
                                    UserInfo u = new UserInfo();
                                    u.setGender(user.getInt("Gender"));
                                    u.setHeadImg(user.getString("HeadImg"));
                                    u.setUserId(user.getString("ID"));
                                    u.setAccount(user.getString("Account"));
                                    u.setToken(user.getString("Token"));
                                    u.setNickname(user.getString("NickName"));
                                    u.setRemark(user.getString("Remark"));
                                    // optInt gives 0 when Display is missing, unlike the required
                                    // getString fields around it.
                                    u.setDisplay(user.optInt("Display"));
                                    u.setSignature(user.getString("Signature"));
                                    members.add(u);
                                }
                                groupInfo.setMembers(members);
                                mergeGroups.add(groupInfo);
                            }
                            // This must run before the assignment below, since it compares the
                            // fetched groups with the old list to find new ones; if the order were
                            // swapped, every group would look known and no session would be
                            // opened. The groups it adds through addGroup are then replaced by the
                            // assignment, so groups no longer returned by the server drop out.
                            GroupManager.mergeGroups(mergeGroups);
                            GroupManager.groups = mergeGroups;
                            // Uses the application context to persist the new list under the
                            // current account, so the save does not depend on any activity.
                            GroupManager.saveGroups(IMApplication.getInstance().getApplicationContext());
                            GroupManager.needsRefresh = false;
                            if (listener != null) {
                                listener.onGroupsChanged(true);
                            }
                        } else {
                            if (listener != null) {
                                listener.onGroupsChanged(false);
                            }
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Opens a chat session for each fetched group whose id is not in the current list. When the
     * current list is null or empty, as before any load, nothing is added. Example: with held ids
     * {1, 2} and fetched ids {2, 3}, only 3 gets a session.
     */
    private static void mergeGroups(List<GroupInfo> newGroups) {
        try {
            if (GroupManager.groups != null && GroupManager.groups.size() != 0) {
                for (int i = 0; i < newGroups.size(); i++) {
                    String groupID = newGroups.get(i).getGroupId();
                    boolean exist = false;
                    for (int j = 0; j < GroupManager.groups.size(); j++) {
                        // TextUtils.equals treats two null ids as equal and does not throw on
                        // null.
                        if (TextUtils.equals(groupID, GroupManager.groups.get(j).getGroupId())) {
                            exist = true;
                            break;
                        }
                    }
                    if (!exist) {
                        GroupManager.addGroupSession(newGroups.get(i));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the group to groups, then inserts a ChatSession for it at the head of
     * ChatSessionManager's shared session list.
     */
    private static void addGroupSession(GroupInfo newGroup) {
        try {
            GroupManager.addGroup(newGroup);

            ChatSession newSession = new ChatSession(true);
            // The group id must be a decimal integer string. Otherwise Integer.valueOf throws
            // NumberFormatException, which is caught below after the group was already added, so
            // no session is created.
            newSession.setId(Integer.valueOf(newGroup.getGroupId()));
            newSession.setTitle(newGroup.getName());
            // The preview text is set from the avatar URL, as written.
            newSession.setPreviewText(newGroup.getAvatarUrl());

            List<ChatSession> sessions = ChatSessionManager.getSessions();
            // Both branches leave the new session at index 0, since on an empty list add and
            // add(0, …) give the same result.
            if (sessions.size() == 0) {
                sessions.add(newSession);
            } else {
                sessions.add(0, newSession);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serialises every group and its members into one JSON array stored under key "groups". Each
     * key written here must match what restoreGroups reads with getString, or a later restore
     * fails as a whole.
     */
    public static void saveGroups(Context context) {
        try {
            JSONArray jsonGroups = new JSONArray();
            for (GroupInfo group : GroupManager.groups) {
                JSONObject jsonGroup = new JSONObject();
                jsonGroup.put("id", group.getGroupId());
                jsonGroup.put("groupNum", group.getRemark());
                jsonGroup.put("nickName", group.getName());
                jsonGroup.put("serverHeadImg", group.getAvatarUrl());
                jsonGroup.put("localHeadImg", group.getPhotoUrl());
                jsonGroup.put("signature", group.getPinyin());
                jsonGroup.put("groupMainID", group.getIntro());
                jsonGroup.put("remark", group.getNotice());
                jsonGroup.put("gtype", group.getCount());
                jsonGroup.put("notDisturb", group.isSelected());
                JSONArray jsonMembers = new JSONArray();
                List<UserInfo> members = group.getMembers();
                // A group without a member list still gets an empty memberUsers array, which
                // restoreGroups requires.
                if (members != null) {
                    for (UserInfo member : members) {
                        JSONObject jsonMember = new JSONObject();
                        jsonMember.put("ID", member.getUserId());
                        jsonMember.put("gender", member.getGender());
                        jsonMember.put("loginName", member.getAccount());
                        jsonMember.put("nickName", member.getNickname());
                        jsonMember.put("remark", member.getRemark());
                        jsonMember.put("Display", member.getDisplay());
                        jsonMember.put("headImg", member.getHeadImg());
                        jsonMember.put("localHeadImg", member.getLocalHeadImg());
                        jsonMember.put("sortKey", member.getSortKey());
                        jsonMember.put("signature", member.getSignature());
                        jsonMember.put("loginToken", member.getToken());
                        jsonMember.put("pinYinName", member.getPinYinName());
                        jsonMembers.put(jsonMember);
                    }
                }
                jsonGroup.put("memberUsers", jsonMembers);
                jsonGroups.put(jsonGroup);
            }
            String json = jsonGroups.toString();
            // The preferences file name includes the current user id, so each account keeps its
            // own saved groups.
            SharedPreferences prefs = context.getSharedPreferences("groups" + AccountManager.getCurrentAccount().getUserId(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("groups", json);
            // commit writes synchronously on the calling thread; its boolean result is not
            // checked.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the list from the JSON saved by saveGroups. With nothing saved, the default value
     * is not a JSON array, so parsing throws and the current list stays. Any missing required key
     * also aborts the whole restore.
     */
    public static void restoreGroups(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("groups" + AccountManager.getCurrentAccount().getUserId(), Context.MODE_PRIVATE);
            String json = prefs.getString("groups", "");
            List<GroupInfo> savedGroups = new ArrayList<GroupInfo>();
            JSONArray jsonGroups = new JSONArray(json);
            for (int i = 0; i < jsonGroups.length(); i++) {
                JSONObject jsonGroup = jsonGroups.getJSONObject(i);
                GroupInfo group = new GroupInfo();
                group.setIntro(jsonGroup.getString("groupMainID"));
                group.setRemark(jsonGroup.getString("groupNum"));
                group.setGroupId(jsonGroup.getString("id"));
                group.setPhotoUrl(jsonGroup.getString("localHeadImg"));
                group.setName(jsonGroup.getString("nickName"));
                group.setNotice(jsonGroup.getString("remark"));
                group.setAvatarUrl(jsonGroup.getString("serverHeadImg"));
                group.setPinyin(jsonGroup.getString("signature"));

                // gtype and notDisturb are optional, so entries lacking them still load with
                // GroupInfo's defaults.
                if (jsonGroup.has("gtype") && !jsonGroup.isNull("gtype")) {
                    group.setCount(jsonGroup.getInt("gtype"));
                }

                if (jsonGroup.has("notDisturb") && !jsonGroup.isNull("notDisturb")) {
                    group.setSelected(jsonGroup.getBoolean("notDisturb"));
                }

                List<UserInfo> members = new ArrayList<UserInfo>();
                // memberUsers is required, and saveGroups always writes it, at least as an empty
                // array.
                JSONArray jsonMembers = jsonGroup.getJSONArray("memberUsers");
                for (int j = 0; j < jsonMembers.length(); j++) {
                    JSONObject jsonMember = jsonMembers.getJSONObject(j);
                    UserInfo member = new UserInfo();
                    member.setGender(jsonMember.getInt("gender"));
                    member.setHeadImg(jsonMember.getString("headImg"));
                    member.setUserId(jsonMember.getString("ID"));
                    member.setLocalHeadImg(jsonMember.getString("localHeadImg"));
                    member.setAccount(jsonMember.getString("loginName"));
                    member.setToken(jsonMember.getString("loginToken"));
                    member.setNickname(jsonMember.getString("nickName"));
                    member.setPinYinName(jsonMember.getString("pinYinName"));
                    member.setRemark(jsonMember.getString("remark"));
                    // Display is read with optInt, defaulting to 0 when absent.
                    member.setDisplay(jsonMember.optInt("Display"));
                    member.setSignature(jsonMember.getString("signature"));
                    member.setSortKey(jsonMember.getString("sortKey"));
                    members.add(member);
                }
                group.setMembers(members);
                savedGroups.add(group);
            }
            // An empty saved array leaves the current list in place instead of clearing it.
            if (savedGroups.size() > 0) {
                GroupManager.groups = savedGroups;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
