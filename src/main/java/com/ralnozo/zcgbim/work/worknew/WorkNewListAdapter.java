/*
 * Supplies the rows for WorkNewView's list. It keeps the caller's list object itself, so entries
 * the caller appends show up after notifyDataSetChanged. For each row it either inflates a new
 * layout and stores a WorkNewListItemHolder in its tag, or reuses a recycled view's holder, and
 * then has the holder bind the entry. The mode decides which placeholder drawable id is handed to
 * the holder.
 */
package com.ralnozo.zcgbim.work.worknew;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class WorkNewListAdapter extends BaseAdapter {


    private Context context;
    private List<WorkNewInfo> items = new ArrayList<WorkNewInfo>();

    private ImageLoader imageLoader;

    private int mode;// 1 政策规定，4 他山之石

    public WorkNewListAdapter(Context context, List<WorkNewInfo> items, ImageLoader imageLoader, int type) {
        this.context = context;
        // Stores the reference, not a copy; the caller's later additions and clears change what
        // getCount and getView see.
        this.items = items;
        this.imageLoader = imageLoader;
        this.mode = type;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Every row reports id 0, so click listeners must find the entry by position, as WorkNewView
     * does.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Any exception, such as a position past the end of the list, is printed and dropped, and
        // convertView is returned as it stands, possibly null.
        try {
            if (items.size() > 0) {
                WorkNewInfo item = items.get(position);
                WorkNewListItemHolder holder = null;
                // A recycled view already carries the holder set on it at first inflation, so the
                // view lookups in the holder are not repeated.
                if (convertView != null) {
                    holder = (WorkNewListItemHolder) convertView.getTag();
                } else {
                    convertView = LayoutInflater.from(context).inflate(R.layout.work_main_new_list_item, parent, false);
                    holder = new WorkNewListItemHolder(context, convertView, imageLoader);
                    convertView.setTag(holder);
                }
                // Mode 1 selects the policy placeholder, mode 4 the other-stone placeholder, and
                // any other value passes 0; for example mode 2 gives 0.
                holder.bindData(position, item, mode == 1 ? R.drawable.work_policy_default_image : (mode == 4
                        ? R.drawable.work_otherstone_default_image : 0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }
}
