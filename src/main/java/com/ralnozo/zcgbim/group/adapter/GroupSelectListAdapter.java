/*
 * Supplies rows for a list of selectable users, each filled by a GroupSelectItemHolder. The
 * constructor maps every sort key to the position where it first appears and passes that map to
 * the alphabetic bar for jumping. getView reuses or inflates a row, stores its holder in the view
 * tag, and binds the user with its sort key and the key of the row above.
 */
package com.ralnozo.zcgbim.group.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.group.GroupSelectListActivity;
import com.ralnozo.zcgbim.group.holder.GroupSelectItemHolder;
import com.ralnozo.zcgbim.friend.view.FriendQuickAlphabeticBar;

import java.util.HashMap;
import java.util.List;

public class GroupSelectListAdapter extends BaseAdapter {
    public GroupSelectListActivity activity;
    private List<UserInfo> users;
    private HashMap<String, Integer> alphaIndexer;//map中用于存储每个sortKey在列表中的首个位置，此map是为了快速检索
    public ImageLoader photoLoader;

    /**
     * Computes the index map only here, from the list at construction time; users added or
     * reordered later are not reflected.
     */
    public GroupSelectListAdapter(GroupSelectListActivity activity, List<UserInfo> users, FriendQuickAlphabeticBar alpha) {
        this.activity = activity;
        this.users = users;
        this.alphaIndexer = new HashMap<String, Integer>();
        photoLoader = new ImageLoader(activity);

        //遍历所有用户里的sortkey，把每个不同sortKey第一次出现的位置存储在alphaIndexer里
        for (int i = 0; i < users.size(); i++) {
            //如果alphaIndexer数据里还没有存在当前遍历users[i]的sortKey的话，就把它加到数组里
            String sortKey = users.get(i).getSortKey();
            // Keeps the earliest index per key: for keys B, C, C the map is B→0 and C→1. HashMap
            // also accepts a null key, so a user without a sort key is indexed too.
            if (!alphaIndexer.containsKey(sortKey)) {
                alphaIndexer.put(sortKey, i);
            }
        }
        alpha.setAlphaIndexer(alphaIndexer);
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        try {
            // If the list is empty, nothing is bound and convertView is returned as passed in.
            if (this.users.size() > 0) {
                UserInfo user = this.users.get(position);

                GroupSelectItemHolder holder = null;

                if (view != null) {
                    // A recycled view already holds the holder attached at inflation, so it is
                    // reused rather than recreated.
                    holder = (GroupSelectItemHolder) view.getTag();
                } else {
                    view = LayoutInflater.from(this.activity).inflate(R.layout.group_select_list_item, parent, false);
                    holder = new GroupSelectItemHolder(this.activity, view, this);
                    view.setTag(holder);
                }
                // The first row has no row above and gets a single space; for keys B, C, C, row 1
                // is bound with C and B, and row 2 with C and C.
                String previewStr = (position - 1) >= 0 ? users.get(position - 1).getSortKey() : " ";
                holder.bind(user, user.getSortKey(), previewStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }
}
