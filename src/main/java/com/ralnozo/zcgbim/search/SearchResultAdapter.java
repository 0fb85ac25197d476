/*
 * Turns a list of SearchItem into list rows. It inflates the row layout only when no recycled view
 * is passed in, and hands the row's SearchResultHolder the item to show. Each adapter creates one
 * ImageLoader, and every holder it makes shares that loader.
 */
package com.ralnozo.zcgbim.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;

import java.util.List;

public class SearchResultAdapter extends BaseAdapter {
	private Context context;
	private List<SearchItem> items;
	/**
	 * Public so each SearchResultHolder can take this loader in its constructor.
	 */
	public ImageLoader imageLoader;

	public SearchResultAdapter(Context context, List<SearchItem> items) {
		this.context = context;
		// The list is kept by reference. The activity swaps in new lists by creating a new adapter
		// rather than changing this one.
		this.items = items;
		imageLoader = new ImageLoader(context);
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
		// The position serves as the id, because items carry no numeric id of their own.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			// With an empty list nothing is bound, and convertView is returned as passed in.
			if (items.size() > 0) {
				SearchItem item = items.get(position);
				SearchResultHolder holder;
				if (convertView != null) {
					holder = (SearchResultHolder) convertView.getTag();
				} else {
					convertView = LayoutInflater.from(context).inflate(
							R.layout.search_list_item, parent, false);
					holder = new SearchResultHolder(context, convertView, this);
					convertView.setTag(holder);
				}
				holder.bind(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

}
