package com.ralnozo.zcgbim.selectphoto.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.selectphoto.util.PhotoItem;
import com.ralnozo.zcgbim.selectphoto.util.SelectConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片网格：点图片回调监听器（传入图片上的 ToggleButton，用于打开大图）；
 * 点右上角的勾选按钮在已选列表中加入/移除该图（不超过 SelectConfig.maxCount），再回调监听器（view 为 null）
 */
public class PhotoGridAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<PhotoItem> photos;
	private List<PhotoItem> selectedPhotos;
	private ImageLoader imageLoader;
	private GridItemClickListener itemClickListener;

	public PhotoGridAdapter(Context context, ArrayList<PhotoItem> photos, List<PhotoItem> selectedPhotos) {
		this.context = context;
		this.photos = photos;
		this.selectedPhotos = selectedPhotos;
		this.imageLoader = new ImageLoader(context);
	}

	public void setGridItemClickListener(GridItemClickListener listener) {
		this.itemClickListener = listener;
	}

	@Override
	public int getCount() {
		return photos == null ? 0 : photos.size();
	}

	@Override
	public Object getItem(int position) {
		return photos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private static class Holder {
		ImageView imageView;
		ToggleButton toggleButton;
		Button chooseButton;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Holder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.plugin_camera_select_imageview, parent, false);
			holder = new Holder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.image_view);
			holder.toggleButton = (ToggleButton) convertView.findViewById(R.id.toggle_button);
			holder.chooseButton = (Button) convertView.findViewById(R.id.choosedbt);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		final PhotoItem item = photos.get(position);
		holder.imageView.setTag(item.getPath());
		imageLoader.loadImage(holder.imageView, "", item.getPath(), thumbnailCallback);
		showSelected(holder, selectedPhotos.contains(item));

		holder.toggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean selected = selectedPhotos.contains(item);
				holder.toggleButton.setChecked(selected);
				if (itemClickListener != null) {
					itemClickListener.onItemClick(holder.toggleButton, position, selected, holder.chooseButton);
				}
			}
		});
		holder.chooseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean selected = selectedPhotos.contains(item);
				if (selected) {
					selectedPhotos.remove(item);
				} else if (selectedPhotos.size() >= SelectConfig.maxCount) {
					Toast.makeText(context, context.getResources().getString(R.string.only_choose_num),
							Toast.LENGTH_SHORT).show();
					return;
				} else {
					selectedPhotos.add(item);
				}
				showSelected(holder, !selected);
				if (itemClickListener != null) {
					itemClickListener.onItemClick(null, position, !selected, holder.chooseButton);
				}
			}
		});
		return convertView;
	}

	private void showSelected(Holder holder, boolean selected) {
		holder.toggleButton.setChecked(selected);
		holder.chooseButton.setBackgroundResource(selected ? R.drawable.plugin_camera_add : R.drawable.plugin_camera_del);
	}

	private ImageLoader.LoadCallback thumbnailCallback = new ImageLoader.LoadCallback() {
		@Override
		public void onImageLoaded(ImageView imageView, Bitmap bitmap, Object... params) {
			if (bitmap != null && params.length > 0 && params[0] != null && params[0].equals(imageView.getTag())) {
				imageView.setImageBitmap(bitmap);
			}
		}
	};

	public interface GridItemClickListener {
		void onItemClick(ToggleButton view, int position, boolean isChecked, Button chooseButton);
	}
}
