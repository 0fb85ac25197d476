package com.ralnozo.zcgbim.accounts.model;

import java.io.Serializable;
import java.util.Comparator;

/**
 * 一个用户：当前账号、好友、群成员或联系人。可放入 Intent 传递。
 */
public class UserInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 按首字母（"#" 排在最后）再按昵称排序 */
	public static final Comparator<UserInfo> NAME_COMPARATOR = new Comparator<UserInfo>() {
		@Override
		public int compare(UserInfo a, UserInfo b) {
			String ka = a.getSortKey();
			String kb = b.getSortKey();
			boolean oa = "#".equals(ka) || ka.length() == 0;
			boolean ob = "#".equals(kb) || kb.length() == 0;
			if (oa != ob) {
				return oa ? 1 : -1;
			}
			int c = ka.compareToIgnoreCase(kb);
			if (c != 0) {
				return c;
			}
			return a.getNickname().compareTo(b.getNickname());
		}
	};

	private String userId = "";
	private String account = "";
	private String nickname = "";
	private String remark = "";
	private String signature = "";
	private int gender;
	private int display;
	private String headImg = "";
	private String localHeadImg = "";
	private String token = "";
	private String socketToken = "";
	private String pcid = "";
	private String pcUnitName = "";
	private String pzid = "";
	private String pzUnitName = "";
	private String pinYinName = "";
	private String sortKey = "";
	private String readTime = "";
	private int itemType;
	private boolean added;
	private boolean selected;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = nonNull(userId);
	}

	/** 登录名（工作号） */
	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = nonNull(account);
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nonNull(nickname);
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = nonNull(remark);
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = nonNull(signature);
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	/** 0 = 显示在好友列表中 */
	public int getDisplay() {
		return display;
	}

	public void setDisplay(int display) {
		this.display = display;
	}

	/** 头像的网络地址 */
	public String getHeadImg() {
		return headImg;
	}

	public void setHeadImg(String headImg) {
		this.headImg = nonNull(headImg);
	}

	/** 头像下载到本地后的路径 */
	public String getLocalHeadImg() {
		return localHeadImg;
	}

	public void setLocalHeadImg(String localHeadImg) {
		this.localHeadImg = nonNull(localHeadImg);
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = nonNull(token);
	}

	public String getSocketToken() {
		return socketToken;
	}

	public void setSocketToken(String socketToken) {
		this.socketToken = nonNull(socketToken);
	}

	/** 派出单位 */
	public String getPcid() {
		return pcid;
	}

	public void setPcid(String pcid) {
		this.pcid = nonNull(pcid);
	}

	public String getPcUnitName() {
		return pcUnitName;
	}

	public void setPcUnitName(String pcUnitName) {
		this.pcUnitName = nonNull(pcUnitName);
	}

	/** 派驻单位 */
	public String getPzid() {
		return pzid;
	}

	public void setPzid(String pzid) {
		this.pzid = nonNull(pzid);
	}

	public String getPzUnitName() {
		return pzUnitName;
	}

	public void setPzUnitName(String pzUnitName) {
		this.pzUnitName = nonNull(pzUnitName);
	}

	public String getPinYinName() {
		return pinYinName;
	}

	public void setPinYinName(String pinYinName) {
		this.pinYinName = nonNull(pinYinName);
	}

	/** 列表分组用的首字母，从不为 null */
	public String getSortKey() {
		return sortKey;
	}

	public void setSortKey(String sortKey) {
		this.sortKey = nonNull(sortKey);
	}

	public String getReadTime() {
		return readTime;
	}

	public void setReadTime(String readTime) {
		this.readTime = nonNull(readTime);
	}

	public int getItemType() {
		return itemType;
	}

	public boolean isAdded() {
		return added;
	}

	public void setAdded(boolean added) {
		this.added = added;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/** 名称、备注、工作号或拼音中含有关键字 */
	public boolean matchesKeyword(String keyword) {
		if (keyword == null) {
			return false;
		}
		String k = keyword.trim().toLowerCase();
		return nickname.toLowerCase().contains(k) || remark.toLowerCase().contains(k)
				|| account.toLowerCase().contains(k) || pinYinName.toLowerCase().contains(k);
	}

	public UserInfo copy() {
		UserInfo u = new UserInfo();
		u.userId = userId;
		u.account = account;
		u.nickname = nickname;
		u.remark = remark;
		u.signature = signature;
		u.gender = gender;
		u.display = display;
		u.headImg = headImg;
		u.localHeadImg = localHeadImg;
		u.token = token;
		u.socketToken = socketToken;
		u.pcid = pcid;
		u.pcUnitName = pcUnitName;
		u.pzid = pzid;
		u.pzUnitName = pzUnitName;
		u.pinYinName = pinYinName;
		u.sortKey = sortKey;
		u.readTime = readTime;
		u.itemType = itemType;
		u.added = added;
		u.selected = selected;
		return u;
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}
}
