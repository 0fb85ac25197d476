/*
 * Adapts the list of attendance records to a ListView, reusing row views together with their
 * holders.
 */
package com.ralnozo.zcgbim.work.worksign;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnozo.zcgbim.R;

import java.util.ArrayList;
import java.util.List;

public class WorkSignMoreAdapter extends BaseAdapter {
    private List<AttendanceRecord> items = new ArrayList<>();
    private Context context;

    /**
     * Keeps the caller's list itself, not a copy, so rows added to it appear after
     * notifyDataSetChanged.
     */
    public WorkSignMoreAdapter(Context context, List<AttendanceRecord> items) {
        this.context = context;
        this.items = items;
    }

    @Override public int getCount() {
        return items.size();
    }

    @Override public Object getItem(int position) {
        return items.get(position);
    }

    @Override public long getItemId(int position) {
        return 0;
    }

    /**
     * A row is inflated only when there is no view to reuse, and its holder is stored as the tag
     * so a recycled view gets it back without new lookups. If the list is empty, nothing is
     * inflated and convertView is returned as passed.
     */
    @Override public View getView(int position, View convertView, ViewGroup parent) {
        try {
            if (items.size() > 0) {
                WorkSignItemHolder holder = null;
                AttendanceRecord record = items.get(position);
                if (convertView != null) {
                    holder = (WorkSignItemHolder) convertView.getTag();
                } else {
                    convertView = LayoutInflater.from(context).inflate(R.layout.work_sign_more_view_list_item, parent, false);
                    holder = new WorkSignItemHolder(context, convertView);
                    convertView.setTag(holder);
                }
                holder.bind(record);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }
}
