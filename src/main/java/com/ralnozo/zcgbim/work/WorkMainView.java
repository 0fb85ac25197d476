/*
 * Home panel of the work section: it inflates a layout of four image buttons and a badge, and
 * turns each button tap into a relative web route handed to a UrlClickListener. The listener is
 * set from outside through setWorkMainInterface; until then, taps do nothing beyond the emulator
 * check. Each route gets the current account's user ID appended as a loginUserID query parameter.
 * setWorkMainMendClockCount drives the badge.
 */
package com.ralnozo.zcgbim.work;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.util.DeviceSetup;

public class WorkMainView extends RelativeLayout implements View.OnClickListener {
    private Context context;
    private ImageView clockButton;
    private ImageView mendClockButton;
    private ImageView leaveButton;
    private ImageView approvalButton;
    private TextView mendClockCountText;


    public WorkMainView(Context context) {
        super(context);
        initView(context);
    }


    public WorkMainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }


    public WorkMainView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }


    /**
     * Shared by all three constructors; the layout must be inflated into this view before
     * findViewById can find the buttons and the badge.
     */
    private void initView(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.work_main_view, this);


        this.clockButton = (ImageView) findViewById(R.id.work_main_clock);
        this.mendClockButton = (ImageView) findViewById(R.id.work_main_mend_clock);
        this.leaveButton = (ImageView) findViewById(R.id.work_main_leave);
        this.approvalButton = (ImageView) findViewById(R.id.work_main_approval);


        this.clockButton.setOnClickListener(this);
        this.mendClockButton.setOnClickListener(this);
        this.leaveButton.setOnClickListener(this);
        this.approvalButton.setOnClickListener(this);


        this.mendClockCountText = (TextView) findViewById(R.id.work_main_mend_clock_count);
    }


    /**
     * Badge rule: above 99 shows "99+", 1 to 99 shows the number, and zero or below hides the
     * badge; for example, 150 gives "99+" and 7 gives "7".
     */
    public void setWorkMainMendClockCount(int count) {
        try {
            if (count > 99) {
                mendClockCountText.setText("99+");
                mendClockCountText.setVisibility(VISIBLE);
            } else {
                if (count > 0) {
                    mendClockCountText.setText(count + "");
                    mendClockCountText.setVisibility(VISIBLE);
                } else {
                    mendClockCountText.setVisibility(GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onClick(View v) {
        try {
            String url = "";
            switch (v.getId()) {
                case R.id.work_main_clock:
                    // On an emulator the clock button is refused: a toast is shown and the method
                    // returns before any navigation.
                    if (!DeviceSetup.isPhysicalDevice()) {
                        Toast.makeText(this.context, "不支持手机模拟器打卡！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    url = "Daka/Index";
                    break;
                case R.id.work_main_mend_clock:
                    url = "Apply/HrsCompensatedCardApply";
                    break;
                case R.id.work_main_leave:
                    url = "Apply/HrsLeaveApply";
                    break;
                case R.id.work_main_approval:
                    url = "FlowList/ReadyTasksList";
                    break;
            }

            // url stays empty for an unknown view ID, so such clicks are ignored.
            if (!TextUtils.isEmpty(url)) {
                if (this.navigator != null) {
                    // Chooses the separator so the parameter joins any existing query; the routes
                    // above contain none, so "Daka/Index" becomes "Daka/Index?loginUserID="
                    // followed by the user ID.
                    if (url.contains("?")) {
                        url = url + "&";
                    } else {
                        url = url + "?";
                    }
                    url = url + "loginUserID=" + AccountManager.getCurrentAccount().getUserId();
                    this.navigator.onUrlClick(url);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Receives the built routes; while null, clicks produce no navigation.
     */
    private UrlClickListener navigator;


    public interface UrlClickListener {
        void onUrlClick(String url);
    }


    public UrlClickListener getWorkMainInterface() {
        return navigator;
    }


    public void setWorkMainInterface(UrlClickListener navigator) {
        this.navigator = navigator;
    }
}
