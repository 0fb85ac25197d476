/*
 * Feeds a list view of UserInfo entries, inflating rows from ding_unread_list_item and binding
 * each through a DingRecipientItem kept as the row's tag.
 */
package com.ralnozo.zcgbim.schedule.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.schedule.model.DingRecipientItem;

import java.util.ArrayList;
import java.util.List;

public class ScheduleUnreadAdapter extends BaseAdapter{
    /** 上下文对象 */
    private Context context;
    /** 图片加载工具 */
    public ImageLoader photoLoader;
    /**
     * The initial empty list is replaced by the constructor's argument, which is kept rather than
     * copied; a null argument makes getCount throw.
     */
    private List<UserInfo> users = new ArrayList<UserInfo>();


    public ScheduleUnreadAdapter(Context context, List<UserInfo> users) {
        super();
        this.context = context;
        // One loader is made per adapter and handed to every holder it creates.
        photoLoader = new ImageLoader(context);
        this.users = users;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            UserInfo contact;
            DingRecipientItem holder;
            // With an empty list, the recycled view, possibly null, is returned unbound. Any
            // exception is printed and the view is returned as it stands.
            if (users.size() > 0) {
                contact = users.get(position);
                // A recycled row reuses the holder in its tag, so it keeps the shared loader.
                if (convertView != null) {
                    holder = (DingRecipientItem) convertView.getTag();
                } else {
                    convertView = LayoutInflater.from(context).inflate(R.layout.ding_unread_list_item, parent, false);
                    holder = new DingRecipientItem(this.context, convertView, photoLoader);
                    convertView.setTag(holder);
                }
                holder.bind(contact);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }
}
