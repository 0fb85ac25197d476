/*
 * Feeds a list view from a list of ScheduleBaseInfo. Each row is inflated from
 * ding_list_item_radio, and its drawing is handed to a DingPlayerItem kept as the row's tag.
 * clearSelection stops the shared media player, resets the static current item and each entry's
 * enabled flag, sort index and send mode, then redraws the list.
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
import com.ralnozo.zcgbim.schedule.model.DingPlayerItem;
import com.ralnozo.zcgbim.schedule.util.ScheduleMediaPlayer;

import java.util.List;

public class ScheduleChoiceAdapter extends BaseAdapter {
    private Context context;
    /**
     * Static, so one flag applies to every instance; each bind call reads it.
     */
    public static boolean showCheckBox = false;

    /**
     * The caller's list is kept rather than copied; after changing it, call notifyDataSetChanged.
     */
    private List<ScheduleBaseInfo> items;
    /**
     * Holds the holder of the row bound last; each getView call overwrites it.
     */
    private DingPlayerItem holder;

    public ScheduleChoiceAdapter(List<ScheduleBaseInfo> items, Context context) {
        this.items = items;
        this.context = context;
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
            ScheduleBaseInfo info = null;
            int position = i;
            int size = items.size();
            // With an empty list, the recycled view, possibly null, is returned unbound. Any
            // exception is printed and the view is returned as it stands.
            if (size > 0) {
                info = items.get(position);
                // A recycled row already carries its holder as its tag, so only new rows are
                // inflated.
                if (view != null) {
                    holder = (DingPlayerItem) view.getTag();
                } else {
                    view = LayoutInflater.from(context).inflate(R.layout.ding_list_item_radio, viewGroup, false);
                    holder = new DingPlayerItem(context, view);
                    view.setTag(holder);
                }
                holder.bind(this, info, position, showCheckBox);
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
            // Stopping runs first; if it throws, the entries stay as they were and the list is not
            // redrawn.
            mPlayer.stop();
            // Replaced with a new ScheduleBaseInfo, not with one of the list's entries.
            DingPlayerItem.currentItem = new ScheduleBaseInfo();
            for (int i = 0; i < items.size(); i++) {
                ScheduleBaseInfo info = items.get(i);
                info.setEnabled(false);
                // Each entry's sort index goes back to the value of its status.
                info.setSortIndex(info.getStatus());
                info.setSendMode(0);
            }
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
