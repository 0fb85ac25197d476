/*
 * Holds the icon, name and address views of one location row and fills them from a PoiInfo, hiding
 * each part that has nothing to show.
 */
package com.ralnozo.zcgbim.customserver.location;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.search.core.PoiInfo;
import com.ralnozo.zcgbim.R;

public class PoiItemHolder {

	private ImageView imageView;
	private TextView nameView;
	private TextView addressView;
	
	public PoiItemHolder(Context context,View convertView){
		bindViews(convertView);
	}
	
	private void bindViews(View convertView){
		imageView=(ImageView) convertView.findViewById(R.id.send_location_list_item_image);
		nameView=(TextView) convertView.findViewById(R.id.send_location_list_item_name);
		addressView=(TextView) convertView.findViewById(R.id.send_location_list_item_address);
	}
	
	public void bind(PoiInfo data){
		// A null entry leaves the views as they were, including any text from an earlier bind.
		if(data!=null){
			try {
				// The icon is visible only for entries flagged isPano.
				if(data.isPano){
					imageView.setVisibility(View.VISIBLE);
				}else{
					imageView.setVisibility(View.GONE);
				}
				// An empty or null name hides the view and clears its text, so a recycled row
				// never keeps the previous entry's name.
				if(!TextUtils.isEmpty(data.name)){
					nameView.setVisibility(View.VISIBLE);
					nameView.setText(data.name);
				}else{
					nameView.setVisibility(View.GONE);
					nameView.setText("");
				}
				if(!TextUtils.isEmpty(data.address)){
					addressView.setVisibility(View.VISIBLE);
					addressView.setText(data.address);
				}else{
					addressView.setVisibility(View.GONE);
					addressView.setText("");
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
