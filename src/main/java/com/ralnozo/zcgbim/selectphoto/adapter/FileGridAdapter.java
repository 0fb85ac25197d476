package com.ralnozo.zcgbim.selectphoto.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.selectphoto.activity.AlbumActivity;
import com.ralnozo.zcgbim.selectphoto.activity.ShowAllPhoto;
import com.ralnozo.zcgbim.selectphoto.util.PhotoAlbum;

/**
 * 相册（文件夹）网格：封面、名称、张数；点击打开该相册的图片（请求码 10）
 */
public class FileGridAdapter extends BaseAdapter {

	private Context context;
	private ImageLoader imageLoader;

	public FileGridAdapter(Context context) {
		this.context = context;
		this.imageLoader = new ImageLoader(context);
	}

	@Override
	public int getCount() {
		return AlbumActivity.albums.size();
	}

	@Override
	public Object getItem(int position) {
		return AlbumActivity.albums.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.plugin_camera_select_folder, parent, false);
		}
		ImageView coverView = (ImageView) convertView.findViewById(R.id.file_image);
		TextView nameView = (TextView) convertView.findViewById(R.id.file_name);
		TextView countView = (TextView) convertView.findViewById(R.id.file_count);

		final PhotoAlbum album = AlbumActivity.albums.get(position);
		nameView.setText(album.name);
		countView.setText(String.valueOf(album.imageList.size()));
		coverView.setImageDrawable(null);
		if (album.imageList.size() > 0) {
			String cover = album.imageList.get(0).getPath();
			coverView.setTag(cover);
			imageLoader.loadImage(coverView, "", cover, coverCallback);
		}

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowAllPhoto.allPhotos = album.imageList;
				Intent intent = new Intent(context, ShowAllPhoto.class);
				intent.putExtra("folderName", album.name);
				intent.putExtra("contentPosition", position);
				((Activity) context).startActivityForResult(intent, 10);
			}
		});
		return convertView;
	}

	private ImageLoader.LoadCallback coverCallback = new ImageLoader.LoadCallback() {
		@Override
		public void onImageLoaded(ImageView imageView, Bitmap bitmap, Object... params) {
			if (bitmap != null && params.length > 0 && params[0] != null && params[0].equals(imageView.getTag())) {
				imageView.setImageBitmap(bitmap);
			}
		}
	};
}
