/*
 * Supplies the cells of the record grid. Each new cell inflates file_record_gridview_item once and
 * keeps a FileRecordItemHolder as its tag. A recycled cell reuses that holder and rebinds it to
 * the message now at its position. The list is held by reference, so the activity's changes appear
 * after notifyDataSetChanged, and a single ImageLoader is shared by every holder this adapter
 * creates.
 */
package com.ralnozo.zcgbim.customserver.filerecord;

import android.content.Context;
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
 * @Description: 文件，链接，缩略图
 */

public class FileRecordAdapter extends BaseAdapter
{
    /**
     * The constructor replaces this default with the caller's list.
     */
    private List<CustomServiceMessage> records = new ArrayList<>();
    private Context                    context;
    private ImageLoader                photoLoader;

    public FileRecordAdapter(Context context, List<CustomServiceMessage> records)
    {
        this.context = context;
        this.records = records;
        photoLoader = new ImageLoader(context);
    }

    @Override
    public int getCount()
    {
        return records.size();
    }

    @Override
    public Object getItem(int position)
    {
        return records.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        try
        {
            CustomServiceMessage record = records.get(position);
            FileRecordItemHolder itemHolder = null;
            // A recycled view already carries its holder as its tag. bind resets visibility, so
            // leftovers from the previous message are hidden.
            if (convertView != null)
            {
                itemHolder = (FileRecordItemHolder)convertView.getTag();
            }
            else
            {
                convertView = LayoutInflater.from(context).inflate(R.layout.file_record_gridview_item,parent,
                        false);
                itemHolder = new FileRecordItemHolder(context,convertView,photoLoader);
                convertView.setTag(itemHolder);
            }
            itemHolder.bind(record,convertView);
        }
        catch (Exception e)
        {
            // A failure while binding is printed, and the view is returned in whatever state it
            // reached.
            e.printStackTrace();
        }
        return convertView;
    }
}
