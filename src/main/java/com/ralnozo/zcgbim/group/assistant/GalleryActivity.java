/*
 * Shows a full-screen pager for the photo settings of the group-assistant record held in the
 * static assistantInfo. onCreate copies four path fields from that record into a
 * CustomServiceMessage, and initPager hands that message to a single GalleryItemView page.
 * PhotoPagerAdapter adds and removes that page's view as the pager needs it. onDestroy copies the
 * same four fields back into assistantInfo, so changes made through the page reach the shared
 * record.
 */
package com.ralnozo.zcgbim.group.assistant;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.customserver.CustomServiceMessage;
import com.ralnozo.zcgbim.customserver.photo.GalleryItemView;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.selectphoto.zoom.ViewPagerFixed;

import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends BaseActivity{

	private ViewPagerFixed pager;
	private PhotoPagerAdapter pagerAdapter;
	private ArrayList<GalleryItemView> photoPages = new ArrayList<GalleryItemView>();
	private ArrayList<GalleryItemView> pendingPages = new ArrayList<GalleryItemView>();
	/**
	 * Built in onCreate from assistantInfo and passed to the only page; onDestroy reads its four
	 * path fields back.
	 */
	public CustomServiceMessage photoSettings;
	private int currentIndex;
	private boolean isGroupChat;
	private String friendId;
	public List<Bitmap> bitmaps = new ArrayList<Bitmap>();
	public List<String> imagePaths = new ArrayList<String>();
	public List<String> imageUrls = new ArrayList<String>();
	private List<CustomServiceMessage> settingsList = new ArrayList<CustomServiceMessage>();
	private ImageView backButton;
	private ImageLoader photoLoader;
	/**
	 * Must be assigned before this activity starts: onCreate and onDestroy both read it without a
	 * null check.
	 */
	public static GroupAssistantInfo assistantInfo;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         
        // If assistantInfo is null or the layout lacks a view, the exception is caught here,
        // logged, and the activity finishes instead of showing an empty pager.
        try{
	        setContentView(R.layout.plugin_camera_gallery);
	        friendId = getIntent().getStringExtra("friendid");
	        isGroupChat = getIntent().getBooleanExtra("isGroupChat", false);
	        backButton = (ImageView) findViewById(R.id.gallery_back);
	        backButton.setOnClickListener(new BackClickListener());
	        
	        photoLoader = new ImageLoader(this);
	        
	        // The field pairing here is reversed exactly in onDestroy: photoPath to sender avatar,
	        // avatarPath to file path, imagePath to local path, audioPath to extra JSON. Changing
	        // one side requires the same change on the other.
	        photoSettings = new CustomServiceMessage();
	        photoSettings.setValid(true);
	        photoSettings.setSenderAvatar(GalleryActivity.assistantInfo.getPhotoPath());
	        photoSettings.setFilePath(GalleryActivity.assistantInfo.getAvatarPath());
	        photoSettings.setLocalPath(GalleryActivity.assistantInfo.getImagePath());
	        photoSettings.setExtraJson(GalleryActivity.assistantInfo.getAudioPath());
	        photoSettings.setType(2);
	        initPager();
	    } catch(Throwable e){
				e.printStackTrace();
				finish();
		}
    }
	
	@Override
	protected void onDestroy() {
		// If onCreate failed before photoSettings was set, the null dereference is caught here and
		// destruction continues.
		try{
			GalleryActivity.assistantInfo.setImagePath(this.photoSettings.getLocalPath());
			GalleryActivity.assistantInfo.setPhotoPath(this.photoSettings.getSenderAvatar());
			GalleryActivity.assistantInfo.setAvatarPath(this.photoSettings.getFilePath());
			GalleryActivity.assistantInfo.setAudioPath(this.photoSettings.getExtraJson());
		}catch( Exception e ){
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
	private class BackClickListener implements View.OnClickListener {
		public void onClick(View view) {
			GalleryActivity.this.finish();
		}
	}
	
	/**
	 * Serves a fixed list of GalleryItemView pages; the object returned for each position is the
	 * page's own view.
	 */
	class PhotoPagerAdapter extends PagerAdapter {

		private List<GalleryItemView> pages;
		
		public PhotoPagerAdapter(List<GalleryItemView> pages) {
			this.pages = pages;
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity comparison is enough because instantiateItem returns the page view itself
			// as the key.
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			try{
				// The page object stays in the list after its view is removed and its images are
				// recycled, so a later instantiateItem can add it again.
				GalleryItemView pv = pages.get(position);
				((ViewPager)container).removeView(pv.view);
				pv.recycleImages();
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		@Override
		public Object instantiateItem(View container, int position) {
			View ret = null;
			try{
				GalleryItemView pv = pages.get(position);
				// Listeners are bound again each time the page is instantiated, because
				// destroyItem recycled the page's images.
				pv.bindListeners();
				((ViewPager) container).addView(pv.view);
				ret = pv.view;
			}catch(Exception e){
				e.printStackTrace();
			}
			// Returns null when the lookup or addView fails, after the error has been logged.
			return ret;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	private void initPager(){

		try{
			// Only one page is ever created, so currentIndex, which is never assigned and stays 0,
			// selects it.
			GalleryItemView photoPage = new GalleryItemView(this, photoSettings, photoLoader);
			photoPages.add(photoPage);
			pager = (ViewPagerFixed) findViewById(R.id.gallery01);
			pager.setOnPageChangeListener(pageListener);
			
			pagerAdapter = new PhotoPagerAdapter(photoPages);
			pager.setAdapter(pagerAdapter);
			pager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.ui_10_dip));
			pager.setCurrentItem(currentIndex);
		}catch(Throwable e){
			e.printStackTrace();
		}
	}

	private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

		
		@Override
		public void onPageSelected(int value) {
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int value) {
		}
		
	};
}
