/*
 * Feeds the mien items into a ListView, drawing each row with the news list row layout and holder.
 * The constructor keeps the caller's list itself, not a copy, so the owner can add to it and call
 * notifyDataSetChanged to show the new rows. Each row's holder is made once for each newly
 * inflated view, stored as that view's tag, and rebound with the item and a default image on every
 * call.
 */
package com.ralnozo.zcgbim.work.workmien;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.work.worknew.WorkNewInfo;
import com.ralnozo.zcgbim.work.worknew.WorkNewListItemHolder;

import java.util.ArrayList;
import java.util.List;

public class WorkMienAdapter extends BaseAdapter {
    private Context context;
    private List<WorkMienInfo> items = new ArrayList<>();
    private ImageLoader photoLoader;

    public WorkMienAdapter(Context context, List<WorkMienInfo> items, ImageLoader photoLoader) {
        this.context = context;
        // Replaces the empty list from the field initializer; from here on the adapter reads
        // whatever the caller's list holds.
        this.items = items;
        this.photoLoader = photoLoader;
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
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        try {
            if (items.size() > 0) {
                WorkNewInfo info = items.get(i);
                WorkNewListItemHolder holder = null;
                // A recycled view already carries its holder in its tag, so inflation and view
                // lookup happen only for new rows.
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.work_main_new_list_item, viewGroup, false);
                    holder = new WorkNewListItemHolder(context, convertView, photoLoader);
                    convertView.setTag(holder);
                } else {
                    holder = (WorkNewListItemHolder) convertView.getTag();
                }
                holder.bindData(i, info, R.drawable.work_mien_default_image);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }
}
