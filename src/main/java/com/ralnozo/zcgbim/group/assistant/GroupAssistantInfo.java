package com.ralnozo.zcgbim.group.assistant;

import java.util.HashMap;

/**
 * Holds one stored group-send record: a group name, content, media paths, status, timestamp and a
 * selected flag. It also keeps a per-key counter map. Every String field starts as an empty
 * string, so getters return "" rather than null until a setter stores null.
 */
public class GroupAssistantInfo {

	private int type;
	private String nickname = "", remark = "", content = "";
	private String groupName = "";
	private String avatarPath = "", photoPath = "", thumbPath = "", voicePath = "";
	private String name = "";
	private String imagePath = "", audioPath = "";
	private int status = 0;
	/**
	 * Toggled by the list adapter's stopAll, which resets it to false on every item.
	 */
	private boolean selected = false;
	private long timestamp = 0;
	/**
	 * Per-key counters; a key is present only after incrementCount has been called for it at least
	 * once.
	 */
	private HashMap<String, Integer> counts = new HashMap<String, Integer>();
	
	/**
	 * Returns the stored count, or -1 for a key that was never incremented. For example, after
	 * incrementCount("x") twice, getCountOf("x") is 2 and getCountOf("y") is -1.
	 */
	public int getCountOf( String key ){
		int count = 0;
		try{
			if( counts.containsKey(key) ){
				count = counts.get(key);
			}else{
				count = -1;
			}
		}catch( Exception e ){
			e.printStackTrace();
		}
		return count;
	}
	
	/**
	 * A new key starts at 1, and each later call adds 1 to the existing value.
	 */
	public void incrementCount( String key ){
		try{
			if( counts.containsKey(key) ){
				counts.put(key, counts.get(key)+1);
			}else{
				counts.put(key, 1);
			}
		}catch( Exception e ){
			e.printStackTrace();
		}
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public String getImagePath() {
		return imagePath;
	}
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
	public String getAudioPath() {
		return audioPath;
	}
	public void setAudioPath(String audioPath) {
		this.audioPath = audioPath;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public String getAvatarPath() {
		return avatarPath;
	}
	public void setAvatarPath(String avatarPath) {
		this.avatarPath = avatarPath;
	}
	public String getPhotoPath() {
		return photoPath;
	}
	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}
	public String getThumbPath() {
		return thumbPath;
	}
	public void setThumbPath(String thumbPath) {
		this.thumbPath = thumbPath;
	}
	public String getVoicePath() {
		return voicePath;
	}
	public void setVoicePath(String voicePath) {
		this.voicePath = voicePath;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
