/*
 * Shows every user in the caller's list, with no filtering or section index. Each row is bound
 * through NewFriendViewHolder, which also handles the row's add button.
 */
package com.ralnozo.zcgbim.friend.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.friend.holder.NewFriendViewHolder;

import java.util.List;

public class FriendNewListAdapter extends BaseAdapter
{

    private List<UserInfo> friends;
    private Context context;

    public ImageLoader photoLoader;

    public FriendNewListAdapter(Context context, List<UserInfo> friends){
        this.context = context;
        // Kept by reference, so changes the caller makes appear once the adapter is notified.
        this.friends = friends;

        // Holders take this loader from the public field, so all rows share it.
        this.photoLoader = new ImageLoader(context);
    }

    public int getCount() {
        return this.friends.size();
    }

    public Object getItem(int position) {
        return this.friends.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            if (friends.size() > 0) {
                UserInfo item = friends.get(position);

                NewFriendViewHolder holder;

                // A recycled row carries the holder that was stored in its tag when it was
                // inflated.
                if (convertView != null) {
                    holder = (NewFriendViewHolder)convertView.getTag();
                } else {
                    convertView = LayoutInflater.from(context).inflate(R.layout.friend_new_list_item, parent, false);
                    holder = new NewFriendViewHolder(context, convertView, this);
                    convertView.setTag(holder);
                }

                // bind resets name, avatar and button state each time, since the row may have
                // shown another user before.
                holder.bind(item);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

}
