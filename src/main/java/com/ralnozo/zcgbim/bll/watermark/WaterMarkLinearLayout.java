/*
 * Fills a vertical layout with rows of watermark labels that alternate the app name with a user
 * label built from the current account. Construction builds one row per full 250 pixels of screen
 * height. setHeight1 later rebuilds the rows so they cover a given content height, and resizes the
 * view with RelativeLayout parameters to suit a RelativeLayout parent.
 */
package com.ralnozo.zcgbim.bll.watermark;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.support.IMApplication;

public class WaterMarkLinearLayout extends LinearLayout {

	private int totalHeight = 0;
	/**
	 * Fixed row height in pixels, used by both row counts.
	 */
	private final int rowHeight = 250;
	private String appName = "";
	private String userLabel = "";

	private Context context;

	public WaterMarkLinearLayout(Context context) {
		super(context);
		this.context = context;
		initWatermark();
	}

	public WaterMarkLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initWatermark();
	}

	public WaterMarkLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initWatermark();
	}

	private void initWatermark() {
		UserInfo userInfo = AccountManager.getCurrentAccount();
		appName = context.getResources().getString(R.string.app_name);
		String accountId = userInfo.getAccount();
		// Only the last four characters of the account are kept, so "ab123456" becomes "3456",
		// which is appended to the nickname.
		if (accountId.length() > 4) {
			accountId = accountId.substring(accountId.length() - 4, accountId.length());
		}
		userLabel = userInfo.getNickname() + accountId;
		totalHeight = IMApplication.getInstance().screenHeight;
		// Integer division drops a partial row: a 1920-pixel screen gives 7 rows covering 1750
		// pixels.
		int totalRow = totalHeight / rowHeight;
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundResource(R.color.listViewCellBg);
		for (int currentRow = 0; currentRow < totalRow; currentRow++) {
			if (currentRow % 2 == 0) {
				addView(createRow(false));
			} else {
				addView(createRow(true));
			}
		}
	}

	private LinearLayout createRow(boolean even) {
		LinearLayout row = new LinearLayout(context);
		row.setLayoutParams(
				new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
		row.setOrientation(LinearLayout.HORIZONTAL);
		for (int i = 0; i < 4; i++) {
			WaterMarkTextView textView = new WaterMarkTextView(context);
			// Rows alternate their starting text to form a checkerboard. Row 0 (even false) reads
			// user, app, user, app, and row 1 reads app, user, app, user.
			textView.setText(even ? i % 2 == 0 ? appName : userLabel : i % 2 == 0 ? userLabel : appName);
			LinearLayout.LayoutParams label = new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			// Equal weights split the row width into four equal columns.
			label.weight = 1.0f;
			textView.setLayoutParams(label);
			textView.setGravity(Gravity.CENTER);
			row.addView(textView);
		}
		return row;
	}
	
	public void setHeight1(int height) {
		// Here a partial row rounds up so the whole height is covered: a height of 1010 gives 4
		// full rows plus 1, so 5 rows.
		int totalRow = height / rowHeight;
		if (height % rowHeight != 0) {
			totalRow += 1;
		}
		// Old rows are dropped first so repeated calls replace the rows rather than append to
		// them.
		removeAllViews();
		for (int currentRow = 0; currentRow < totalRow; currentRow++) {
			if (currentRow % 2 == 0) {
				addView(createRow(false));
			} else {
				addView(createRow(true));
			}
		}
		setLayoutParams(new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT, height));
	}
}
