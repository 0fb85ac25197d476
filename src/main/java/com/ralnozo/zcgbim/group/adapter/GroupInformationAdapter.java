/*
 * Supplies rows for a member list followed by one extra slot, or two when showFooter is set, and
 * the extra slots get a null user. getView reuses or inflates a row with a GroupAddItemHolder in
 * its tag, then tells the holder whether the footer is on and whether this is the last position.
 */
package com.ralnozo.zcgbim.group.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.group.holder.GroupAddItemHolder;

import java.util.List;

public class GroupInformationAdapter extends BaseAdapter {
    private Context context;
    private List<UserInfo> users;
    public boolean showFooter = false;
    public ImageLoader photoLoader;

    public GroupInformationAdapter(Context context, List<UserInfo> users, boolean showFooter) {
        this.context = context;
        this.users = users;
        this.showFooter = showFooter;
        photoLoader = new ImageLoader(context);
    }

    @Override
    public int getCount() {
        // Example: three users give 4 slots, or 5 with the footer, and positions 3 and up have no
        // user.
        return this.showFooter ? users.size() + 2 : users.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Slots past the members report null as their item.
        return (position < users.size()) ? users.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        try {
            UserInfo user = (position < this.users.size()) ? this.users.get(position) : null;
            GroupAddItemHolder holder;
            if (view != null) {
                holder = (GroupAddItemHolder) view.getTag();
            } else {
                view = LayoutInflater.from(this.context).inflate(R.layout.group_information_item, parent, false);
                holder = new GroupAddItemHolder(this.context, view, this);
                view.setTag(holder);
            }
            // The last flag is true only for position getCount() - 1, e.g. position 4 of 5. The
            // holder receives a null user for every slot past the members.
            holder.bind(user, showFooter, position == (getCount() - 1));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }
}
