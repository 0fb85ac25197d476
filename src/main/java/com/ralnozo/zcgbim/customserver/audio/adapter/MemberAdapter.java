/*
 * Supplies the rows of a member-selection ListView, one per UserInfo, and links the list to the
 * alphabetic bar. The constructor maps each sort key to the first row holding it and gives that
 * map to the bar, which uses it to jump the list. getView reuses rows through a MemberHolder kept
 * in the row's tag. The adapter shares its activity and one ImageLoader with every holder through
 * public fields.
 */
package com.ralnozo.zcgbim.customserver.audio.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.customserver.audio.MultAudioSelectMemberActivity;
import com.ralnozo.zcgbim.customserver.audio.holder.MemberHolder;
import com.ralnozo.zcgbim.customserver.audio.view.MultAudioQuickAlphabeticBar;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;

import java.util.HashMap;
import java.util.List;

public class MemberAdapter extends BaseAdapter {
    private List<UserInfo> members;
    public MultAudioSelectMemberActivity activity;
    private HashMap<String, Integer> alphaIndexer;
    public ImageLoader photoLoader;

    public MemberAdapter(MultAudioSelectMemberActivity activity, List<UserInfo> members, MultAudioQuickAlphabeticBar alphabeticBar) {
        this.activity = activity;
        this.members = members;
        alphaIndexer = new HashMap<String, Integer>();
        this.photoLoader = new ImageLoader(activity);
        // 保存字母索引位置
        for (int i = 0; i < members.size(); i++) {
            String key = members.get(i).getSortKey();
            // Only the first index of each key is kept, so keys [A, A, B] give A→0 and B→2. The
            // map is built only here, so it reflects the list as it was at construction.
            if (!alphaIndexer.containsKey(key)) {
                alphaIndexer.put(key, i);
            }
        }
        alphabeticBar.setAlphaIndexer(alphaIndexer);
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) { return members.get(position); }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // On an empty list nothing is bound and convertView is returned as passed in. Any
            // exception is printed, and the row is still returned.
            if(members.size() > 0) {
                // The holder receives the member's key and the previous row's key, or a single
                // space for position 0, so the letter header appears only on the first row of each
                // key group.
                UserInfo member = members.get(position);
                MemberHolder holder = null;
                //Holder模式
                if (convertView != null) {
                    // A recycled row already carries its holder in its tag. Only a newly inflated
                    // row creates one.
                    holder = (MemberHolder) convertView.getTag();
                } else {
                    convertView = LayoutInflater.from(activity).inflate(R.layout.group_select_list_item, parent, false);
                    holder = new MemberHolder(activity, convertView, this);
                    convertView.setTag(holder);
                }
                //绑定数据
                holder.bind(member, member.getSortKey(), position - 1 >= 0 ? members.get(position - 1).getSortKey() : " ");
            }
        }catch (Exception e) {e.printStackTrace();}
        return convertView;
    }
}
