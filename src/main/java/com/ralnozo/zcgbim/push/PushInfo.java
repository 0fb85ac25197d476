/*
 * Serializable holder for one push entry: title, content, link, icon, time, type, extra text and
 * an enabled flag, read and written through getters and setters.
 */
package com.ralnozo.zcgbim.push;

import java.io.Serializable;

public class PushInfo implements Serializable {
    /**
     * Every field starts non-null. String getters return empty text and isEnabled returns false
     * until a setter runs.
     */
    private boolean enabled = false;
    private String title = "";
    private String content = "";
    private String link = "";
    private String icon = "";
    private long time = 0;
    private String type = "";
    private String extra = "";

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLink() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
