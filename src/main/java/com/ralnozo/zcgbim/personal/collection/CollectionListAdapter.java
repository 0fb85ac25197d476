/*
 * Backs the list of collected messages on the search screen. Each row is a recycled view whose
 * CollectionViewHolder, kept in the view tag, re-binds the message at that position. Holders read
 * the adapter's MediaPlayer and ImageLoader from it. resetPlayState clears every message's starred
 * flag and redraws the list; it also runs when this adapter's player finishes.
 */
package com.ralnozo.zcgbim.personal.collection;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.customserver.CustomServiceMessage;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 收藏列表adapter
 */
public class CollectionListAdapter extends BaseAdapter {

    /**
     * The constructor stores the caller's list object, so removals the caller makes show up after
     * notifyDataSetChanged.
     */
    List<CustomServiceMessage> items = new ArrayList<CustomServiceMessage>();
    Context context;
    public MediaPlayer mediaPlayer = new MediaPlayer();
    public ImageLoader imageLoader;

    public CollectionListAdapter(Context context, List<CustomServiceMessage> items, ImageLoader imageLoader) {
        this.context = context;
        this.items = items;
        this.imageLoader = imageLoader;

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                resetPlayState();
            }
        });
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
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (items.size() > 0) {
            CustomServiceMessage item = items.get(position);
            CollectionViewHolder holder;
            // A recycled row already carries its holder in the tag, so only the binding is redone.
            // A new row is inflated once, and its holder is stored in the tag.
            if (convertView != null) {
                view = convertView;
                holder = (CollectionViewHolder) view.getTag();
            } else {
                view = LayoutInflater.from(context).inflate(R.layout.collection_list_item, parent, false);
                holder = new CollectionViewHolder(context, view, this);
                view.setTag(holder);
            }
            holder.bindItem(item);
        } else {
            view = convertView;
        }
        return view;
    }

    // 重置播放状态
    public void resetPlayState() {
        // Holders run the voice animation only for starred messages, so clearing each flag and
        // redrawing stops every animation on screen.
        try {
            for (int i = 0; i < items.size(); i++) {
                CustomServiceMessage item = items.get(i);
                item.setStarred(false);
            }
            this.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopPlayback() {
        try {
            // The catch covers player states in which isPlaying or stop throw
            // IllegalStateException.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
