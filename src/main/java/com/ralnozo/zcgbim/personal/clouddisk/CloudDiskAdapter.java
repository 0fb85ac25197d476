/*
 * Feeds a list of CustomServiceMessage items into a ListView. It inflates the collection_list_item
 * layout only for rows that are not recycled, and each row's binding goes to a CloudDiskItemHolder
 * kept in the view's tag. The holder reads this adapter's public mediaPlayer and imageLoader
 * fields, so the constructor sets both before any getView call. Each message's starred flag
 * decides whether its voice row animates: resetPlayingState clears the flag on every item and
 * redraws, and this player's completion callback calls it.
 */
package com.ralnozo.zcgbim.personal.clouddisk;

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
 * <p>
 * 云盘适配器
 * </p>
 */
public class CloudDiskAdapter extends BaseAdapter {

    public MediaPlayer mediaPlayer = new MediaPlayer();// 声音播放器

    List<CustomServiceMessage> items = new ArrayList<CustomServiceMessage>();
    Context context;
    public ImageLoader imageLoader;// 图片加载器


    /**
     * 方法描述: 创建收藏列表适配器
     *
     * @param context 上下文对象
     * @param items   item列表
     */
    public CloudDiskAdapter(Context context, List<CustomServiceMessage> items, ImageLoader imageLoader) {
        this.context = context;
        // The list is kept by reference, not copied, so a caller that swaps in a new list needs a
        // new adapter, while edits to the same list only need notifyDataSetChanged.
        this.items = items;
        this.imageLoader = imageLoader;

        // 设置停止播放后的回调函数
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                resetPlayingState();
            }
        });
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int arg0) {
        return items.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    /**
     * 方法描述: 获取item信息。
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // With an empty list nothing is bound and convertView is returned as it was passed.
        if (items.size() > 0) {
            // 获取消息对象
            CustomServiceMessage message = items.get(position);

            CloudDiskItemHolder holder;
            // A recycled row already carries its holder in the tag, so no layout is inflated and
            // bind overwrites every section.
            if (convertView != null) {
                holder = (CloudDiskItemHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.collection_list_item, parent, false); // 加载条目布局
                holder = new CloudDiskItemHolder(context, convertView, this);
                convertView.setTag(holder);
            }

            // 绑定数据
            holder.bind(message);
        }

        return convertView;
    }

    /**
     * 重置播放状态
     */
    public void resetPlayingState() {
        try {
            // Clearing every item's flag and then redrawing makes each visible voice row rebind
            // and show its still frame.
            for (int i = 0; i < items.size(); i++) {
                items.get(i).setStarred(false);
            }
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 停止语音播放
     */
    public void stopPlayback() {
        try {
            // isPlaying throws IllegalStateException on a released player; the catch only logs it.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
