/*
 * Shows a swipeable full-screen pager of photos so the user can add or remove each one from the
 * shared selection in BitmapDecoder.selectedPhotos. onCreate reads the launch extras and fills
 * photos through loadPhotos. It then builds one PhotoView per photo and hands that list to
 * PhotoPagerAdapter. After each page change, updatePageInfo records the current index in position
 * and refreshes the title and the selection badge. The delete button and the confirm button act on
 * that index. The delete toggle broadcasts "data.broadcast.action" so that a listening grid can
 * redraw. Confirm returns RESULT_OK with the isSendOriginal flag.
 */
package com.ralnozo.zcgbim.selectphoto.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.selectphoto.util.BitmapDecoder;
import com.ralnozo.zcgbim.selectphoto.util.PhotoItem;
import com.ralnozo.zcgbim.selectphoto.util.SelectConfig;
import com.ralnozo.zcgbim.selectphoto.zoom.PhotoView;
import com.ralnozo.zcgbim.selectphoto.zoom.ViewPagerFixed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 图片选择界面
 * 
 */
public class GalleryActivity extends BaseActivity {

	private ImageView backButton;
	private TextView titleText;
	private TextView deleteText;
	private ArrayList<PhotoItem> photos;
	private Context context;
	private ViewPagerFixed viewPager;
	private PhotoPagerAdapter pagerAdapter;
	private Intent intent;
	/**
	 * Index into photos of the page on screen. updatePageInfo rewrites it on every page change,
	 * and both the delete and confirm handlers read it.
	 */
	private int position = 0;
	/**
	 * Album index into AlbumActivity.albums. The default of -1 makes loadPhotos merge every album
	 * instead of taking one.
	 */
	private int contentPosition = -1;
	/**
	 * When true, the pager shows a copy of the current selection rather than album contents.
	 */
	private boolean showSelect = false;
	private ArrayList<PhotoView> photoViews = null;
	public List<Bitmap> bitmaps = new ArrayList<Bitmap>();
	public List<String> paths = new ArrayList<String>();
	public List<String> urls = new ArrayList<String>();

	private RelativeLayout selectLayout;
	private CheckBox selectCheckBox;
	private TextView selectText;
	private TextView confirmText;

	/**
	 * Static, so the choice outlives this activity and is restored by initSelectView the next time
	 * a gallery opens.
	 */
	public static boolean isSendOriginal = false;

