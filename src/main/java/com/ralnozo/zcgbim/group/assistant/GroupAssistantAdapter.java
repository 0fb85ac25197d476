package com.ralnozo.zcgbim.group.assistant;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;

import java.util.List;

/**
 * List adapter for GroupAssistantInfo rows that recycles row views through
 * GroupAssistantItemViewHolder. Each row is bound together with the previous item. All holders
 * share one ImageLoader and one MediaPlayer owned here, and any finished playback clears every
 * row's selected flag.
 */
public class GroupAssistantAdapter extends BaseAdapter {
	
	private List<GroupAssistantInfo> items;
	private Context context;
	public ImageLoader photoLoader;
	public MediaPlayer player;
	
	public GroupAssistantAdapter( Context context, List<GroupAssistantInfo> items ){
		this.context = context;
		this.items = items;
		
		photoLoader = new ImageLoader(this.context);
		player = new MediaPlayer();
		// Finishing playback resets selection on every item, so no row stays marked as playing.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				GroupAssistantAdapter.this.stopAll();
			}
		});
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try{
			// With an empty list the recycled view, possibly null, is returned unchanged and no
			// holder is touched.
			if( items.size() <= 0 )
				return convertView;
			GroupAssistantInfo info = items.get(position);
			
			GroupAssistantItemViewHolder holder = null;
			if (convertView != null) {
				holder = (GroupAssistantItemViewHolder) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.group_assistant_list_item, parent, false);
				holder = new GroupAssistantItemViewHolder(context, convertView, this);
				convertView.setTag(holder);
			}
			
			GroupAssistantInfo last = null;
			// The first row gets null as its predecessor; every other row receives the item just
			// above it, e.g. position 3 is bound with item 2.
			if( position != 0 )
				last = items.get(position-1);
			holder.bind(info, last);
		
		}catch(Exception e){
			e.printStackTrace();
		}
		return convertView;
	}
	
	/**
	 * Clears the selected flag on every item and redraws the list; the list activity calls this
	 * from onPause.
	 */
	public void stopAll(){
		try{
			for( int i=0; i<items.size(); i++ ){
				GroupAssistantInfo info = items.get(i);
				info.setSelected(false);
			}
			notifyDataSetChanged();
		}catch( Exception e){
			e.printStackTrace();
		}
	}
}
