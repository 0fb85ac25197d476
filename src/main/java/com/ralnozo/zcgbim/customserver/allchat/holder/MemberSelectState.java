package com.ralnozo.zcgbim.customserver.allchat.holder;

/**
 * 成员选择状态
 */
public class MemberSelectState {
    private String label = "";
    private int groupIndex = 0;
    private int subIndex = 0;
    private int itemIndex = 0;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isGroupIndexZero() {
        return this.groupIndex == 0;
    }

    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

    public boolean isSubIndexZero() {
        return this.subIndex == 0;
    }

    public void setSubIndex(int subIndex) {
        this.subIndex = subIndex;
    }

    public boolean isItemIndexZero() {
        return this.itemIndex == 0;
    }

    public void setItemIndex(int itemIndex) {
        this.itemIndex = itemIndex;
    }

    public String toKey() {
        return this.label + "_" + this.groupIndex + "_" + this.subIndex + "_"
                + this.itemIndex;
    }
}
