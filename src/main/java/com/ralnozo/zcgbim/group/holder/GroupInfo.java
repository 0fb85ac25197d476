/*
 * Serializable model of one group: its id, names, avatar sources, text fields and member list.
 * setMembers also derives memberIds, a comma-separated list of member ids without the signed-in
 * user. getUnlinkedMembers and findMember search the same list. count is stored on its own, and
 * setMembers does not change it.
 */
package com.ralnozo.zcgbim.group.holder;

import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 群信息
 */
public class GroupInfo implements Serializable {
    private String groupId = "";    //群id
    private String remark = "";     //备注
    private String name = "";       //群名称
    private String avatarUrl = "";  //群头像
    private String photoUrl = "";   //本地头像地址
    private String pinyin = "";     //拼音
    private int maxCount = 100;     //群人数上限
    private String intro = "";      //群简介
    private String notice = "";     //群公告
    private String memberIds = "";  //除自己外成员的userid,用","分隔
    /**
     * setMembers replaces this with the caller's list rather than a copy, so later changes through
     * either reference affect the other.
     */
    private List<UserInfo> members = new ArrayList<>();     //群成员详细信息
    private int count = 0;      //群成员个数
    private boolean selected = false;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public String getMemberIds() {
        return memberIds;
    }

    public void setMemberIds(String memberIds) {
        this.memberIds = memberIds;
    }

    public List<UserInfo> getMembers() {
        return members;
    }

    /**
     * Returns a new list of the members whose getDisplay() is 0, in list order. It is empty when
     * none match, and it holds whatever was gathered before an exception.
     */
    public List<UserInfo> getUnlinkedMembers() {
        List<UserInfo> unlinkedMembers = new ArrayList<UserInfo>();
        try {
            for (int i = 0; i < members.size(); i++) {
                if (members.get(i).getDisplay() == 0) {
                    unlinkedMembers.add(members.get(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return unlinkedMembers;
    }

    public void setMembers(List<UserInfo> members) {
        try {
            String ids = "";
            for (int i = 0; i < members.size(); i++) {
                // Skips the signed-in user and puts a comma before every other id; for example,
                // ids u1, me and u2 with me signed in build ",u1,u2".
                ids = (!members.get(i).getUserId().equals(AccountManager.getCurrentAccount().getUserId())) ? ids + "," + members.get(i).getUserId()
                        : ids;
            }
            // Strips only the leading comma, so ",u1,u2" becomes "u1,u2", and a list with no other
            // members gives an empty string.
            memberIds = ids.replaceFirst(",", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when building memberIds threw, in which case memberIds keeps its previous
        // value.
        this.members = members;
    }

    /**
     * Returns the first member whose user id equals id, or null when none matches; a null id
     * throws inside the try and also yields null.
     */
    public UserInfo findMember(String id) {
        try {
            for (int i = 0; i < members.size(); i++) {
                if (id.equals(members.get(i).getUserId())) {
                    return members.get(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getCount() {
        return count;
    }

    /**
     * Set independently and not kept in step with members.size().
     */
    public void setCount(int count) {
        this.count = count;
    }
}
