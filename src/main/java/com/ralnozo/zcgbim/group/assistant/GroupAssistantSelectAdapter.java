/*
 * Adapts a contact list for choosing group-assistant recipients and builds, for the alphabet bar,
 * a map from each sort key to its first position. Rows reuse GroupSelectViewHolder through the
 * view tag. Each row is bound with its own sort key and the previous row's key, so a header letter
 * shows only where the key changes.
 */
package com.ralnozo.zcgbim.group.assistant;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.friend.view.FriendQuickAlphabeticBar;

import java.util.HashMap;
import java.util.List;

public class GroupAssistantSelectAdapter extends BaseAdapter
{
	private List<UserInfo> contacts;
	private HashMap<String, Integer> alphaIndex;
	/**
	 * Public so GroupSelectViewHolder can share this loader and reach the activity.
	 */
	public ImageLoader imageLoader;
	public GroupAssistantSelectListActivity activity;
	
	public GroupAssistantSelectAdapter(GroupAssistantSelectListActivity activity, List<UserInfo> contacts, FriendQuickAlphabeticBar alpha)
	{
		this.activity = activity;
		this.contacts = contacts;
		this.alphaIndex = new HashMap<String, Integer>();
		this.imageLoader = new ImageLoader(this.activity);
		
		// First position of each sort key, used by the alphabet bar
		for (int i = 0; i < this.contacts.size(); i++)
		{
			String propertyKey = this.contacts.get(i).getSortKey();
			// Keeps only the first index per key; keys A, A, B map A to 0 and B to 2.
			if (!this.alphaIndex.containsKey(propertyKey))
				this.alphaIndex.put(propertyKey, i);
		}
		alpha.setAlphaIndexer(this.alphaIndex);
	}

	@Override
	public int getCount()
	{
		return this.contacts.size();
	}

	@Override
	public Object getItem(int position)
	{
		return this.contacts.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		try
		{
			// With an empty list the incoming convertView is returned unchanged.
			if (this.contacts.size() > 0)
			{
				final UserInfo contact = this.contacts.get(position);
				GroupSelectViewHolder viewHolder;
				
				if (convertView != null)
				{
					viewHolder = (GroupSelectViewHolder) convertView.getTag();
				}
				else
				{
					convertView = LayoutInflater.from(activity).inflate(R.layout.group_select_list_item, parent, false);
					viewHolder = new GroupSelectViewHolder(activity, convertView, this);
					convertView.setTag(viewHolder);
				}
				
				String property = contact.getSortKey();
				// The first row is compared against " ", so it shows its header unless its key is
				// a single space.
				String previousProperty = position - 1 >= 0 ? this.contacts.get(position - 1).getSortKey() : " ";
				
				viewHolder.bind(contact, property, previousProperty);
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return convertView;
	}
}
