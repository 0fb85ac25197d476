package com.ralnozo.zcgbim.customserver;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.ralnozo.zcgbim.accounts.model.UserInfo;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

public class CustomServiceMessage implements Serializable{

	public static final int TYPE_TEXT = 1;
	public static final int TYPE_IMAGE = 2;
	public static final int TYPE_CARD = 3;
	public static final int TYPE_VOICE = 4;
	public static final int TYPE_QUOTE = 5;
	public static final int TYPE_TIPS = 6;
	public static final int TYPE_LOCATION = 7;
	public static final int TYPE_MAP = 8;
	public static final int TYPE_EVENT_VOICE = 9;
	public static final int TYPE_EVENT_VIDEO = 10;
	public static final int TYPE_EVENT_MEDIA = 11;
	public static final int TYPE_FILE = 12;
	public static final int TYPE_CALL_RECORD = 31;

	public static final int STATUS_UNKNOWN = 1;
	public static final int STATUS_IS_REMEMBER = 3;

	public static final int TYPE_CHAT_NEWS = 100;
	public static final int TYPE_CHAT_ASKNEWS = 101;
	public static final int TYPE_CHAT_MANDATORY = 102;
	public static final int TYPE_CHAT_PATROL = 103;
	
	private int type = TYPE_TEXT;
	private String content = "";
	private boolean valid;
	private String senderId;
	private String senderName = "";
	private String senderNickname = "";
	private String senderAvatar = "";
	private String filePath = "";
	private String extraJson="";
	private String thumbnail = "";
	private String toUserId = "";
	private int direction;
	private int status = STATUS_UNKNOWN;
	private boolean starred;
	private String subject = "";
	private long timestamp;
	private String text = "";
	private String serverDate;
	private String subtitle = "";
	private String title = "";
	private String voiceLength = "";
	private boolean visible = true;
	private String token = "";
	private String fromUserId;
	private String voiceUrl = "";
	private String imageUrl = "";
	private double latitude = 0;
	private double longitude = 0;
	private String address = "";
	private String detailAddress = "";
	private String mark = "";
	private String fileSize = "";
	private int unreadCount = -1;
	private boolean selected=false;
	
	private String fileExtension = "";
	private String fileBaseName = "";

	private String quoteText = "";
	private String quoteSender = "";

	private String groupId;
	private String localPath = "";

	private int sortOrder = 0;
	private boolean sent=true;

