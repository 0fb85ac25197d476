/*
 * Serializable data holder for one schedule entry: content, sender and receivers, send timing,
 * type codes, status and list selection state. Callers fill it through setters and read it through
 * getters, and no setter validates or derives anything. String fields start as empty strings and
 * the receivers list as an empty ArrayList, so a new object holds no nulls except senderUser until
 * a setter passes null. Java serialization of an instance also serializes senderUser and every
 * receiver, so those objects must be serializable as well.
 */
package com.ralnozo.zcgbim.schedule.model;

import com.ralnozo.zcgbim.accounts.model.UserInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 日程的基本数据
 */
public class ScheduleBaseInfo implements Serializable {
    //日程id
    private String id = "";
    //日程类型
    private int type;
    //重复类型
    private int repeatType = 0;
    //日程内容
    private String content = "";
    //发送者用户信息
    private UserInfo senderUser;
    //接收者用户信息
    private List<UserInfo> receivesUsers = new ArrayList<>();
    //日程创建时间
    private String createTime = "";
    //	是否定时发送
    private boolean timingSend = false;
    //	定时发送时间
    private String timingSendTime = "";
    //开始发送时间
    private String startSendTime = "";
    //结束发送时间
    private String endSendTime = "";
    //	 日程备注
    private String remark = "";
    //	扩展字段
    private String extra = "";
    //	发送方式
    private int sendMode;
    //是否启用
    private boolean enabled;
    //用于排序
    private int sortIndex;
    //日程状态
    private int status = 0;
    //更新标记位，默认为0100
    private String flags = "0100";
    //用来判断是否选中
    private boolean selected;

    public String getFlags() {
        return flags;
    }

    public void setFlags(String flags) {
        this.flags = flags;
    }

    /**
     * enabled has no initializer, so it reads false until setEnabled is called.
     */
    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * sendMode has no initializer and reads 0 until set.
     */
    public int getSendMode() {
        return sendMode;
    }

    public void setSendMode(int sendMode) {
        this.sendMode = sendMode;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    /**
     * selected is left out of toString, but as a non-transient field it still travels with
     * serialized copies.
     */
    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * noticeType is declared further down, between the accessors; it starts at 0 and, unlike
     * sendMode or status, is printed by toString.
     */
    public int getNoticeType() {
        return noticeType;
    }

    public void setNoticeType(int noticeType) {
        this.noticeType = noticeType;
    }

    //通知类型
    private int noticeType;

    public int getRepeatType() {
        return repeatType;
    }

    public void setRepeatType(int repeatType) {
        this.repeatType = repeatType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public UserInfo getSenderUser() {
        return senderUser;
    }

    public void setSenderUser(UserInfo senderUser) {
        this.senderUser = senderUser;
    }

    /**
     * Returns the stored list itself, so changes the caller makes to it change this object's
     * receivers.
     */
    public List<UserInfo> getReceivesUsers() {
        return receivesUsers;
    }

    /**
     * Keeps the caller's list reference without copying; passing null replaces the empty default,
     * and toString then prints "null" for it.
     */
    public void setReceivesUsers(List<UserInfo> receivesUsers) {
        this.receivesUsers = receivesUsers;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setTimingSend(boolean timingSend) {
        this.timingSend = timingSend;
    }

    public String getTimingSendTime() {
        return timingSendTime;
    }

    public void setTimingSendTime(String timingSendTime) {
        this.timingSendTime = timingSendTime;
    }

    public String getStartSendTime() {
        return startSendTime;
    }

    public void setStartSendTime(String startSendTime) {
        this.startSendTime = startSendTime;
    }

    public String getEndSendTime() {
        return endSendTime;
    }

    public void setEndSendTime(String endSendTime) {
        this.endSendTime = endSendTime;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Prints id, the type codes, content, sender, receivers and the time fields; extra, sendMode,
     * enabled, sortIndex, status, flags and selected are left out. The creation time appears under
     * the label creatTime.
     */
    @Override
    public String toString() {
        return "ScheduleBaseInfo{" +
                "id='" + id + '\'' +
                ", type=" + type +
                ", noticeType=" + noticeType +
                ", repeatType=" + repeatType +
                ", content='" + content + '\'' +
                ", senderUser=" + senderUser +
                ", receivesUsers=" + receivesUsers +
                ", creatTime='" + createTime + '\'' +
                ", isTimingSend=" + timingSend +
                ", timingSendTime='" + timingSendTime + '\'' +
                ", startSendTime='" + startSendTime + '\'' +
                ", endSendTime='" + endSendTime + '\'' +
                ", remark='" + remark + '\'' +
                '}';
    }
}
