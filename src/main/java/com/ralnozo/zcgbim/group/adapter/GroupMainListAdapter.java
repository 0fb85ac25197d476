/*
 * Supplies one row per group, each filled by a GroupInfoItemHolder kept in the row's view tag so
 * recycled rows reuse it.
 */
package com.ralnozo.zcgbim.group.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.group.holder.GroupInfo;
import com.ralnozo.zcgbim.group.holder.GroupInfoItemHolder;

import java.util.List;

public class GroupMainListAdapter extends BaseAdapter {
    private Context context;
    private List<GroupInfo> groups;
    public ImageLoader photoLoader;

    public GroupMainListAdapter(Context context, List<GroupInfo> groups) {
        this.context = context;
        // Keeps the list object passed in, not a copy. When GroupManager installs a new list, an
        // adapter built on the old object keeps showing that object's contents.
        this.groups = groups;
        this.photoLoader = new ImageLoader(context);
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        try {
            // An empty list builds no row and returns convertView unchanged.
            if (this.groups.size() > 0) {
                GroupInfo group = this.groups.get(position);
                GroupInfoItemHolder holder = null;
                if (view != null) {
                    // The tag was set when the view was inflated below, so the cast finds this
                    // adapter's holder type.
                    holder = (GroupInfoItemHolder) view.getTag();
                } else {
                    view = LayoutInflater.from(this.context).inflate(R.layout.group_main_list_item, parent, false);
                    holder = new GroupInfoItemHolder(this.context, view, this);
                    view.setTag(holder);
                }
                // Binding runs on every call, recycled rows included, so each row shows the group
                // at its current position.
                holder.bind(group);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }
}
