/*
 * Full-screen swipeable viewer for the image entries held in the static workItems list, opening at
 * the index passed in the position extra. onCreate finishes straight away when the list is empty.
 * Otherwise it builds one GalleryPage per entry and hands the pages to a ViewPager through
 * ImagePagerAdapter. The adapter binds and attaches a page when the pager instantiates it, and
 * detaches the page and recycles its bitmap when the pager destroys it.
 */
package com.ralnozo.zcgbim.work.worklog.image;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.selectphoto.zoom.ViewPagerFixed;
import com.ralnozo.app.work.worklog.LogFile;

import java.util.ArrayList;
import java.util.List;

public class WorkImageGalleryActivity extends BaseActivity {
    /**
     * Static so the launching screen can fill it before starting the activity, since the intent
     * only carries the index. Each GalleryPage keeps its own LogFile reference, so replacing this
     * list after pages are built does not change them.
     */
    public static List<LogFile> workItems = new ArrayList<LogFile>();

    private ImageLoader imageLoader;
    public List<Bitmap> bitmaps = new ArrayList<Bitmap>();
    private ViewPagerFixed pager;
    private ImagePagerAdapter adapter;
    private List<GalleryPage> pages = new ArrayList<GalleryPage>();
    /**
     * Start page index; it is read from the intent with 0 as the default and stays -1 only until
     * onCreate reads it.
     */
    private int position = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.work_image_gallery);

            // With nothing to show the activity closes at once and loadPages never runs.
            if (workItems == null || workItems.size() <= 0) {
                this.finish();
            } else {
                position = getIntent().getIntExtra("position", 0);
                imageLoader = new ImageLoader(this);
                loadPages();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // Any failure during setup closes the screen instead of leaving it half built.
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * All pages are created up front, one per entry, sharing the single ImageLoader; no image
     * loads until the adapter instantiates a page. setCurrentItem runs after setAdapter so that
     * the requested index exists.
     */
    private void loadPages() {
        try {
            for (int i = 0; i < workItems.size(); i++) {
                GalleryPage page = new GalleryPage(this, workItems.get(i), imageLoader);
                pages.add(page);
            }

            adapter = new ImagePagerAdapter(pages);
            pager = (ViewPagerFixed) findViewById(R.id.gallery01);
            pager.setOnPageChangeListener(pageChangeListener);
            pager.setAdapter(adapter);
            pager.setCurrentItem(position);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 监听viewpager
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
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
     * Pager adapter whose key objects are the GalleryPage views themselves.
     */
    class ImagePagerAdapter extends PagerAdapter {
        private List<GalleryPage> pages;

        public ImagePagerAdapter(List<GalleryPage> pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself, so an identity comparison matches a
            // view to its key.
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(View arg0, int arg1, Object arg2) {
            try {
                // Detaches the view, then recycles the bitmap for the page's path; the page object
                // stays in the list and is rebound if the pager brings it back.
                GalleryPage page = pages.get(arg1);
                ((ViewPager) arg0).removeView(page.pageView);
                page.prefetchImage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public Object instantiateItem(View arg0, int arg1) {
            View view = null;
            try {
                GalleryPage page = pages.get(arg1);
                // Listeners are set and the image load is started before the view is attached. The
                // returned view becomes the key checked by isViewFromObject, and it is null if any
                // step threw.
                page.bindListeners();
                ((ViewPager) arg0).addView(page.pageView);
                view = page.pageView;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }
    }
}
