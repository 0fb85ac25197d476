/*
 * Turns a list of UserInfo into rows of group_select_list_item, each backed by a MemberViewHolder
 * kept in the row view's tag. The constructor maps each sort key to the position of its first
 * member and gives that map to the alphabet bar for jumping to a letter. getView passes each row
 * its own sort key and the previous row's, so headers and the index match only when members are
 * ordered by sort key.
 */
package com.ralnozo.zcgbim.customserver.video.member;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.customserver.video.MultSelectMemberActivity;
import com.ralnozo.zcgbim.customserver.video.holder.MemberViewHolder;
import com.ralnozo.zcgbim.customserver.video.view.MultVideoQuickAlphabeticBar;

import java.util.HashMap;
import java.util.List;

public class MemberListAdapter extends BaseAdapter {
    public MultSelectMemberActivity activity;
    private List<UserInfo> members;
    /**
     * Sort key to the first position holding it; filled once in the constructor and not updated if
     * the list changes.
     */
    private HashMap<String, Integer> alphaIndex;
    /**
     * Public so that each MemberViewHolder shares this single loader.
     */
    public ImageLoader imageLoader;

    public MemberListAdapter(MultSelectMemberActivity activity, List<UserInfo> friends, MultVideoQuickAlphabeticBar bar) {
        this.activity = activity;
        this.members = friends;
        this.alphaIndex = new HashMap<String, Integer>();
        imageLoader = new ImageLoader(activity);
        // Only the first occurrence of a key is stored: keys A, A, B give {A=0, B=2}.
        for (int i = 0; i < members.size(); i++) {
            String currentAlpha = members.get(i).getSortKey();
            if (!alphaIndex.containsKey(currentAlpha)) {
                alphaIndex.put(currentAlpha, i);
            }
        }
        bar.setAlphaIndexer(alphaIndex);
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, so ids shift if the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        MemberViewHolder holder;
        try {
            if (members.size() > 0) {
                UserInfo user = members.get(position);
                if (convertView != null) {
                    holder = (MemberViewHolder) convertView.getTag();
                } else {
                    convertView = LayoutInflater.from(activity).inflate(R.layout.group_select_list_item, parent, false);
                    holder = new MemberViewHolder(activity, convertView, this);
                    convertView.setTag(holder);
                }
                String currentAlpha = user.getSortKey();
                // The first row compares against a single space, so its header shows unless its
                // own sort key is exactly " ".
                String previousAlpha = " ";
                if (position - 1 >= 0) {
                    previousAlpha = members.get(position - 1).getSortKey();
                }
                holder.bind(user, currentAlpha, previousAlpha);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }
}
