/*
 * Feeds a list of work-experience records to a list view. A row layout is inflated only when no
 * recycled view is offered, and each row keeps its holder in the view tag. The holder then binds
 * each record to its row.
 */
package com.ralnozo.zcgbim.work.workexperience;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnozo.zcgbim.R;

import java.util.ArrayList;
import java.util.List;

public class WorkExperienceAdapter extends BaseAdapter {
    /**
     * The constructor replaces this with the caller's list, so later changes to that list show
     * once the view refreshes.
     */
    private List<WorkExperience> items = new ArrayList<>();
    private Context context;

    public WorkExperienceAdapter(Context context, List<WorkExperience> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            if (items.size() > 0) {
                WorkExperience item = items.get(position);
                WorkExperienceViewHolder holder;
                if (convertView != null) {
                    // A recycled row already carries the holder set below, so no inflate or view
                    // lookup is repeated.
                    holder = (WorkExperienceViewHolder) convertView.getTag();
                } else {
                    convertView = LayoutInflater.from(context).inflate(R.layout.work_log_list_item, parent, false);
                    holder = new WorkExperienceViewHolder(context, convertView);
                    convertView.setTag(holder);
                }

                holder.bind(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }
}
