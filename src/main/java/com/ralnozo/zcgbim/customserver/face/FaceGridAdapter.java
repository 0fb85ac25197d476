package com.ralnozo.zcgbim.customserver.face;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.support.AppUtils;
import com.ralnozo.zcgbim.support.IMApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One page of the emoji panel over IMApplication's emoji map: emojiPageSize faces in map order,
 * then the delete key at position emojiPageSize. Positions past the last face of the last page
 * stay blank.
 */
public class FaceGridAdapter extends BaseAdapter {
	private Context context;
	private List<Integer> faces = new ArrayList<Integer>();

	public FaceGridAdapter(Context context, int page) {
		this.context = context;
		Map<String, Integer> emojiMap = IMApplication.getInstance().getEmojiMap();
		if (emojiMap != null) {
			List<Integer> all = new ArrayList<Integer>(emojiMap.values());
			int start = page * IMApplication.emojiPageSize;
			for (int i = start; i < start + IMApplication.emojiPageSize && i < all.size(); i++) {
				faces.add(all.get(i));
			}
		}
	}

	@Override
	public int getCount() {
		return IMApplication.emojiPageSize + 1;
	}

	@Override
	public Object getItem(int position) {
		return position < faces.size() ? faces.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView instanceof ImageView) {
			imageView = (ImageView) convertView;
		} else {
			imageView = new ImageView(context);
			int size = AppUtils.dpToPx(context, 40);
			imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
			int padding = AppUtils.dpToPx(context, 6);
			imageView.setPadding(padding, padding, padding, padding);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		if (position == IMApplication.emojiPageSize) {
			imageView.setImageResource(R.drawable.face_delete);
		} else if (position < faces.size()) {
			imageView.setImageResource(faces.get(position));
		} else {
			imageView.setImageDrawable(null);
		}
		return imageView;
	}
}
