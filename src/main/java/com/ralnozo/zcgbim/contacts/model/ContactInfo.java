package com.ralnozo.zcgbim.contacts.model;

/**
 * One entry of the company address book: a department (tree node, userId 0) or a person.
 * The server names some values differently per endpoint, so several accessors share one value.
 */
public class ContactInfo {
	private String id = "";
	private String nickName = "";
	private String company = "";
	private String departName = "";
	private String fixed = ""; // fixed-line number
	private String phone = ""; // mobile number
	private String mail = "";
	private String position = "";
	private String remark = "";
	private String img = ""; // avatar URL
	private String imagePath = ""; // local copy of the avatar
	private String subdate = "";
	private int count; // members under a department entry
	private int userId; // 0 for a department (tree node) entry
	private String letter = "";
	private int seq;
	private String treeId = "";
	private String departId = "";
	private String areaId = "";
	private String pcid = "";

	public String getId() {
		return id;
	}

	public String getCompanyId() {
		return id;
	}

	public void setId(String id) {
		this.id = id == null ? "" : id;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName == null ? "" : nickName;
	}

	public String getCompany() {
		return company;
	}

	public String getCompanyName() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company == null ? "" : company;
	}

	public void setCompanyName(String company) {
		this.company = company == null ? "" : company;
	}

	public String getDepartName() {
		return departName;
	}

	public String getDepartmentName() {
		return departName;
	}

	public void setDepartName(String departName) {
		this.departName = departName == null ? "" : departName;
	}

	public void setDepartmentName(String departName) {
		this.departName = departName == null ? "" : departName;
	}

	public String getFixed() {
		return fixed;
	}

	public String getTelephone() {
		return fixed;
	}

	public void setFixed(String fixed) {
		this.fixed = fixed == null ? "" : fixed;
	}

	public void setTelephone(String fixed) {
		this.fixed = fixed == null ? "" : fixed;
	}

	public String getPhone() {
		return phone;
	}

	public String getMobilePhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone == null ? "" : phone;
	}

	public void setMobilePhone(String phone) {
		this.phone = phone == null ? "" : phone;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail == null ? "" : mail;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position == null ? "" : position;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark == null ? "" : remark;
	}

	public String getImg() {
		return img;
	}

	public String getHeadImage() {
		return img;
	}

	public String getImgUrl() {
		return img;
	}

	public String getImageName() {
		return img;
	}

	public void setImg(String img) {
		this.img = img == null ? "" : img;
	}

	public void setHeadImage(String img) {
		this.img = img == null ? "" : img;
	}

	public String getImagePath() {
		return imagePath;
	}

	public String getLocalImgPath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath == null ? "" : imagePath;
	}

	public void setLocalImgPath(String imagePath) {
		this.imagePath = imagePath == null ? "" : imagePath;
	}

	public String getSubdate() {
		return subdate;
	}

	public String getSubDate() {
		return subdate;
	}

	public void setSubdate(String subdate) {
		this.subdate = subdate == null ? "" : subdate;
	}

	public void setSubDate(String subdate) {
		this.subdate = subdate == null ? "" : subdate;
	}

	public int getCou() {
		return count;
	}

	public int getCount() {
		return count;
	}

	public int getDepartCount() {
		return count;
	}

	public void setCou(int count) {
		this.count = count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setDepartCount(int count) {
		this.count = count;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getLetter() {
		return letter;
	}

	public void setLetter(String letter) {
		this.letter = letter == null ? "" : letter;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public String getTreeId() {
		return treeId;
	}

	public void setTreeId(String treeId) {
		this.treeId = treeId == null ? "" : treeId;
	}

	public String getDepartId() {
		return departId;
	}

	public void setDepartId(String departId) {
		this.departId = departId == null ? "" : departId;
	}

	public String getAreaId() {
		return areaId;
	}

	public void setAreaId(String areaId) {
		this.areaId = areaId == null ? "" : areaId;
	}

	public String getPcid() {
		return pcid;
	}

	public void setPcid(String pcid) {
		this.pcid = pcid == null ? "" : pcid;
	}

	/** 0 for a department entry, opened as a tree node; 1 for a person. */
	public int getType() {
		return userId == 0 ? 0 : 1;
	}
}
