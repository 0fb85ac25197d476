/*
 * Plain data holder pairing a content string with an integer count, which default to an empty
 * string and zero.
 */
package com.ralnozo.zcgbim.customserver.unreadcount;

public class UnreadItem {
	private String content="";
	private int count=0;
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
}
