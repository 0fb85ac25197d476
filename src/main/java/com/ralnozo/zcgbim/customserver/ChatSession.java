package com.ralnozo.zcgbim.customserver;

import java.util.ArrayList;
import java.util.List;

/**
 * One conversation in the chat list: a friend (P2P) or a group, identified by the pair of id and
 * group flag, with its messages in time order and its unread count.
 * The title is the name shown for the chat, the draft holds the local avatar path and the preview
 * text the avatar URL. The chat list (CustomServiceList) uses the older names of the same values:
 * friendId = id, groupChat = group, nickName = title, headImg = the avatar URL.
 * Type 2 marks the group-assistant entry.
 */
public class ChatSession {
	/** How many of the newest messages a chat shows when it is opened. */
	private static final int RECENT_COUNT = 20;

	private int id;
	private boolean group;
	private String title = "";
	private String draft = "";
	private String previewText = "";
	private String userName = "";
	private List<CustomServiceMessage> messages = new ArrayList<CustomServiceMessage>();
	private CustomServiceMessage lastMessage;
	private CustomServiceMessage previousLastMessage;
	private int unreadCount = 0;
	private boolean top = false;
	private int type = 0;
	private boolean selected = false;

	public ChatSession(boolean group) {
		this.group = group;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getFriendId() {
		return id;
	}

	public void setFriendId(int id) {
		this.id = id;
	}

	public boolean isGroup() {
		return group;
	}

	public boolean isGroupChat() {
		return group;
	}

	public boolean isSameSession(int id, boolean group) {
		return this.id == id && this.group == group;
	}

	public boolean matches(int id, boolean group) {
		return isSameSession(id, group);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title == null ? "" : title;
	}

	public String getNickName() {
		return getTitle();
	}

	public void setNickName(String nickName) {
		setTitle(nickName);
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName == null ? "" : userName;
	}

	/** Local path of the chat's avatar. */
	public String getDraft() {
		return draft;
	}

	public void setDraft(String draft) {
		this.draft = draft == null ? "" : draft;
	}

	/** URL of the chat's avatar. */
	public String getPreviewText() {
		return previewText;
	}

	public void setPreviewText(String previewText) {
		this.previewText = previewText == null ? "" : previewText;
	}

	public String getHeadImg() {
		return getPreviewText();
	}

	public void setHeadImg(String headImg) {
		setPreviewText(headImg);
	}

	public List<CustomServiceMessage> getMessages() {
		return messages;
	}

	public void setMessages(List<CustomServiceMessage> messages) {
		this.messages = messages == null ? new ArrayList<CustomServiceMessage>() : messages;
	}

	/** The newest messages only: older ones are left to the history paging of the chat screen. */
	public List<CustomServiceMessage> getRecentMessages() {
		if (messages.size() > RECENT_COUNT) {
			messages = new ArrayList<CustomServiceMessage>(
					messages.subList(messages.size() - RECENT_COUNT, messages.size()));
		}
		return messages;
	}

	/** The message last added, which the message store saves; else the newest in the list. */
	public CustomServiceMessage getLastMessage() {
		if (lastMessage == null && messages.size() > 0) {
			return messages.get(messages.size() - 1);
		}
		return lastMessage;
	}

	public void setLastMessage(CustomServiceMessage message) {
		previousLastMessage = lastMessage;
		lastMessage = message;
	}

	/** Undoes the last setLastMessage, when the message could not be stored. */
	public void restoreLastMessage() {
		lastMessage = previousLastMessage;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = Math.max(0, unreadCount);
	}

	public void increaseUnread() {
		unreadCount++;
	}

	public void increaseUnreadCount() {
		increaseUnread();
	}

	public void decreaseUnread() {
		if (unreadCount > 0) {
			unreadCount--;
		}
	}

	public boolean isTop() {
		return top;
	}

	public void setTop(boolean top) {
		this.top = top;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