	private String summary;
	private String remark;
	private List<UserInfo> readers;
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return this.copy();
	}
	
	public void applyScate(JSONObject jsonObject){
		try {
			//如果是来自PC端的信息，暂时不显示未读个数；
			String scate=jsonObject.optString("scate");
			if(TextUtils.equals(scate, "pc")){
				this.setUnreadCount(-1000);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public int getUnreadCount() {
		return unreadCount;
	}
	public void setUnreadCount(int unreadCount) {
		if(this.unreadCount==-1000){
			return;
		}
		if(unreadCount==-1000){
			this.unreadCount=unreadCount;
		}else{
			this.unreadCount = unreadCount<0?0:unreadCount;
		}
	}
	
	public String getUnreadLabel(){
		if(this.unreadCount==-1000){
			return "";
		}else if(this.unreadCount<=0){
			return "全部已读";
		}else{
			return this.unreadCount+"人未读";
		}
	}
	
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public String getSummary() {
		return summary;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public List<UserInfo> getReaders() {
		return readers;
	}
	public void setReaders(List<UserInfo> readers) {
		this.readers = readers;
	}
	public String getServerDate() {
		return serverDate;
	}

	public void setServerDate(String serverDate) {
		if(!TextUtils.isEmpty(serverDate)){
			this.serverDate = serverDate;
		}
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
		if (!valid) {
			this.status = STATUS_IS_REMEMBER;
		}
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public String getSenderNickname() {
		return senderNickname;
	}

	public void setSenderNickname(String senderNickname) {
		this.senderNickname = senderNickname;
	}

	public String getSenderAvatar() {
		return senderAvatar;
	}

	public void setSenderAvatar(String senderAvatar) {
		this.senderAvatar = senderAvatar;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getToUserId() {
		return toUserId;
	}

	public void setToUserId(String toUserId) {
		this.toUserId = toUserId;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public boolean isStarred() {
		return starred;
	}

	public void setStarred(boolean starred) {
		this.starred = starred;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getVoiceLength() {
		return voiceLength;
	}

	public void setVoiceLength(String voiceLength) {
		this.voiceLength = voiceLength;
	}

	public String getFileExtension() {
		return fileExtension;
	}

	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	public String getFileBaseName() {
		return fileBaseName;
	}

	public void setFileBaseName(String fileBaseName) {
		this.fileBaseName = fileBaseName;
	}

	public void parseFilePath(String filePath) {
		try {
			// get file extension
			String extension = "";
			if (filePath.lastIndexOf(".") != -1) {
				extension = filePath.substring(filePath.lastIndexOf(".") + 1, filePath.length());
			}
			String fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
			String baseName = fileName;
			// get basename
			if (fileName.lastIndexOf(".") != -1) {
				baseName = fileName.substring(0, fileName.lastIndexOf("."));
			}
			this.setFileExtension(extension);
			this.setFileBaseName(baseName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getQuoteText() {
		return quoteText;
	}

	public void setQuoteText(String quoteText) {
		this.quoteText = quoteText;
	}

	public String getQuoteSender() {
		return quoteSender;
	}

	public void setQuoteSender(String quoteSender) {
		this.quoteSender = quoteSender;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getFromUserId() {
		return fromUserId;
	}

	public void setFromUserId(String fromUserId) {
		this.fromUserId = fromUserId;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		if (valid) {
			this.status = status;
		} else {
			this.status = STATUS_IS_REMEMBER;
		}
	}
	public boolean isSent() {
		return sent;
	}

	public void setSent(boolean sent) {
		this.sent = sent;
	}
	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getVoiceUrl() {
		return voiceUrl;
	}

	public void setVoiceUrl(String voiceUrl) {
		this.voiceUrl = voiceUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	 
	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}
	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getDetailAddress() {
		return detailAddress;
	}

	public void setDetailAddress(String detailAddress) {
		this.detailAddress = detailAddress;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public String getMark() {
		return mark;
	}
	public void setMark(String mark) {
		this.mark = mark;
	}
	public String getSenderId() {
		return senderId;
	}
	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}
	public String getGroupId() {
		return groupId;
	}
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	public String getLocalPath() {
		return localPath;
	}
	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}
	
	public String getExtraJson() {
		return extraJson;
	}

	public void setExtraJson(String extraJson) {
		this.extraJson = extraJson;
	}
	 
	public String getText() {
		return text;
	}

	public void setText(String text) {
		try {
			text = text.replaceAll(" ", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.text = text;
	}

	public CustomServiceMessage copy() {
		CustomServiceMessage newMessage = new CustomServiceMessage();
		try {
			newMessage.setContent(this.content);
			newMessage.setFileExtension(this.fileExtension);
			newMessage.setFileBaseName(this.fileBaseName);
			newMessage.setVoiceLength(this.voiceLength);
			newMessage.setFromUserId(this.fromUserId);
			newMessage.setSubtitle(this.subtitle);
			newMessage.setSenderName(this.senderName);
			newMessage.setSenderAvatar(this.senderAvatar);
			newMessage.setQuoteText(this.quoteText);
			newMessage.setThumbnail(this.thumbnail);
			newMessage.setServerDate(this.serverDate);
			newMessage.setTimestamp(this.timestamp);
			newMessage.setType(this.type);
			newMessage.setSubject(this.subject);
			newMessage.setValid(this.valid);
			newMessage.setStarred(this.starred);
			newMessage.setVisible(this.visible);
			newMessage.setSortOrder(this.sortOrder);
			newMessage.setTitle(this.title);
			newMessage.setToUserId(this.toUserId);
			newMessage.setQuoteSender(this.quoteSender);
			newMessage.setFilePath(this.filePath);
			newMessage.setSenderNickname(this.senderNickname);
			newMessage.setLatitude(this.latitude);
			newMessage.setLongitude(this.longitude);
			newMessage.setVoiceUrl(this.voiceUrl);
			newMessage.setImageUrl(this.imageUrl);
			newMessage.setAddress(this.address);
			newMessage.setDetailAddress(this.detailAddress);
			newMessage.setDirection(this.direction);
			newMessage.setStatus(this.status);
			newMessage.setMark(this.mark);
			newMessage.setExtraJson(this.extraJson);
			newMessage.setLocalPath(this.localPath);
			newMessage.setText(this.text);
			newMessage.setFileSize(this.fileSize);
			newMessage.setUnreadCount(this.unreadCount);
			newMessage.setRemark(this.remark);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newMessage;
	}

	@SuppressLint("DefaultLocale")
	public boolean matchesKeyword(String query) {
		try {
			query = query.replaceAll(" ", "");
			if (this.groupId.contains(query) || this.groupId.replaceAll(" ", "").contains(query) || text.contains(query) || text.toUpperCase().contains(query)
					|| text.toLowerCase().contains(query) || content.contains(query) || address.contains(query) || detailAddress.contains(query) || mark.contains(query)
					|| fileBaseName.contains(query) || fileExtension.contains(query)) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
