/*
 * Serves a fixed list of ready-made views to a pager; each page's view is itself the page key, so
 * isViewFromObject is an identity test.
 */
package com.ralnozo.zcgbim.schedule.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ScheduleViewPagerAdapter extends PagerAdapter {
    private List<View> views;

    public ScheduleViewPagerAdapter(List<View> views) {
        super();
        this.views = views;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(views.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // addView throws if the view still has a parent, so destroyItem must remove it before the
        // page is shown again.
        container.addView(views.get(position));
        return views.get(position);
    }
}
