/*
 * Holds one work-experience record: ids and names of an outgoing and an incoming company, title,
 * body text, publish date, a recommended flag, a category and its attachment list. Title, text and
 * publish date override the parent's accessors and are kept in fields of this class. parseFileUrls
 * rebuilds the attachments from a comma-joined URL string. updateCover then copies the first image
 * attachment into the parent's image fields.
 */
package com.ralnozo.zcgbim.work.workexperience;

import android.text.TextUtils;

import com.ralnozo.app.work.worklog.LogFile;
import com.ralnozo.zcgbim.work.worknew.WorkNewInfo;

import java.util.ArrayList;
import java.util.List;

public class WorkExperience extends WorkNewInfo {
    /**
     * The editing screen compares this with 1: the value 1 checks the yes radio, and any other
     * value checks the no radio.
     */
    private int recommended;
    private int category;
    private String experienceId = "";
    private String outCompanyId = "";
    private String outCompanyName = "";
    private String inCompanyId = "";
    private String inCompanyName = "";
    private String title = "";
    private String content = "";
    private String date = "";
    private String coverUrl = "";
    private String coverPath = "";
    /**
     * getFiles hands out this same list object, so callers that change it also change this record.
     */
    private List<LogFile> files = new ArrayList<>();

    public int getRecommended() {
        return recommended;
    }

    public void setRecommended(int recommended) {
        this.recommended = recommended;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setCoverPath(String coverPath) { this.coverPath = coverPath; }

    public String getCoverUrl() {
        return this.coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getExperienceId() {
        return experienceId;
    }

    public void setExperienceId(String experienceId) {
        this.experienceId = experienceId;
    }

    public String getOutCompanyId() {
        return outCompanyId;
    }

    public void setOutCompanyId(String outCompanyId) {
        this.outCompanyId = outCompanyId;
    }

    public String getOutCompanyName() {
        return outCompanyName;
    }

    public void setOutCompanyName(String outCompanyName) {
        this.outCompanyName = outCompanyName;
    }

    public String getInCompanyId() {
        return inCompanyId;
    }

    public void setInCompanyId(String inCompanyId) {
        this.inCompanyId = inCompanyId;
    }

    public String getInCompanyName() {
        return inCompanyName;
    }

    public void setInCompanyName(String inCompanyName) {
        this.inCompanyName = inCompanyName;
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
        return this.content;
    }

    @Override
    public void setText(String text) {
        this.content = text;
    }

    @Override
    public String getPublishDate() {
        return date;
    }

    @Override
    public void setPublishDate(String date) {
        this.date = date;
    }

    public List<LogFile> getFiles() {
        return files;
    }

    /**
     * Null or empty input returns at once and keeps the old list. Otherwise every attachment is
     * replaced by one URL-only LogFile per comma piece, so "a.jpg,b.pdf" gives two files. An empty
     * piece between commas, as in "a,,b", still becomes a file, but String.split drops trailing
     * empty pieces.
     */
    public void parseFileUrls(String fileUrlString) {
        if (TextUtils.isEmpty(fileUrlString)) return;
        try {
            files.clear();
            String[] urlArray = fileUrlString.split(",");
            for (int i = 0; i < urlArray.length; i++) {
                LogFile newFile = new LogFile();
                newFile.setUrl(urlArray[i]);
                files.add(newFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Scans in list order and stops at the first image, passing its local path to setImageUrl and
     * its URL to setImagePrefix. With no image in the list, the parent's image fields stay as they
     * were.
     */
    public void updateCover() {
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).isImage()) {
                this.setImageUrl(files.get(i).getPath());
                this.setImagePrefix(files.get(i).getUrl());
                break;
            }
        }
    }
}
