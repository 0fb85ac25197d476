/*
 * Shows friends whose display value is 0 in a ListView grouped by sort key, and builds a map from
 * each key to its first row for the alphabet bar. getView reuses rows through FriendViewHolder. It
 * also hands the holder the previous row's sort key, so the holder can decide whether to show a
 * section header.
 */
package com.ralnozo.zcgbim.friend.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.friend.holder.FriendViewHolder;
import com.ralnozo.zcgbim.friend.view.FriendQuickAlphabeticBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FriendListAdapter extends BaseAdapter {

    private Context context;
    /**
     * A private filtered copy, so later changes to the list passed in do not appear here.
     */
    private List<UserInfo> items = new ArrayList<>();
    /**
     * Public so that every FriendViewHolder created for this adapter shares one loader.
     */
    public ImageLoader photoLoader;
    private HashMap<String, Integer> alphaIndex;

    public FriendListAdapter(Context context, List<UserInfo> items, FriendQuickAlphabeticBar alphaBar) {
        this.context = context;
        try {
            // Input order is kept, so rows are grouped by key only if the caller already sorted
            // them.
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getDisplay() == 0) {
                    this.items.add(items.get(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        alphaIndex = new HashMap<>();
        photoLoader = new ImageLoader(context);

        // First position of each sort key, for the alphabet bar
        for (int i = 0; i < this.items.size(); i++) {
            String key = this.items.get(i).getSortKey();
            if (!alphaIndex.containsKey(key)) {
                alphaIndex.put(key, i);
            }
        }
        // The bar receives the map built above, so jumping to a letter lands on the first row with
        // that key.
        alphaBar.setAlphaIndexer(alphaIndex);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            if (items.size() > 0) {
                UserInfo item = items.get(position);

                FriendViewHolder holder;

                if (convertView != null) {
                    holder = (FriendViewHolder) convertView.getTag();
                } else {
                    // A freshly inflated row gets a holder that finds its child views once, and
                    // the holder is stored in the tag for later reuse.
                    convertView = LayoutInflater.from(context).inflate(R.layout.friend_list_item, parent, false);
                    holder = new FriendViewHolder(context, convertView, this);
                    convertView.setTag(holder);
                }

                // At position 0 the comparison is against a single space, so the first row shows a
                // header unless its own key is a space.
                String oldPinYinName = " ";
                if (position - 1 >= 0) {
                    oldPinYinName = items.get(position - 1).getSortKey();
                }
                holder.bind(item, item.getSortKey(), oldPinYinName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

}
