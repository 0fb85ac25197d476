/*
 * Carries one work log as read from or sent to the server, keeping its own title, text and publish
 * date in place of the accessors inherited from WorkNewInfo. Attachments arrive as a
 * comma-separated URL string, which parseFileUrls turns into LogFile objects holding only a URL.
 * useFirstImage then copies the first image attachment's path and URL into the inherited image
 * fields.
 */
package com.ralnozo.app.work.worklog;

import android.text.TextUtils;

import com.ralnozo.zcgbim.work.worknew.WorkNewInfo;

import java.util.ArrayList;
import java.util.List;

public class WorkLog extends WorkNewInfo {
	private String id = "";
	private String ocid = "";
	private String outCompany = "";
	private String icid = "";
	private String inCompany = "";
	private String title = "";
	private String text = "";
	private String publishDate = "";
	private String reportPerson = "";
	private String userId = "";
	/**
	 * Returned directly by getFiles, so a caller that changes that list changes this log's
	 * attachments.
	 */
	private List<LogFile> files = new ArrayList<>();
	private int state;
	private int kind;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getKind() {
		return kind;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getReportPerson() {
		return reportPerson;
	}

	public void setReportPerson(String reportPerson) {
		this.reportPerson = reportPerson;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOcid() {
		return ocid;
	}

	public void setOcid(String ocid) {
		this.ocid = ocid;
	}

	public String getOutCompany() {
		return outCompany;
	}

	public void setOutCompany(String outCompany) {
		this.outCompany = outCompany;
	}

	public String getIcid() {
		return icid;
	}

	public void setIcid(String icid) {
		this.icid = icid;
	}

	public String getInCompany() {
		return inCompany;
	}

	public void setInCompany(String inCompany) {
		this.inCompany = inCompany;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public void setText(String text) {
		this.text = text;
	}

	@Override
	public String getPublishDate() {
		return publishDate;
	}

	@Override
	public void setPublishDate(String publishDate) {
		this.publishDate = publishDate;
	}

	public List<LogFile> getFiles() {
		return files;
	}

	/**
	 * Null or empty input leaves the current list untouched; otherwise the list is cleared and
	 * rebuilt, e.g. "a.jpg,b.pdf" gives two entries, the first flagged as an image. Each entry
	 * gets only a URL, so its path, name and size stay empty until set elsewhere.
	 */
	public void parseFileUrls(String files) {
		if (!TextUtils.isEmpty(files)) {
			try {
				this.files.clear();
				String[] arr = files.split(",");
				for (int i = 0; i < arr.length; i++) {
					LogFile mFile = new LogFile();
					mFile.setUrl(arr[i]);
					this.files.add(mFile);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stops at the first attachment whose extension marks it as an image; with none, the image
	 * fields are not changed. The path passed on may still be empty for URL-only entries.
	 */
	public void useFirstImage() {
		for (int z = 0; z < files.size(); z++) {
			if (files.get(z).isImage()) {
				setImageUrl(files.get(z).getPath());
				setImagePrefix(files.get(z).getUrl());
				break;
			}
		}
	}

}
