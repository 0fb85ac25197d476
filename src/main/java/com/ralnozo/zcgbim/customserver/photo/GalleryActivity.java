/*
 * A full-screen pager for media messages of a chat, opened on the static currentMessage. onCreate
 * first builds a single page for currentMessage, and with no friendid extra that page is shown at
 * once. Otherwise a background thread reads the conversation from MessageStore and, on the UI
 * thread, rebuilds the pager from the first session's messages of type 2 or 5, finding
 * currentMessage's position by token. That page opens in its video view, and its video starts
 * shortly after the pager first creates it. Destroying the activity, switching pages, or pressing
 * back on a page showing video returns pages to their image view.
 */
package com.ralnozo.zcgbim.customserver.photo;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.customserver.ChatSession;
import com.ralnozo.zcgbim.customserver.CustomServiceMessage;
import com.ralnozo.zcgbim.database.MessageStore;
import com.ralnozo.zcgbim.selectphoto.zoom.ViewPagerFixed;

import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends BaseActivity {

    private String friendId;
    /**
     * Read by initPager and loadMessages, so it has to be set before this activity is created.
     */
    public static CustomServiceMessage currentMessage;
    private boolean isGroupChat;

    private PhotoPagerAdapter pagerAdapter;
    private ViewPagerFixed viewPager;
    private ImageLoader photoLoader;
    /**
     * initialPages holds only the page for currentMessage, while pages holds one page per loaded
     * message and stays empty until showPages runs.
     */
    private ArrayList<GalleryItemView> initialPages = new ArrayList<GalleryItemView>();
    private ArrayList<GalleryItemView> pages = new ArrayList<GalleryItemView>();
    public List<Bitmap> bitmaps = new ArrayList<Bitmap>();
    public List<String> imagePaths = new ArrayList<String>();
    public List<String> imageUrls = new ArrayList<String>();
    /**
     * Filtered messages in conversation order; an index here is the same index in pages and in the
     * pager.
     */
    private List<CustomServiceMessage> messages=new ArrayList<CustomServiceMessage>();
    /**
     * Stays -1 unless a loaded message has currentMessage's token.
     */
    private int currentIndex=-1;//当前播放的页码
    /**
     * Set in onPageSelected and used by onKeyDown to find the visible page in pages.
     */
    private int pageIndex=0;//滑动的页码
    private ImageView backButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.plugin_camera_gallery);
            friendId = getIntent().getStringExtra("friendid");
            isGroupChat = getIntent().getBooleanExtra("isGroupChat", false);
            backButton = (ImageView) findViewById(R.id.gallery_back);
            backButton.setOnClickListener(new BackClickListener());
            photoLoader = new ImageLoader(GalleryActivity.this);
            initPager();
            // initPager must run first because it finds viewPager, which showInitialPage and
            // showPages later give an adapter.
            loadMessages();
        } catch (Throwable e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        stopAllPages();
        super.onDestroy();
    }

    /**
     * Switches every page in pages back to its image view; the single page in initialPages is not
     * included.
     */
    private void stopAllPages(){
        try {
            for(int i=0;i<pages.size();i++){
                GalleryItemView item=pages.get(i);
                item.showImageView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载会话消息并显示页面
     */

    private void loadMessages() {
        // With no friendId there is no conversation to read, and initPager has already shown the
        // single page.
        if (!TextUtils.isEmpty(friendId)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The query runs off the UI thread, and only the result handling is posted
                        // back through runOnUiThread.
                        MessageStore messageStore = new MessageStore(GalleryActivity.this);
                        final List<ChatSession> sessions = messageStore.queryMessages(friendId, isGroupChat);
                        if (sessions != null && sessions.size() > 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Only the first returned session is used.
                                    ChatSession session = sessions.get(0);
                                    List<CustomServiceMessage> items = session.getMessages();
                                    for (int i = 0; i < items.size(); i++) {
                                        CustomServiceMessage item = items.get(i);
                                        //只有类型为2或5的消息加入到数组中
                                        if (item.getType() == 2 || item.getType() == 5) {
                                            messages.add(item);
                                            //当前播放的消息
                                            if (currentMessage != null && TextUtils.equals(item.getToken(), currentMessage.getToken())) {
                                                currentIndex = messages.size() - 1;
                                            }
                                        }
                                    }
                                    showPages();
                                }
                            });
                        } else {
                            // An empty result, or an exception in the query, falls back to the
                            // single page for currentMessage.
                            showInitialPage();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showInitialPage();
                    }
                }
            }).start();
        }
    }

    private void showInitialPage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Built from initialPages, the one page created in initPager.
                    pagerAdapter = new PhotoPagerAdapter(initialPages);
                    viewPager.setAdapter(pagerAdapter);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 初始化页面列表
     */
    private void initPager() {
        try {
            GalleryItemView page1 = new GalleryItemView(GalleryActivity.this, currentMessage, photoLoader);
            initialPages.add(page1);
            viewPager = (ViewPagerFixed) findViewById(R.id.gallery01);
            viewPager.setOnPageChangeListener(pageChangeListener);
            viewPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.ui_10_dip));
            //是否需要显示下快速滑动查看列表
            if (TextUtils.isEmpty(friendId)) {
                // The adapter is set right away only here; with a friendId the pager stays empty
                // until loadMessages posts a result.
                pagerAdapter = new PhotoPagerAdapter(initialPages);
                viewPager.setAdapter(pagerAdapter);
                viewPager.setCurrentItem(0);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示页码列表
     */
    private void showPages(){
        try {
            for(int i=0;i<messages.size();i++){
                GalleryItemView page= new GalleryItemView(GalleryActivity.this,messages.get(i), photoLoader);
                // Only the page for currentMessage switches to its video view here; the video
                // itself starts later in instantiateItem.
                if(currentIndex==i){
                    page.showVideoView();
                }
                pages.add(page);
            }
            pagerAdapter = new PhotoPagerAdapter(pages);
            viewPager.setAdapter(pagerAdapter);
            // If no message matched, currentIndex is -1, and ViewPager clamps it to the first
            // page.
            viewPager.setCurrentItem(currentIndex);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                // pageIndex indexes pages. When only initialPages is showing, pages is empty, so
                // this lookup throws and back falls through to the default handling.
                GalleryItemView item=pages.get(pageIndex);
                // A first back press on a page showing video returns it to the image view and is
                // consumed; the next press finishes the activity.
                if (item.isVideoShowing()) {
                    item.showImageView();
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public interface ImageCallback {
        void showIndexes(Integer... indexes);

        void loadImage(ImageView imageViews, String urls);
    }


    /**
     * Adapter over a fixed list of GalleryItemView pages. The page's own view is returned as the
     * key object, and isViewFromObject matches it by identity.
     */
    class PhotoPagerAdapter extends PagerAdapter {

        private List<GalleryItemView> pages;

        public PhotoPagerAdapter(List<GalleryItemView> pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return this.pages.size();
        }

        /**
         * 销毁对象的方法
         */
        @Override
        public void destroyItem(View v, int position, Object object) {
            try {
                GalleryItemView item = pages.get(position);
                ((ViewPager) v).removeView(item.view);
                // A page leaving the pager's retained range is detached and its images recycled.
                // If it comes back, instantiateItem re-adds the same GalleryItemView's view.
                item.recycleImages();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * 实例化对象的方法
         */
        @Override
        public Object instantiateItem(final View v, final int position) {
            View view=null;
            try {
                final GalleryItemView item = pages.get(position);
                // Listeners are bound again each time a page is attached.
                item.bindListeners();
                ((ViewPager) v).addView(item.view);
                // autoPlayStarted limits the automatic start to once, so re-creating the current
                // page later does not restart its video.
                if(position==currentIndex&&!autoPlayStarted){
                    //第一次播放视频
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                item.playVideo();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    },100);
                    autoPlayStarted=true;
                }
                view=item.view;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If anything above throws, null is returned as the page key.
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    //是否已经自动播放过视频
    private boolean autoPlayStarted=false;


    /**
     * 返回点击监听器，finish当前Activity
     */
    private class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            finish();
        }
    }

    /**
     * viewpager的切换监听器
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
            try {
                pageIndex=position;
                // Before autoplay has begun, arriving on currentIndex leaves its video view alone.
                // After that, any selection, even a return to currentIndex, resets every loaded
                // page. For example, with currentIndex 3 and autoplay started, swiping to 4 and
                // back to 3 resets both times.
                if(autoPlayStarted||pageIndex!=currentIndex){
                    stopAllPages();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPageScrollStateChanged(int scrollState) {
        }
    };
}
