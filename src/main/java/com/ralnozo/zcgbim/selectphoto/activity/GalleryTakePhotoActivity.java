/*
 * Previews one image given by the "url" extra and lets the user choose whether to send it at
 * original size. onCreate decodes that path into a Bitmap and wraps it in a single PhotoView. It
 * pages that view through PhotoPagerAdapter. A checkbox and its label both drive isOriginal.
 * Confirm returns the same url together with that flag, and onDestroy recycles the decoded bitmap.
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
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.selectphoto.util.BitmapDecoder;
import com.ralnozo.zcgbim.selectphoto.zoom.PhotoView;
import com.ralnozo.zcgbim.selectphoto.zoom.ViewPagerFixed;

import java.util.ArrayList;

/**
 * 图片选择界面
 * 
 */
public class GalleryTakePhotoActivity extends BaseActivity {

	private ImageView backButton;
	private TextView titleText;
	private Context context;
	private ViewPagerFixed viewPager;
	private PhotoPagerAdapter pagerAdapter;
	private ArrayList<View> views = null;
	String url = "";
	private Bitmap bitmap;

	private CheckBox selectCheckBox;
	private TextView selectText;
	private TextView confirmText;
	/**
	 * Mirrors the checkbox state. Only the checkbox listener writes it, and the confirm result
	 * reads it.
	 */
	private boolean isOriginal = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plugin_camera_gallery2);
		context = this;
		titleText = (TextView) findViewById(R.id.tv_title);
		backButton = (ImageView) findViewById(R.id.gallery_back);
		confirmText = (TextView) findViewById(R.id.gallery_confirm_textview);

		backButton.setOnClickListener(new BackClickListener());
		confirmText.setOnClickListener(new ConfirmClickListener());

		viewPager = (ViewPagerFixed) findViewById(R.id.gallery01);
		viewPager.setOnPageChangeListener(pageListener);
		url = getIntent().getStringExtra("url");
		try {
			// If decoding or view building throws, views stays null and the adapter is created
			// with a count of zero.
			bitmap = BitmapDecoder.decodeBitmap(url);
			addBitmapView(bitmap);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// The view must be added before this point because the adapter reads the list size once,
		// in its constructor.
		pagerAdapter = new PhotoPagerAdapter(views);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setPageMargin(getResources().getDimensionPixelOffset(
				R.dimen.ui_10_dip));
		viewPager.setCurrentItem(0);

		initSelectView();
	}

	private void initSelectView() {
		selectCheckBox = (CheckBox) findViewById(R.id.select);
		selectCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						try {
							// This is the single place isOriginal changes, so label taps and
							// direct checkbox taps end in the same state.
							isOriginal = isChecked;
							if (isOriginal) {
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
		selectText = (TextView) findViewById(R.id.select_textview);
		selectText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// setChecked calls the listener above when the state changes, which updates
					// isOriginal. The lines after it repaint from that new value.
					selectCheckBox.setChecked(!isOriginal);
					if (isOriginal) {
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

	}

	@Override
	protected void onDestroy() {
		try {
			// Recycles the bitmap decoded in onCreate once, skipping the call if it is already
			// recycled. It then clears the field before the base teardown.
			if (null != bitmap) {
				if (!bitmap.isRecycled()) {
					bitmap.recycle();
					bitmap = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	private void addBitmapView(Bitmap bitmap) {
		if (views == null) {
			views = new ArrayList<View>();
		}
		PhotoView item = new PhotoView(this);
		item.setBackgroundColor(Color.BLACK);
		item.setImageBitmap(bitmap);
		item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		views.add(item);
	}

	/**
	 * 确认按钮的监听
	 * 
	 */
	private class ConfirmClickListener implements View.OnClickListener {
		public void onClick(View v) {
			Intent data = new Intent();
			// Hands back the same path it was opened with, so the caller knows which image the
			// flag applies to.
			data.putExtra("url", url);
			data.putExtra("isSendOriginal", isOriginal);
			setResult(RESULT_OK, data);
			finish();
		}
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
	 * 滑动翻页的监听
	 */
	private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	};

	/**
	 * viewpager适配器
	 * 
	 */
	class PhotoPagerAdapter extends PagerAdapter {
		private ArrayList<View> views;
		private int count;

		public PhotoPagerAdapter(ArrayList<View> views) {
			this.views = views;
			// The count is fixed at construction. Here it is 1 after a successful decode, or 0.
			this.count = views == null ? 0 : views.size();
		}

		@Override
		public int getCount() {
			return this.count;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager recreate its pages whenever the data set is reported
			// changed.
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPagerFixed) arg0).removeView(views.get(arg1 % this.count));
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			try {
				((ViewPagerFixed) arg0).addView(views.get(arg1 % this.count), 0);
			} catch (Exception e) {
			}
			// The view is returned as its own key, and isViewFromObject matches by identity.
			return views.get(arg1 % this.count);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}
}
