package com.ralnozo.zcgbim.learn;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.bll.watermark.SmartScrollView;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.work.worknew.WorkNewView;

/**
 * The "learn" tab of MainActivity: under its title bar, the study articles of the policy column
 * (the same article feed as the work tab's 政策规定 list), loading further pages as the user
 * scrolls to the bottom. Like the other tab pages, MainActivity shows its rootView.
 */
public class LearnPage extends View {
	public View rootView;
	private WorkNewView articleList;

	public LearnPage(Context context) {
		super(context);
		rootView = LayoutInflater.from(context).inflate(R.layout.learn_page, null);
		RelativeLayout container = (RelativeLayout) rootView.findViewById(R.id.learn_page_list_relative);
		articleList = new WorkNewView(context, new ImageLoader(context), 1);
		container.addView(articleList, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		SmartScrollView scrollView = (SmartScrollView) rootView.findViewById(R.id.learn_page_scrollview);
		scrollView.setScanScrollChangedListener(new SmartScrollView.ScrollListener() {
			@Override
			public void onScrollToBottom() {
				articleList.loadMore();
			}

			@Override
			public void onScrollToTop() {
			}
		});
	}
}
