/*
 * Holds one unsent message draft: its text, plus the chat id and group flag that together identify
 * it.
 */
package com.ralnozo.zcgbim.customserver.draft;

public class DraftItem {
	private String id;
	private String content;
	private boolean groupChat;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public boolean isGroupChat() {
		return groupChat;
	}
	public void setGroupChat(boolean groupChat) {
		this.groupChat = groupChat;
	}

	
}
