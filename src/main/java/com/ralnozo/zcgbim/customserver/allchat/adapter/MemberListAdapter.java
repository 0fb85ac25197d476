/*
 * Shows the members for a multi-person invite in a list, one reusable row per member, with letter
 * section headers. The constructor scans the member list once to map each sort key to the index of
 * its first member. It hands that map to the alphabetic bar so a touched letter can scroll the
 * list. getView reuses rows through a MemberViewHolder kept in the view tag. It passes the row's
 * sort key and the previous row's key, and the holder shows a header only where the key changes,
 * so the list should already be ordered by sort key.
 */
package com.ralnozo.zcgbim.customserver.allchat.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.customserver.allchat.MultAllSelectMemberActivity;
import com.ralnozo.zcgbim.customserver.allchat.holder.MemberViewHolder;
import com.ralnozo.zcgbim.customserver.allchat.view.MultAllQuickAlphabeticBar;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;

import java.util.HashMap;
import java.util.List;

/**
 * 多人邀请,适配器
 */
public class MemberListAdapter extends BaseAdapter {
    private List<UserInfo> members;
    public MultAllSelectMemberActivity activity;
    /**
     * Maps each sort key to its first list index; the bar receives this same map object, not a
     * copy made here.
     */
    private HashMap<String, Integer> alphaIndexer;
    public ImageLoader photoLoader;

    public MemberListAdapter(MultAllSelectMemberActivity activity,
                             List<UserInfo> members, MultAllQuickAlphabeticBar alpha) {
        this.activity = activity;
        this.members = members;
        this.alphaIndexer = new HashMap<String, Integer>();
        this.photoLoader = new ImageLoader(activity);
        // 记录每个首字母第一次出现的位置
        for (int i = 0; i < members.size(); i++) {
            String key = members.get(i).getSortKey();
            if (!alphaIndexer.containsKey(key)) {
                alphaIndexer.put(key, i);
            }
        }
        alpha.setAlphaIndexer(alphaIndexer);

    }

    @Override
    public int getCount() {
        return this.members.size();
    }

    @Override
    public Object getItem(int position) {
        return this.members.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row's position doubles as its id, so ids are not stable if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // With an empty list no row is built and the incoming convertView is returned
            // unchanged.
            if (this.members.size() > 0) {
                final UserInfo member = members.get(position);
                MemberViewHolder viewHolder;
                if (null != convertView) {
                    viewHolder = (MemberViewHolder) convertView.getTag();
                } else {
                    convertView = LayoutInflater.from(activity).inflate(
                            R.layout.group_select_list_item, parent, false);
                    viewHolder = new MemberViewHolder(activity,
                            convertView, this);
                    convertView.setTag(viewHolder);
                }
                // Row 0 is compared against " ", so the first row shows its header unless its own
                // key is " "; a row whose key equals the one above hides its header.
                viewHolder.bind(member, member.getSortKey(),
                        (position - 1) >= 0 ? members.get(position - 1).getSortKey() : " ");
            }
        } catch (Exception e) {
            // Any failure while binding is printed and the row is still returned, possibly only
            // partly filled.
            e.printStackTrace();
        }
        return convertView;
    }
}
