/*
 * Holds one forward target, either a person or a group: display name, avatar fields, selected and
 * blocked flags, and a search key used alongside the name when filtering. Matching strips spaces
 * from the keyword. It then accepts a hit in the name, in the name with spaces removed, or in the
 * search key as stored, upper-cased or lower-cased.
 */
package com.ralnozo.zcgbim.customserver.forward;

import android.annotation.SuppressLint;

public class ForwardTargetItem
{
    private String id;
    private String name;
    private String avatarUrl;
    private String avatarPath;
    private boolean selected;
    private boolean blocked;
    /**
     * Starts empty so matchesSearch works before setSearchKey is called.
     */
    private String searchKey = "";
    private String remark;
    private boolean isGroup;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getAvatarUrl()
    {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl)
    {
        this.avatarUrl = avatarUrl;
    }

    public String getAvatarPath()
    {
        return avatarPath;
    }

    public void setAvatarPath(String avatarPath)
    {
        this.avatarPath = avatarPath;
    }
    public boolean isSelected ()
    {
        return selected;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public boolean isBlocked ()
    {
        return blocked;
    }

    public void setBlocked(boolean blocked)
    {
        this.blocked = blocked;
    }

    public String getRemark ()
    {
        return remark;
    }

    public void setRemark(String remark)
    {
        this.remark = remark;
    }

    public boolean isGroup()
    {
        return isGroup;
    }

    public void setGroup(boolean isGroup)
    {
        this.isGroup = isGroup;
    }

    /**
     * Removes all spaces. If null is passed, replaceAll throws, the exception is printed, and null
     * is stored.
     */
    public void setSearchKey(String searchKey)
    {
        try
        {
            searchKey = searchKey.replaceAll(" ", "");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        this.searchKey = searchKey;
    }

    /**
     * The keyword is not case-folded, so only the search key's case variants help. For example,
     * with name "Zhang San", key "zs" and keyword "Z S", the keyword becomes "ZS", the name checks
     * fail, and "zs" upper-cased contains "ZS", so the result is true. A null keyword or name is
     * printed and returns false.
     */
    @SuppressLint("DefaultLocale")
    public boolean matchesSearch(String keyword)
    {
        try
        {
            keyword = keyword.replaceAll(" ", "");
            return name.contains(keyword)
                    || name.replaceAll(" ", "").contains(keyword)
                    || searchKey.contains(keyword)
                    || searchKey.toUpperCase().contains(keyword)
                    || searchKey.toLowerCase().contains(keyword);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }
}
