/*
 * Adapts a list of UserInfo into ListView rows, keeping an UnreadMemberViewHolder in each row
 * view's tag so recycled rows skip inflation and view lookup. It holds the caller's own list, so
 * the caller adds members and then calls notifyDataSetChanged. One ImageLoader is made per adapter
 * and shared by all its holders.
 */
package com.ralnozo.zcgbim.customserver.unreadcount;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class UnreadMemberAdapter extends BaseAdapter {
	private Context context;
	public ImageLoader photoLoader;
	private List<UserInfo> members=new ArrayList<UserInfo>();

	public UnreadMemberAdapter(Context context,List<UserInfo> members) {
		this.context = context;
		this.photoLoader = new ImageLoader(context);
		// The list is shared, not copied, so changes by the owner show up after
		// notifyDataSetChanged.
		this.members=members;
	}

	public int getCount() {
		return members.size();
	}

	public Object getItem(int position) {
		return members.get(position);
	}

	public long getItemId(int position) {
		// Ids are just positions, so they change when the list order changes.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			if (this.members.size() > 0) {
				UserInfo member=this.members.get(position);
				UnreadMemberViewHolder holder = null;
				// A recycled row already carries its holder, so bind only swaps in the new member.
				if (convertView != null) {
					holder=(UnreadMemberViewHolder) convertView.getTag();
				}else{
					 convertView = LayoutInflater.from(context).inflate(R.layout.chat_unread_list_item, parent, false);
					 holder=new UnreadMemberViewHolder(context,convertView,photoLoader);
					 convertView.setTag(holder);
				}
				holder.bind(member);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}
}
