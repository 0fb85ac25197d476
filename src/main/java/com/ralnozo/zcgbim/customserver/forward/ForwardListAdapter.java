/*
 * Lists forward targets, with one GroupSelectItemHolder per row stored as the row's tag and
 * rebound on every getView call. The adapter owns one ImageLoader, public so every holder it
 * creates can share it for avatars. The list is held by reference, so changes to an item's
 * selected flag appear after notifyDataSetChanged.
 */
package com.ralnozo.zcgbim.customserver.forward;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;

import java.util.List;

public class ForwardListAdapter extends BaseAdapter
{
    private Context                context;
    private List<ForwardTargetItem> contacts;
    public ImageLoader             photoLoader;

    public ForwardListAdapter(Context context,List<ForwardTargetItem> contacts)
    {
        this.context = context;
        this.contacts = contacts;
        photoLoader = new ImageLoader(context);
    }

    @Override
    public int getCount()
    {
        return contacts.size();
    }

    @Override
    public Object getItem(int position)
    {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The item id is just the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        try
        {
            // With an empty list no row is bound and convertView is returned unchanged. It is also
            // returned as-is when binding throws.
            if (contacts.size() > 0)
            {
                ForwardTargetItem contact = contacts.get(position);
                GroupSelectItemHolder holder = null;
                if (convertView != null)
                {
                    holder = (GroupSelectItemHolder)convertView.getTag();
                }
                else
                {
                    convertView = LayoutInflater.from(context).inflate(R.layout.group_select_list_item, parent,
                            false);
                    // The holder gets the adapter so it can reuse the adapter's photoLoader.
                    holder = new GroupSelectItemHolder(context, convertView, this);
                    convertView.setTag(holder);
                }
                holder.bind(contact);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return convertView;
    }
}
