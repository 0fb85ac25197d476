/*
 * A list adapter that renders NoticeItem rows from the list passed in by the caller, without
 * copying it, so changes to that list appear after notifyDataSetChanged. Rows are inflated once
 * and then reused through a NoticeItemHolder kept in each row's tag.
 */
package com.ralnozo.zcgbim.notice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnozo.zcgbim.R;

import java.util.ArrayList;
import java.util.List;

public class NoticeAdapter extends BaseAdapter {

    private Context context;

    private List<NoticeItem> items = new ArrayList<NoticeItem>();

    public NoticeAdapter(Context context, List<NoticeItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an item's id changes when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NoticeItemHolder holder = null;
        try {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.notice_list_item, parent, false);
                holder = new NoticeItemHolder(context, convertView);
                // Keeping the holder in the tag lets recycled rows skip the findViewById lookups.
                convertView.setTag(holder);
            } else {
                holder = (NoticeItemHolder) convertView.getTag();
            }
            holder.bind(items.get(position));
        } catch (Exception e) {
            // Any failure is logged, and the row view is still returned as it stands.
            e.printStackTrace();
        }
        return convertView;
    }

}
