/*
 * Holds one searchable friend or group entry and decides whether a typed query hits it. matches
 * removes spaces from the query and tests it as a substring of the name, the name without spaces,
 * and the pinyin as stored, upper-cased and lower-cased. If none of those hit, it asks each member
 * to match the keyword.
 */
package com.ralnozo.zcgbim.search;

import android.annotation.SuppressLint;

import com.ralnozo.zcgbim.accounts.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class SearchItem {
	private String id;
	private String name;
	private String avatar;
	private String subtitle;

	private boolean groupChat;
	private String remark;
	/**
	 * Starts empty so that matches can call contains on it even when setPinyin is never called.
	 */
	private String pinyin = "";
	private List<UserInfo> members = new ArrayList<UserInfo>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public boolean isGroupChat() {
		return groupChat;
	}

	public void setGroupChat(boolean groupChat) {
		this.groupChat = groupChat;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setPinyin(String pinyin) {
		// A null argument makes replaceAll throw, and null is then stored. After that, matches can
		// only succeed on its name checks before its catch returns false.
		try {
			pinyin = pinyin.replaceAll(" ", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.pinyin = pinyin;
	}

	public void setMembers(List<UserInfo> members) {
		this.members = members;
	}

	@SuppressLint("DefaultLocale")
	public boolean matches(String text) {
		try {
			// Spaces are stripped from both sides. For example, the query "zhang san" becomes
			// "zhangsan" and hits a pinyin set as "zhang san", which setPinyin stored as
			// "zhangsan".
			text = text.replaceAll(" ", "");
			if (this.name.contains(text))
				return true;
			if (this.name.replaceAll(" ", "").contains(text))
				return true;
			if (this.pinyin.contains(text))
				return true;
			// These two checks convert only the pinyin, not the query. A mixed-case query such as
			// "ZhangSan" therefore hits only a pinyin stored with exactly that casing.
			if (this.pinyin.toUpperCase().contains(text))
				return true;
			if (this.pinyin.toLowerCase().contains(text))
				return true;

			// setMembers can replace the default empty list with null, hence the null check.
			if (members != null && members.size() > 0) {
				for (int i = 0; i < members.size(); i++) {
					if (members.get(i).matchesKeyword(text))
						return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
