/*
 * A plain mutable record for one notice: server id, title, date text, target URL and a read flag,
 * which NoticeActicity sets locally when the notice is opened.
 */
package com.ralnozo.zcgbim.notice;

public class NoticeItem {

    private String id;
    private String title;
    private String date;
    private String url;

    /**
     * False until it is set; the list parser fills it from the isread field.
     */
    private boolean read;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