	private ImageLoader imageLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plugin_camera_gallery1);
		context = this;
		showSelect = getIntent().getBooleanExtra("isShowSelect", false);
		contentPosition = getIntent().getIntExtra("contentPosition", -1);
		// photos must be loaded before any view is built. If the list is empty, the activity
		// finishes and returns early, so nothing below runs against an empty list.
		loadPhotos();
		if (photos == null || photos.isEmpty()) {
			finish();
			return;
		}
		imageLoader = new ImageLoader(this);
		titleText = (TextView) findViewById(R.id.tv_title);
		backButton = (ImageView) findViewById(R.id.gallery_back);
		deleteText = (TextView) findViewById(R.id.gallery_del);

		backButton.setOnClickListener(new BackClickListener());
		deleteText.setOnClickListener(new DeleteClickListener());

		intent = getIntent();

		position = intent.getIntExtra("position", 0);
		viewPager = (ViewPagerFixed) findViewById(R.id.gallery01);
		viewPager.setOnPageChangeListener(pageListener);
		for (int i = 0; i < photos.size(); i++) {
			addPhotoView(photos.get(i).getPath());
		}
		// The adapter is created only after every PhotoView exists, because it captures the list
		// size once in its constructor.
		pagerAdapter = new PhotoPagerAdapter(photoViews);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setPageMargin(getResources().getDimensionPixelOffset(
				R.dimen.ui_10_dip));
		viewPager.setCurrentItem(position);
		// Called directly so the title and badge match the starting page without depending on the
		// page listener firing.
		updatePageInfo(position);

		initSelectView();
	}

	private void initSelectView() {
		selectLayout = (RelativeLayout) findViewById(R.id.select_relativelayout);
		selectLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Flips the shared flag on each tap and then repaints the checkbox from the
					// new value.
					isSendOriginal = !isSendOriginal;
					if (isSendOriginal) {
						selectCheckBox
								.setBackgroundResource(R.drawable.group_select);
					} else {
						selectCheckBox
								.setBackgroundResource(R.drawable.group_unselect);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		selectCheckBox = (CheckBox) findViewById(R.id.select);

		// Paints the checkbox from the value left by an earlier gallery, since the flag is static.
		if (isSendOriginal) {
			selectCheckBox.setBackgroundResource(R.drawable.group_select);
		} else {
			selectCheckBox.setBackgroundResource(R.drawable.group_unselect);
		}

		selectText = (TextView) findViewById(R.id.select_textview);
		confirmText = (TextView) findViewById(R.id.confirm_textview);

		confirmText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					// With an empty selection, the photo on screen is added first, so confirming
					// always hands back at least one photo.
					if (BitmapDecoder.selectedPhotos.size() == 0) {
						PhotoItem item = photos.get(position);
						BitmapDecoder.selectedPhotos.add(item);
					}
					Intent data = new Intent();
					data.putExtra("isSendOriginal", isSendOriginal);
					setResult(RESULT_OK, data);
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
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
	 * 删除按钮的监听
	 */
	private class DeleteClickListener implements View.OnClickListener {
		public void onClick(View v) {
			// Toggles the current page's photo. A selected photo is removed and its badge cleared;
			// an unselected one is added and shows the new selection count.
			PhotoItem item = photos.get(position);
			if (BitmapDecoder.selectedPhotos.contains(item)) {
				BitmapDecoder.selectedPhotos.remove(item);
				deleteText.setText("");
				deleteText.setBackgroundResource(R.drawable.plugin_camera_del);
			} else {
				// At or above SelectConfig.maxCount, only a toast is shown. For example, with a
				// limit of 9 and 9 already chosen, a tenth photo is not added.
				if (BitmapDecoder.selectedPhotos.size() >= SelectConfig.maxCount) {
					Toast.makeText(
							GalleryActivity.this,
							getResources().getString(R.string.only_choose_num),
							Toast.LENGTH_SHORT).show();
				} else {
					BitmapDecoder.selectedPhotos.add(item);
					deleteText.setText("" + BitmapDecoder.selectedPhotos.size());
					deleteText.setBackgroundResource(R.drawable.plugin_camera_add);
				}
			}
			// Sent after every tap, including a refused add. ShowAllPhoto listens for this action
			// and redraws its grid.
			sendBroadcast(new Intent("data.broadcast.action"));
		}
	}

	/**
	 * 滑动翻页的监听
	 */
	private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int arg0) {
			try {
				updatePageInfo(arg0);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	};

	/**
	 * 更新数据
	 * 
	 * @param pos
	 */
	private void updatePageInfo(int pos) {
		this.position = pos;
		// Shows a one-based page number, so pos 0 of 5 photos reads "1/5".
		titleText.setText((this.position + 1) + "/" + photos.size());
		PhotoItem item = photos.get(this.position);
		// A selected photo shows the total selection size on the add background. An unselected one
		// shows empty text on the delete background.
		if (BitmapDecoder.selectedPhotos.contains(item)) {
			deleteText.setText("" + BitmapDecoder.selectedPhotos.size());
			deleteText.setBackgroundResource(R.drawable.plugin_camera_add);
		} else {
			deleteText.setText("");
			deleteText.setBackgroundResource(R.drawable.plugin_camera_del);
		}
	}

	/**
	 * viewpager适配器
	 * 
	 */
	class PhotoPagerAdapter extends PagerAdapter {
		private ArrayList<PhotoView> photoViews;
		private int count;

		public PhotoPagerAdapter(ArrayList<PhotoView> photoViews) {
			this.photoViews = photoViews;
			// The count is frozen here, so views added to the list later are not paged until a new
			// adapter is set.
			this.count = photoViews == null ? 0 : photoViews.size();
		}

		@Override
		public int getCount() {
			return this.count;
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes the ViewPager treat every page as changed and rebuild
			// it on notifyDataSetChanged.
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			// The modulo maps the pager position back into the list. For positions below count,
			// the index is the position itself.
			PhotoView photoView = photoViews.get(arg1 % this.count);
			((ViewPagerFixed) arg0).removeView(photoView);
			// Undoes the attachImageLoader done in instantiateItem, so only pages currently in the
			// pager stay hooked to the loader.
			photoView.detachImageLoader(imageLoader);
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			try {
				PhotoView photoView = photoViews.get(arg1 % this.count);
				// Hooks the page to the shared loader before it is added at child index 0 of the
				// pager.
				photoView.attachImageLoader(imageLoader);
				((ViewPagerFixed) arg0).addView(photoView, 0);
			} catch (Exception e) {
			}
			// The PhotoView itself is the page key, which is why isViewFromObject compares by
			// identity.
			return photoViews.get(arg1 % this.count);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}

	/**
	 * 图片加载完成后，仅在控件标签与url一致时显示图片
	 */
	private ImageLoader.LoadCallback imageLoadCallback = new ImageLoader.LoadCallback() {

		@Override
		public void onImageLoaded(ImageView imageView, Bitmap bitmap,
				Object... params) {
			if (imageView != null && bitmap != null) {
				try {
					String url = (String) params[0];
					if (null != url
							&& url.equals((String) imageView.getTag())) {
						imageView.setImageBitmap(bitmap);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * 将图片url转成可查看的view
	 * 
	 * @param path
	 */
	private void addPhotoView(String path) {
		if (photoViews == null) {
			photoViews = new ArrayList<PhotoView>();
		}
		PhotoView item = new PhotoView(this);
		item.setBackgroundColor(Color.BLACK);
		item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		item.setImageUrl(path);
		photoViews.add(item);
	}

	/**
	 * 对所有图片按排序键降序排列
	 */
	private Comparator<PhotoItem> dateComparator = new Comparator<PhotoItem>() {
		// Orders by sortKey parsed as an integer, largest first. For keys 3 and 7,
		// s2.compareTo(s1) is positive, so the 7 item sorts ahead of the 3 item.
		public int compare(PhotoItem e1, PhotoItem e2) {
			int result = 0;
			try {
				Integer s1 = Integer.valueOf(String.valueOf(e1.sortKey));
				Integer s2 = Integer.valueOf(String.valueOf(e2.sortKey));
				result = s2.compareTo(s1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

	};

	private void loadPhotos() {
		try {
			photos = new ArrayList<PhotoItem>();

			// Picks one of three sources: the current selection, one album by contentPosition, or
			// all albums merged.
			if (showSelect) {
				photos.addAll(BitmapDecoder.selectedPhotos);
			} else {
				if (contentPosition >= 0) {
					photos.addAll(AlbumActivity.albums.get(contentPosition).imageList);
				} else {
					for (int i = 0; i < AlbumActivity.albums.size(); i++) {
						photos.addAll(AlbumActivity.albums.get(i).imageList);
					}
					// Only the merged list is re-sorted. A single album keeps the order of its
					// imageList.
					Collections.sort(photos, dateComparator);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
