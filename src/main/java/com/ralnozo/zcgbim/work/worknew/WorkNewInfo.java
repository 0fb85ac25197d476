/*
 * A plain data holder for one entry: WorkNewView's loader fills id, title, text and publish date
 * from each JSON record, then the list, the featured cards and the detail intents read them back.
 * Every field starts as an empty string instead of null. The content accessors delegate to text.
 * The submit-date and subdate accessors both delegate to publishDate, so setting any one of the
 * three date names overwrites the other two.
 */
package com.ralnozo.zcgbim.work.worknew;

/**
 * 政务信息信息类
 */
public class WorkNewInfo {

    /**
     * Public and not final, so any class can reassign these shared values; the type codes are
     * strings, while the adapter and view take their mode as an int.
     */
    public static String shareTypeKey = "zxcgb_work_share_type"; //传递数据用的key
    public static String typeOne = "1";
    public static String typeTwo = "2";
    public static String typeThree = "3";
    /**
     * 图片地址的前缀
     */
    private String imagePrefix = "";
    /**
     * 图片地址
     */
    private String imageUrl = "";

    /**
     * 标题
     */
    private String title = "";

    /**
     * 内容
     */
    private String text = "";

    /**
     * 发布时间
     */
    private String publishDate = "";
    /**
     * 政务信息id
     */
    private String infoId = "";

    public String getImagePrefix() {
        return imagePrefix;
    }

    public void setImagePrefix(String imagePrefix) {
        this.imagePrefix = imagePrefix;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Alias over the text field: reading or writing content is the same as reading or writing
     * text.
     */
    public String getContent() {
        return getText();
    }

    public void setContent(String content) {
        setText(content);
    }

    /**
     * Alias over publishDate, like getSubdate below; all three names share that one field.
     */
    public String getSubmitDate() {
        return getPublishDate();
    }

    public void setSubmitDate(String submitDate) {
        setPublishDate(submitDate);
    }

    public String getSubdate() {
        return getPublishDate();
    }

    public void setSubdate(String subdate) {
        setPublishDate(subdate);
    }

    public String getPublishDate() {
        return publishDate;
    }

    public void setPublishDate(String publishDate) {
        this.publishDate = publishDate;
    }

    public String getInfoId() {
        return infoId;
    }

    public void setInfoId(String infoId) {
        this.infoId = infoId;
    }

}
