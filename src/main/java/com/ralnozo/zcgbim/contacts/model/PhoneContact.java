package com.ralnozo.zcgbim.contacts.model;

/**
 * One phone number from the device's contacts, with the keys the local contact list sorts and
 * filters by (built by NameUtils from the name).
 */
public class PhoneContact {
	private String name = "";
	private String number = "";
	private String sortKey = "#";
	private String searchKey = "";
	private int contactId;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name == null ? "" : name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number == null ? "" : number;
	}

	public String getSortKey() {
		return sortKey;
	}

	public void setSortKey(String sortKey) {
		this.sortKey = sortKey == null ? "#" : sortKey;
	}

	public String getSearchKey() {
		return searchKey;
	}

	public void setSearchKey(String searchKey) {
		this.searchKey = searchKey == null ? "" : searchKey;
	}

	public int getContactId() {
		return contactId;
	}

	public void setContactId(int contactId) {
		this.contactId = contactId;
	}

	/** Whether the typed text is part of the name, the number or the search key (pinyin). */
	public boolean matches(String text) {
		if (text == null || text.length() == 0) {
			return true;
		}
		String lower = text.toLowerCase();
		return name.contains(text) || number.replace(" ", "").contains(text.replace(" ", ""))
				|| searchKey.toLowerCase().contains(lower);
	}
}
