/*
 * Feeds a list view from a list of ScheduleBaseInfo, inflating rows from ding_list_item_radio and
 * drawing each through a DingReadPlayerItem stored as the row's tag. clearSelection stops the
 * shared media player and resets the static current item of DingReadPlayerItem. It also resets
 * each entry's enabled flag, sort index and send mode, then redraws the list.
 */
package com.ralnozo.zcgbim.schedule.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.schedule.model.ScheduleBaseInfo;
import com.ralnozo.zcgbim.schedule.model.DingReadPlayerItem;
import com.ralnozo.zcgbim.schedule.util.ScheduleMediaPlayer;

import java.util.List;

public class ScheduleItemAdapter extends BaseAdapter {
    private Context context;
    /**
     * Static, so one flag covers every instance; each bind reads it.
     */
    public static boolean showCheckBox = false;

    private List<ScheduleBaseInfo> items;

    /**
     * Takes context first and the list second, and keeps the list without copying it.
     */
    public ScheduleItemAdapter(Context context, List<ScheduleBaseInfo> items) {
        this.context = context;
        this.items = items;
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        try {
            DingReadPlayerItem holder = null;
            ScheduleBaseInfo item = null;
            int position = i;
            int size = items.size();
            // With an empty list, the recycled view, possibly null, is returned unbound. Any
            // exception is printed and the view is returned as it stands.
            if (size > 0) {
                item = items.get(position);
                // Recycled rows reuse the holder stored in their tag; only new rows are inflated.
                if (view != null) {
                    holder = (DingReadPlayerItem) view.getTag();
                } else {
                    view = LayoutInflater.from(context).inflate(R.layout.ding_list_item_radio, viewGroup, false);
                    holder = new DingReadPlayerItem(context, view);
                    view.setTag(holder);
                }
                holder.bind(this, item, position, showCheckBox);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    public void clearSelection() {
        try {
            ScheduleMediaPlayer msp = ScheduleMediaPlayer.getInstance();
            MediaPlayer mPlayer = msp.getPlayer();
            // Stopping runs first; if it throws, no entry is reset and the list is not redrawn.
            mPlayer.stop();
            // Set to a new ScheduleBaseInfo, not to any entry of this list.
            DingReadPlayerItem.currentItem = new ScheduleBaseInfo();
            for (int i = 0; i < items.size(); i++) {
                ScheduleBaseInfo item = items.get(i);
                item.setEnabled(false);
                // The sort index of each entry is set back to its status.
                item.setSortIndex(item.getStatus());
                item.setSendMode(0);
            }
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
