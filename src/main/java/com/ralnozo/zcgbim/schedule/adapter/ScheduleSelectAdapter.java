/*
 * Feeds a contact-selection list from UserInfo entries and builds the map from sort key to first
 * row that a FriendQuickAlphabeticBar uses. The map is built once in the constructor and is not
 * rebuilt when the list changes. Rows come from schedule_select_list_item, each with a
 * ScheduleItemHolder tag that receives this adapter. Each bind gets the row's sort key and the
 * previous row's sort key.
 */
package com.ralnozo.zcgbim.schedule.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.schedule.activity.ScheduleSelectListActivity;
import com.ralnozo.zcgbim.schedule.model.ScheduleItemHolder;
import com.ralnozo.zcgbim.friend.view.FriendQuickAlphabeticBar;

import java.util.HashMap;
import java.util.List;

public class ScheduleSelectAdapter extends BaseAdapter {
    public ScheduleSelectListActivity activity;
    private List<UserInfo> contacts;
    private HashMap<String, Integer> alphaIndexer;

    /**
     * Public, and the adapter itself is passed to every holder.
     */
    public ImageLoader photoLoader;

    public ScheduleSelectAdapter(ScheduleSelectListActivity ctx, List<UserInfo> list, FriendQuickAlphabeticBar bar) {
        activity = ctx;
        contacts = list;
        alphaIndexer = new HashMap<String, Integer>();
        photoLoader = new ImageLoader(ctx);
        // 记录每个索引字母第一次出现的位置
        for (int i = 0; i < contacts.size(); i++) {
            String currentStr = contacts.get(i).getSortKey();
            if (alphaIndexer.containsKey(currentStr)) {
            } else {
                alphaIndexer.put(currentStr, i);
            }
        }
        bar.setAlphaIndexer(alphaIndexer);

    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            UserInfo contact;
            ScheduleItemHolder holder;
            // With an empty list, the recycled view, possibly null, is returned unbound.
            // Exceptions are printed and the view is returned as it stands.
            if (contacts.size() > 0) {
                contact = contacts.get(position);
                if (convertView != null) {
                    holder = (ScheduleItemHolder) convertView.getTag();
                } else {
                    convertView = LayoutInflater.from(activity).inflate(R.layout.schedule_select_list_item,
                            parent, false);
                    holder = new ScheduleItemHolder(activity, convertView, this);
                    convertView.setTag(holder);
                }
                // Row 0 gets a single space as the previous key, because no row comes before it.
                holder.bind(contact, contact.getSortKey(), position - 1 >= 0 ? contacts.get(position - 1).getSortKey() : " ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }
}
