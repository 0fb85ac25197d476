/*
 * Feeds a list with PoiInfo results, one row per entry. Each new row inflates
 * send_location_list_item and stores a PoiItemHolder in its tag, so recycled rows skip the view
 * lookups.
 */
package com.ralnozo.zcgbim.customserver.location;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.baidu.mapapi.search.core.PoiInfo;
import com.ralnozo.zcgbim.R;

import java.util.ArrayList;
import java.util.List;

public class PoiAdapter extends BaseAdapter {

	Context context;
	List<PoiInfo> pois=new ArrayList<PoiInfo>();

	public PoiAdapter(Context context,List<PoiInfo> datas){
		this.context=context;
		// The caller's list replaces the initial empty one by reference, so later changes to it
		// appear once the list is redrawn.
		this.pois=datas;
	}

	@Override
	public int getCount() {
		return pois.size();
	}

	@Override
	public Object getItem(int position) {
		return pois.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
		// With an empty list, nothing is bound and the incoming convertView is returned unchanged.
		if(pois.size()>0){
			PoiInfo data=pois.get(position);
			PoiItemHolder holder=null;
			if(convertView != null){
				// Recycled rows were created by this adapter below, so their tag always holds a
				// PoiItemHolder.
				holder=(PoiItemHolder) convertView.getTag();
			}else{
				convertView=LayoutInflater.from(context).inflate(R.layout.send_location_list_item, parent,false);
				holder=new PoiItemHolder(context, convertView);
				convertView.setTag(holder);
			}
			holder.bind(data);
		}
		} catch(Exception e){
			e.printStackTrace();
		}
		return convertView;
	}

}
