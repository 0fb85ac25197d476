/*
 * Data holder for one work-mien item built on WorkNewInfo, whose title, text and publish date
 * accessors it overrides to use its own fields. setWorkLogIds turns a comma-separated string into
 * LogFile entries that carry only a URL. applyFirstMarkedItem copies the first image entry's path
 * and URL into the inherited image fields.
 */
package com.ralnozo.zcgbim.work.workmien;

import android.text.TextUtils;

import com.ralnozo.app.work.worklog.LogFile;
import com.ralnozo.zcgbim.work.worknew.WorkNewInfo;

import java.util.ArrayList;
import java.util.List;

public class WorkMienInfo extends WorkNewInfo {

    private String workMienId = "";
    private String title = "";
    private String content = "";
    private String time = "";
    // 存放文件id
    private List<LogFile> workLogs = new ArrayList<LogFile>();

    // 出发单位
    private String outCompany = "";
    // 到达单位
    private String inCompany = "";
    // 至公报道人
    private String reportPerson = "";

    public void setWorkMienId(String id) {
        this.workMienId = id;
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
        return content;
    }

    @Override
    public void setText(String text) {
        this.content = text;
    }

    @Override
    public String getPublishDate() {
        return time;
    }

    @Override
    public void setPublishDate(String publishDate) {
        this.time = publishDate;
    }

    public List<LogFile> getWorkLogs() {
        return workLogs;
    }

    public void setOutCompany(String outCompany) {
        this.outCompany = outCompany;
    }

    public void setInCompany(String inCompany) {
        this.inCompany = inCompany;
    }

    public void setReportPerson(String reportPerson) {
        this.reportPerson = reportPerson;
    }

    /**
     * Empty or null input leaves the current list unchanged; otherwise the list is replaced.
     * Splitting follows String.split: "a,b" gives two entries, "a,,b" gives three with an empty
     * middle URL, and a trailing comma adds nothing.
     */
    public void setWorkLogIds(String logStr) {
        try {
            if (!TextUtils.isEmpty(logStr)) {
                workLogs.clear();
                String[] strs = logStr.split(",");
                for (int i = 0; i < strs.length; i++) {
                    LogFile file = new LogFile();
                    file.setUrl(strs[i]);
                    workLogs.add(file);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops at the first entry whose isImage is true, setting the image URL from its local path
     * and the prefix from its remote URL; with no image entry nothing changes.
     */
    public void applyFirstMarkedItem() {
        for (int i = 0; i < workLogs.size(); i++) {
            if (workLogs.get(i).isImage()) {
                setImageUrl(workLogs.get(i).getPath());
                setImagePrefix(workLogs.get(i).getUrl());
                break;
            }
        }
    }
}
