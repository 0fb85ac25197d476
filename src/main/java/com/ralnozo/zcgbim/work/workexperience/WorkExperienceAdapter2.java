/*
 * Supplies work-experience rows to a ListView, inflating work_main_new_list_item once per row and
 * keeping a WorkNewListItemHolder in the row's tag for reuse. The constructor keeps the caller's
 * list itself, not a copy, so the owner can add to that list and call notifyDataSetChanged to
 * refresh the rows.
 */
package com.ralnozo.zcgbim.work.workexperience;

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

public class WorkExperienceAdapter2 extends BaseAdapter {
    private Context context;
    private ImageLoader imageLoader;
    private List<WorkExperience> items = new ArrayList<>();

    public WorkExperienceAdapter2(Context context, List<WorkExperience> items, ImageLoader loader) {
        this.context = context;
        this.items = items;
        this.imageLoader = loader;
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
    public View getView(int i, View view, ViewGroup viewGroup) {
        try {
            // Binding is skipped when the list is empty, and the incoming view is returned as it
            // came.
            if (items.size() > 0) {
                // WorkExperience entries are used as WorkNewInfo, so the shared holder can bind
                // them.
                WorkNewInfo item = items.get(i);
                WorkNewListItemHolder holder;
                // A recycled row already carries the holder stored in its tag when it was first
                // inflated, so the view lookups are not repeated.
                if (view != null) {
                    holder = (WorkNewListItemHolder) view.getTag();
                } else {
                    LayoutInflater inflater = LayoutInflater.from(context);
                    view = inflater.inflate(R.layout.work_main_new_list_item, viewGroup, false);
                    holder = new WorkNewListItemHolder(context, view, imageLoader);
                    view.setTag(holder);
                }

                holder.bindData(i, item, R.drawable.work_experience_default_image);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }
}
