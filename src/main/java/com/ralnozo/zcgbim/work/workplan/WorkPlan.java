/*
 * Holds one work plan record as plain fields, and routes the inherited WorkNewInfo title, text and
 * publish-date accessors to its own title, content and subdate fields. Every string field starts
 * as an empty string rather than null. parseAttachments turns a comma-separated URL string into
 * LogFile entries. getAttachments hands out that same list object, so callers that add to it or
 * remove from it change this plan's attachments.
 */
package com.ralnozo.zcgbim.work.workplan;

import android.text.TextUtils;

import com.ralnozo.app.work.worklog.LogFile;
import com.ralnozo.zcgbim.work.worknew.WorkNewInfo;

import java.util.ArrayList;
import java.util.List;

public class WorkPlan extends WorkNewInfo {
    private String id = "";
    private String ocid = "";
    private String outCompanyName = "";// 外部单位名称
    private String icid = "";
    private String inCompanyName = "";// 内部单位名称
    private String title = "";// 标题
    private String content = "";// 内容
    private String subdate = "";// 日期
    private String memo = "";
    private String remark = "";
    private int planType;
    private int selfRecommend;

    public int getSelfRecommend() {
        return selfRecommend;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSelfRecommend(int selfRecommend) {
        this.selfRecommend = selfRecommend;
    }

    public int getPlanType() {
        return planType;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setPlanType(int planType) {
        this.planType = planType;
    }

    public String getMemo() {
        return memo;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setOcid(String ocid) {
        this.ocid = ocid;
    }

    public String getOcid() {
        return ocid;
    }

    public void setOutCompanyName(String outCompanyName) {
        this.outCompanyName = outCompanyName;
    }

    public String getOutCompanyName() {
        return outCompanyName;
    }

    public void setIcid(String icid) {
        this.icid = icid;
    }

    public String getIcid() {
        return icid;
    }

    public void setInCompanyName(String inCompanyName) {
        this.inCompanyName = inCompanyName;
    }

    public String getInCompanyName() {
        return inCompanyName;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Text and content are one value under two names: getText reads content and setText writes it.
     */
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
        return subdate;
    }

    @Override
    public void setPublishDate(String date) {
        this.subdate = date;
    }

    // 上传的记录
    private List<LogFile> attachments = new ArrayList<LogFile>();

    public List<LogFile> getAttachments() {
        return attachments;
    }

    /**
     * Null or empty input returns before clear(), so the existing attachments stay. Otherwise the
     * list is replaced, and each entry gets only a URL. Example: "a,,b" gives three entries with
     * URLs "a", "" and "b", while "a,b," gives two, because split drops only trailing empty parts.
     */
    public void parseAttachments(String strs) {
        try {
            if (TextUtils.isEmpty(strs)) {
                return;
            }
            attachments.clear();
            String[] strArr = strs.split(",");
            for (int i = 0; i < strArr.length; i++) {
                LogFile item = new LogFile();
                item.setUrl(strArr[i]);
                attachments.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
