package com.ralnozo.zcgbim.selectphoto.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.Toast;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.selectphoto.adapter.PhotoGridAdapter;
import com.ralnozo.zcgbim.selectphoto.util.BitmapDecoder;
import com.ralnozo.zcgbim.selectphoto.util.PhotoAlbum;
import com.ralnozo.zcgbim.selectphoto.util.PhotoItem;
import com.ralnozo.zcgbim.selectphoto.util.PhotoSelector;
import com.ralnozo.zcgbim.support.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 选图入口：读取设备相册，网格显示全部图片（从新到旧）；可进入相册列表（ImageFile）、拍照、预览。
 * 选定后返回 RESULT_OK：isSendOriginal，所选图片在 BitmapDecoder.selectedPhotos；拍照时另有 isTakePhoto、url。
 */
public class AlbumActivity extends BaseActivity {

	/** 设备上的相册，ImageFile/ShowAllPhoto/GalleryActivity 按下标读取 */
	public static ArrayList<PhotoAlbum> albums = new ArrayList<PhotoAlbum>();

	private static final int REQUEST_PICK = 10;
	private static final int REQUEST_FOLDERS = 11;
	private static final int REQUEST_CAMERA = 12;
	private static final int REQUEST_TAKE_PHOTO = 13;

	private ArrayList<PhotoItem> allPhotos = new ArrayList<PhotoItem>();
	private PhotoGridAdapter gridAdapter;
	private ImageView previewButton;
	private ImageView okButton;
	private String cameraPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plugin_camera_album);
		BitmapDecoder.clearSelection();

		albums = PhotoSelector.loadAlbums();
		for (PhotoAlbum album : albums) {
			allPhotos.addAll(album.imageList);
		}
		// 与 GalleryActivity 在 contentPosition 为 -1 时的顺序相同
		Collections.sort(allPhotos, new Comparator<PhotoItem>() {
			public int compare(PhotoItem e1, PhotoItem e2) {
				try {
					return Integer.valueOf(e2.sortKey).compareTo(Integer.valueOf(e1.sortKey));
				} catch (Exception e) {
					return 0;
				}
			}
		});

		findViewById(R.id.album_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.album_folders).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(AlbumActivity.this, ImageFile.class), REQUEST_FOLDERS);
			}
		});
		findViewById(R.id.album_take_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto();
			}
		});

		GridView gridView = (GridView) findViewById(R.id.album_grid);
		gridAdapter = new PhotoGridAdapter(this, allPhotos, BitmapDecoder.selectedPhotos);
		gridView.setAdapter(gridAdapter);
		gridAdapter.setGridItemClickListener(new PhotoGridAdapter.GridItemClickListener() {
			@Override
			public void onItemClick(ToggleButton view, int position, boolean isChecked, Button chooseButton) {
				if (view != null) {
					Intent intent = new Intent(AlbumActivity.this, GalleryActivity.class);
					intent.putExtra("position", position);
					startActivityForResult(intent, REQUEST_PICK);
				}
				updateButtons();
			}
		});

		previewButton = (ImageView) findViewById(R.id.album_preview);
		previewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (BitmapDecoder.selectedPhotos.size() > 0) {
					Intent intent = new Intent(AlbumActivity.this, GalleryActivity.class);
					intent.putExtra("isShowSelect", true);
					startActivityForResult(intent, REQUEST_PICK);
				}
			}
		});
		okButton = (ImageView) findViewById(R.id.album_ok_button);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (BitmapDecoder.selectedPhotos.size() > 0) {
					returnSelection(null);
				}
			}
		});
		((TextView) findViewById(R.id.album_title)).setText(R.string.album_all_photos);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 在大图或相册中改过选择后刷新勾选状态
		gridAdapter.notifyDataSetChanged();
		updateButtons();
	}

	private void updateButtons() {
		boolean any = BitmapDecoder.selectedPhotos.size() > 0;
		previewButton.setImageResource(any ? R.drawable.album_preview_able : R.drawable.album_preview_unable);
		okButton.setImageResource(any ? R.drawable.album_ok_able : R.drawable.album_ok_unable);
	}

	private void takePhoto() {
		try {
			File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			dir.mkdirs();
			File file = new File(dir, System.currentTimeMillis() + ".jpg");
			cameraPath = file.getAbsolutePath();
			Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			startActivityForResult(intent, REQUEST_CAMERA);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "无法拍照", Toast.LENGTH_SHORT).show();
		}
	}

	/** 返回调用者：所选图片在 BitmapDecoder.selectedPhotos，拍照时 data 带 url */
	private void returnSelection(Intent takePhotoData) {
		Intent data = new Intent();
		if (takePhotoData != null) {
			data.putExtra("isTakePhoto", true);
			data.putExtra("url", takePhotoData.getStringExtra("url"));
			data.putExtra("isSendOriginal", takePhotoData.getBooleanExtra("isSendOriginal", false));
		} else {
			data.putExtra("isSendOriginal", GalleryActivity.isSendOriginal);
		}
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case REQUEST_PICK:
		case REQUEST_FOLDERS:
			returnSelection(null);
			break;
		case REQUEST_CAMERA:
			if (cameraPath != null && new File(cameraPath).length() > 0) {
				Intent intent = new Intent(this, GalleryTakePhotoActivity.class);
				intent.putExtra("url", cameraPath);
				startActivityForResult(intent, REQUEST_TAKE_PHOTO);
			}
			break;
		case REQUEST_TAKE_PHOTO:
			if (data != null) {
				returnSelection(data);
			}
			break;
		default:
			break;
		}
	}
}
