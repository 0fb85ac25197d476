/*
 * Feeds a ListView with one row per WorkLog from the list handed to the constructor. getView
 * inflates a row the first time, keeps a WorkLogItemHolder in the row's tag, and on reuse takes
 * that holder back so bind only refills the existing views.
 */
package com.ralnozo.app.work.worklog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnozo.zcgbim.R;

import java.util.ArrayList;
import java.util.List;

public class WorkLogAdapter extends BaseAdapter {

    private List<WorkLog> logs = new ArrayList<WorkLog>();
    private Context context;

    public WorkLogAdapter(Context context, List<WorkLog> logs) {
        this.context = context;
        // The caller's list is kept by reference, so adding to it and then calling
        // notifyDataSetChanged updates the rows.
        this.logs = logs;
    }

    @Override
    public int getCount() {
        return logs.size();
    }

    @Override
    public Object getItem(int position) {
        return logs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // With an empty list nothing is inflated and convertView is returned as it was passed
            // in.
            if (logs.size() > 0) {
                WorkLog info = logs.get(position);
                WorkLogItemHolder holder = null;
                if (convertView != null) {
                    holder = (WorkLogItemHolder) convertView.getTag();
                } else {
                    convertView = LayoutInflater.from(context).inflate(R.layout.work_log_list_item, parent, false);
                    holder = new WorkLogItemHolder(context, convertView);
                    convertView.setTag(holder);
                }
                holder.bind(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }
}
