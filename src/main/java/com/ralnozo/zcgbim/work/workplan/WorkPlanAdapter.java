/*
 * Feeds a list of WorkPlan records to a list view. A row view is inflated once and then reused
 * through the WorkLogViewHolder kept in its tag. The adapter keeps the caller's list object rather
 * than a copy, so it always shows that list's current contents.
 */
package com.ralnozo.zcgbim.work.workplan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnozo.zcgbim.R;

import java.util.ArrayList;
import java.util.List;

public class WorkPlanAdapter extends BaseAdapter{
    private Context context;

    private List<WorkPlan> items = new ArrayList<WorkPlan>();

    public WorkPlanAdapter(Context context, List<WorkPlan> items) {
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
        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        try {
            // With an empty list nothing is bound, and the incoming view, possibly null, is
            // returned as is.
            if (items.size()>0) {
                WorkPlan item = items.get(i);
                WorkLogViewHolder viewHolder;

                // A recycled view always carries the holder set below, so the cast holds only
                // while every row comes from this method.
                if (view != null ) {
                    viewHolder = (WorkLogViewHolder) view.getTag();
                } else {
                    // 使用layoutInflater类，将xml中定义的模板实例化成View
                    LayoutInflater layoutInflater = LayoutInflater.from(context);
                    // 找到listview的模板
                    view = layoutInflater.inflate(R.layout.work_log_list_item, viewGroup, false);
                    viewHolder = new WorkLogViewHolder(context, view);
                    // 给当前listview的条目绑定标签
                    view.setTag(viewHolder);// 相当于给条目对象的某处贴了一个便签，写上了view
                }

                // Binding runs on every call, so a recycled row shows the item at its new position
                // and not the one it held before.
                viewHolder.bind(item);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

}
