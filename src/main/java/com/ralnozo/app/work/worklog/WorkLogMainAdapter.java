/*
 * Lists work logs with the shared work-news row layout and WorkNewListItemHolder, fetching images
 * through the ImageLoader given by the owner. Rows are inflated once and their holder is reused
 * from the view tag. Every row is bound with the default work log image resource.
 */
package com.ralnozo.app.work.worklog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.work.worknew.WorkNewInfo;
import com.ralnozo.zcgbim.work.worknew.WorkNewListItemHolder;

import java.util.ArrayList;
import java.util.List;

public class WorkLogMainAdapter extends BaseAdapter {

    private List<WorkLog> logs = new ArrayList<WorkLog>();
    private Context context;
    private ImageLoader imageLoader;

    public WorkLogMainAdapter(Context context, List<WorkLog> logs, ImageLoader imageLoader) {
        this.context = context;
        // The list is held by reference, so the owning view appends to it and calls
        // notifyDataSetChanged.
        this.logs = logs;
        this.imageLoader = imageLoader;
    }

    @Override
    public int getCount() {
        return logs.size();
    }

    @Override
    public Object getItem(int position) {
        return logs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // An empty list returns convertView as given, without inflating.
            if (logs.size() > 0) {
                // WorkLog is assignable to WorkNewInfo, so each log binds through the work-news
                // holder unchanged.
                WorkNewInfo info = logs.get(position);
                WorkNewListItemHolder holder = null;
                if (convertView != null) {
                    holder = (WorkNewListItemHolder) convertView.getTag();
                } else {
                    convertView = LayoutInflater.from(context).inflate(R.layout.work_main_new_list_item, parent, false);
                    holder = new WorkNewListItemHolder(context, convertView, imageLoader);
                    convertView.setTag(holder);
                }
                holder.bindData(position, info, R.drawable.work_log_default_image);// 注意，这里传的是默认图，不是图片url（网络）
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }
}
