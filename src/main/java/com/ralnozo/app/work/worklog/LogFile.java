/*
 * Holds one work-log attachment, described either by a local path or by a remote URL. Setting a
 * path parses the name, extension and size from it, while setting a URL only re-derives the
 * extension. The extension is only ever stored through setExtension, which recomputes the image
 * flag, so isImage matches the current extension.
 */
package com.ralnozo.app.work.worklog;

import android.text.TextUtils;

import com.ralnozo.zcgbim.utils.FileSizeUtil;

import java.io.File;

public class LogFile {

	/**
	 * Byte count from FileSizeUtil; stays 0 until a path is parsed or setSize is called.
	 */
	private long size;
	private boolean image = false;
	private String path = "";
	private String url = "";
	private String sizeText = "";
	private String extension = "";
	private String name = "";

	/**
	 * Splits a path into name and extension, e.g. "/sdcard/docs/plan.v2.pdf" gives extension "pdf"
	 * and name "plan.v2"; a path with no "/" uses the whole string as the name. A null path throws
	 * before any field is set, and the exception is only printed.
	 */
	public void parseFile(String path) {
		try {
			String extension = "";
			String name = "";
			if (path.lastIndexOf(".") != -1) {
				extension = path.substring(path.lastIndexOf(".") + 1,
						path.length());
			}
			name = path.substring(path.lastIndexOf("/") + 1, path.length());
			if (name.lastIndexOf(".") != -1) {
				name = name.substring(0, name.lastIndexOf("."));
			}
			setExtension(extension);
			setName(name);

			File file = new File(path);
			long size = FileSizeUtil.getFileSize(file);
			setSize(size);
			setSizeText(FileSizeUtil.formatSize(size));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
		parseFile(path);
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Takes the extension from the text after the last dot; name, size and path are left
	 * untouched.
	 */
	public void setUrl(String url) {
		this.url = url;
		try {
			String extension = "";
			if (url.lastIndexOf(".") != -1) {
				extension = url.substring(url.lastIndexOf(".") + 1,
						url.length());
			}
			setExtension(extension);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setSizeText(String sizeText) {
		this.sizeText = sizeText;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
		updateImageFlag();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isImage() {
		return image;
	}

	/**
	 * Only jpg, jpeg, png and bmp, in any letter case, count as images.
	 */
	private void updateImageFlag() {
		image = false;
		if ("jpg".equalsIgnoreCase(extension) || "jpeg".equalsIgnoreCase(extension)) {
			image = true;
		}
		if ("png".equalsIgnoreCase(extension)) {
			image = true;
		}
		if ("bmp".equalsIgnoreCase(extension)) {
			image = true;
		}
	}

}
