/*
 * Shows a grid of the photos in allPhotos. Selection marks come from the shared
 * BitmapDecoder.selectedPhotos, and the title is the folder name from the launch intent. Tapping a
 * photo opens GalleryActivity at that index, and the preview button opens it over the current
 * selection. Both use request code 10, whose RESULT_OK closes this screen with RESULT_OK as well.
 * A broadcast receiver, registered in initGrid and removed in onDestroy, redraws the grid when
 * GalleryActivity changes the selection. updateButtons enables preview and OK only while something
 * is selected.
 */
package com.ralnozo.zcgbim.selectphoto.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.selectphoto.adapter.PhotoGridAdapter;
import com.ralnozo.zcgbim.selectphoto.util.BitmapDecoder;
import com.ralnozo.zcgbim.selectphoto.util.PhotoItem;

import java.util.ArrayList;

/**
 * 显示文件夹内所有图片的界面
 * 
 */
public class ShowAllPhoto extends BaseActivity {

	private ImageView backButton;
	private ImageView previewButton;
	private ImageView okButton;
	private GridView gridView;
	private ProgressBar progressBar;
	private PhotoGridAdapter gridAdapter;
	private Intent intent;
	private Context context;
	private TextView titleText;
	/**
	 * Static list read directly by the grid adapter, so its contents must be in place before this
	 * screen is created.
	 */
	public static ArrayList<PhotoItem> allPhotos = new ArrayList<PhotoItem>();
	private int contentPosition;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plugin_camera_show_all_photo);
		contentPosition = getIntent().getIntExtra("contentPosition", -1);
		context = this;

		backButton = (ImageView) findViewById(R.id.showallphoto_back);
		previewButton = (ImageView) findViewById(R.id.showallphoto_preview);
		okButton = (ImageView) findViewById(R.id.showallphoto_ok_button);
		titleText = (TextView) findViewById(R.id.showallphoto_headtitle);

		intent = getIntent();
		String folderName = intent.getStringExtra("folderName");
		titleText.setText(folderName);

		backButton.setOnClickListener(new BackClickListener());
		previewButton.setOnClickListener(new PreviewClickListener());

		initGrid();
		initListeners();
		updateButtons();
	}

	private void initGrid() {
		IntentFilter intentFilter = new IntentFilter("data.broadcast.action");
		// Registered once per instance, and must stay paired with the unregisterReceiver call in
		// onDestroy.
		registerReceiver(refreshReceiver, intentFilter);
		progressBar = (ProgressBar) findViewById(R.id.showallphoto_progressbar);
		progressBar.setVisibility(View.GONE);
		gridView = (GridView) findViewById(R.id.showallphoto_myGrid);
		// The adapter receives the shared selection list itself, so selection changes made
		// elsewhere show up after notifyDataSetChanged.
		gridAdapter = new PhotoGridAdapter(this, allPhotos, BitmapDecoder.selectedPhotos);
		gridView.setAdapter(gridAdapter);
	}

	BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Triggered by the "data.broadcast.action" sent from GalleryActivity's delete toggle,
			// so the check marks follow selections made there.
			gridAdapter.notifyDataSetChanged();
		}
	};

	private void initListeners() {
		gridAdapter
				.setGridItemClickListener(new PhotoGridAdapter.GridItemClickListener() {

					@Override
					public void onItemClick(ToggleButton view, int position,
							boolean isChecked, Button chooseButton) {
						// A null view means the callback came without a tapped item. The gallery
						// is skipped, but the buttons are still refreshed.
						if (view != null) {
							Intent intent = new Intent();
							intent.putExtra("position", position);
							intent.putExtra("contentPosition", contentPosition);
							intent.setClass(ShowAllPhoto.this,
									GalleryActivity.class);
							// Opened with request 10 so that confirming in the gallery closes this
							// screen through onActivityResult.
							startActivityForResult(intent, 10);
						}
						updateButtons();
					}
				});

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Made unclickable before finishing, so a repeated tap while the screen closes
				// does nothing.
				okButton.setClickable(false);
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	public void updateButtons() {
		// Preview and OK are enabled and show the able images only when at least one photo is
		// selected.
		if (BitmapDecoder.selectedPhotos.size() > 0) {
			previewButton.setPressed(true);
			okButton.setPressed(true);
			previewButton.setClickable(true);
			okButton.setClickable(true);
			okButton.setImageResource(R.drawable.album_ok_able);
			previewButton.setImageResource(R.drawable.album_preview_able);
		} else {
			previewButton.setPressed(false);
			previewButton.setClickable(false);
			okButton.setPressed(false);
			okButton.setClickable(false);
			okButton.setImageResource(R.drawable.album_ok_unable);
			previewButton.setImageResource(R.drawable.album_preview_unable);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 10:
				setResult(RESULT_OK);
				finish();
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		// Refreshes on return from the gallery, where the selection may have changed.
		updateButtons();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Balances the registerReceiver in initGrid.
		unregisterReceiver(refreshReceiver);
		super.onDestroy();
	}

	/**
	 * 返回按钮的监听
	 */
	private class BackClickListener implements View.OnClickListener {
		public void onClick(View v) {
			finish();
		}
	}

	/**
	 * 预览按钮的监听
	 */
	private class PreviewClickListener implements View.OnClickListener {
		public void onClick(View v) {
			if (BitmapDecoder.selectedPhotos.size() > 0) {
				intent.putExtra("position", "2");
				// Reuses this screen's own launch intent, which still carries contentPosition, and
				// sets isShowSelect so the gallery pages only the selected photos.
				intent.putExtra("isShowSelect", true);
				intent.setClass(ShowAllPhoto.this, GalleryActivity.class);
				startActivityForResult(intent, 10);
			}
		}

	}

}
