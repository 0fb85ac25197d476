/*
 * Builds the work home screen: a notice ticker, shortcut icons for sign-in, logs, experience and
 * plans, and a tab strip whose selected tab decides which list view sits in listContainer. The
 * layout is inflated into rootView, not into this View, so whoever holds this object must attach
 * rootView. A tab click sets currentTab, builds that tab's list view on first use or refreshes it
 * afterwards, restyles the strip and swaps the list in. Reaching the bottom of the scroll view
 * pages whichever list currentTab names. Sign-in and notices are fetched on background threads
 * that hand their results to the UI thread.
 */
package com.ralnozo.zcgbim.work.worknew;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnozo.zcgbim.MainActivity;
import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.bll.watermark.SmartScrollView;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.notice.NoticeActicity;
import com.ralnozo.zcgbim.work.workexperience.WorkExperienceListActivity;
import com.ralnozo.zcgbim.work.workexperience.WorkExperienceMainView;
import com.ralnozo.app.work.worklog.WorkLogListActivity;
import com.ralnozo.app.work.worklog.WorkLogMainView;
import com.ralnozo.zcgbim.work.workmien.WorkMienView;
import com.ralnozo.zcgbim.work.workplan.WorkPlanListActivity;
import com.ralnozo.zcgbim.work.worksign.WorkSignActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkMainView extends View {
    private Context context;
    public View rootView;
    private TextView noticeText;
    private ImageView signImage;
    private ImageView logImage;
    private ImageView experienceImage;
    private ImageView meetingImage;
    private TextView policyText;
    private View policyLine;
    private TextView logText;
    private View logLine;
    private TextView experienceText;
    private View experienceLine;
    private TextView otherStoneText;
    private View otherStoneLine;
    private TextView mienText;
    private View mienLine;
    private RelativeLayout listContainer;
    private WorkNewView policyView;
    private WorkLogMainView logView;
    private WorkExperienceMainView experienceView;
    private WorkNewView otherStoneView;
    private WorkMienView mienView;
    /**
     * One image loader is made here and passed to every tab's list view, so they share it.
     */
    private ImageLoader photoLoader;
    /**
     * Tab ids used by the click handlers and by both switch statements; as case labels they must
     * stay distinct.
     */
    private final int tabPolicy = 1;
    private final int tabLog = 2;
    private final int tabExperience = 3;
    private final int tabOtherStone = 4;
    private final int tabMien = 5;
    /**
     * The log tab is selected at start, matching showLogList in the constructor.
     */
    private int currentTab = tabLog;

    public WorkMainView(Context context) {
        super(context);
        this.context = context;
        photoLoader = new ImageLoader(context);
        // Inflated without a parent; nothing in this class attaches rootView to a window.
        rootView = LayoutInflater.from(context).inflate(R.layout.work_main_layout_new, null);
        initViews();
        // Only the log list is built eagerly; the other tabs build theirs on first click.
        showLogList();
    }

    private void showLogList() {
        // logView is made once here and never replaced, which is why the log tab's handler
        // refreshes it without a null check.
        logView = new WorkLogMainView(context, photoLoader);
        showList(logView);
    }

    //初始化页面
    private void initViews() {
        LinearLayout noticeView = (LinearLayout) rootView.findViewById(R.id.work_main_notice_linearLayout);
        noticeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, NoticeActicity.class);
                context.startActivity(intent);
            }
        });
        noticeText = (TextView) rootView.findViewById(R.id.main_notice_text_show);
        signImage = (ImageView) rootView.findViewById(R.id.work_main_sign_image);
        signImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });
        logImage = (ImageView) rootView.findViewById(R.id.work_main_log_image);
        logImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, WorkLogListActivity.class);
                // The cast requires the hosting context to be MainActivity. The result for request
                // code 15, or 16 for experience below, comes back to that activity's
                // onActivityResult.
                MainActivity mainActivity = (MainActivity) context;
                int requestCode = 15;
                mainActivity.startActivityForResult(intent, requestCode);
            }
        });
        experienceImage = (ImageView) rootView.findViewById(R.id.work_main_experience_image);
        experienceImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, WorkExperienceListActivity.class);
                MainActivity mainActivity = (MainActivity) context;
                int requestCode = 16;
                mainActivity.startActivityForResult(intent, requestCode);
            }
        });
        meetingImage = (ImageView) rootView.findViewById(R.id.work_main_meeting_image);
        meetingImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, WorkPlanListActivity.class);
                context.startActivity(intent);
            }
        });
        logLine = rootView.findViewById(R.id.work_main_log_line);
        logText = (TextView) rootView.findViewById(R.id.work_main_log_text);
        logText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                currentTab = tabLog;
                //这里需要对点击的按钮进行相应的改变
                resetTabStyles();
                logText.setTextAppearance(getContext(), R.style.text_bold);
                logLine.setBackgroundResource(R.color.blue);
                // The log tab always swaps its list in and then refreshes it, since logView exists
                // from the constructor on.
                showList(logView);
                refreshCurrentList();

            }
        });
        experienceLine = rootView.findViewById(R.id.work_main_experience_line);
        experienceText = (TextView) rootView.findViewById(R.id.work_main_experience_text);
        experienceText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTab = tabExperience;
                // The first click only builds the view. Later clicks keep it and call
                // refreshCurrentList, which targets this tab because currentTab was set just
                // above.
                if (experienceView == null) {
                    experienceView = new WorkExperienceMainView(context, photoLoader);
                } else {
                    refreshCurrentList();
                }
                resetTabStyles();
                experienceText.setTextAppearance(getContext(), R.style.text_bold);
                experienceLine.setBackgroundResource(R.color.blue);
                showList(experienceView);
            }
        });
        mienLine = rootView.findViewById(R.id.work_main_mien_line);
        mienText = (TextView) rootView.findViewById(R.id.work_main_mien_text);
        mienText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                currentTab = tabMien;
                // WorkMienView starts its first page in its own constructor, so the first click
                // needs no refresh.
                if (mienView == null) {
                    mienView = new WorkMienView(context, photoLoader);
                } else {
                    refreshCurrentList();
                }
                resetTabStyles();
                mienText.setTextAppearance(getContext(), R.style.text_bold);
                mienLine.setBackgroundResource(R.color.blue);
                showList(mienView);
            }
        });
        policyLine = rootView.findViewById(R.id.work_main_policy_line);
        policyText = (TextView) rootView.findViewById(R.id.work_main_policy_text);
        policyText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                currentTab = tabPolicy;
                if (policyView == null) {
                    // The policy and other-stone tabs both use WorkNewView and differ only in the
                    // last constructor argument (1 here, 4 below).
                    policyView = new WorkNewView(context, photoLoader, 1);
                } else {
                    refreshCurrentList();
                }
                resetTabStyles();
                policyText.setTextAppearance(getContext(), R.style.text_bold);
                policyLine.setBackgroundResource(R.color.blue);
                showList(policyView);
            }
        });
        otherStoneLine = rootView.findViewById(R.id.work_main_other_stone_line);
        otherStoneText = (TextView) rootView.findViewById(R.id.work_main_other_stone_text);
        otherStoneText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTab = tabOtherStone;
                if (otherStoneView == null) {
                    otherStoneView = new WorkNewView(context, photoLoader, 4);
                } else {
                    refreshCurrentList();
                }
                resetTabStyles();
                otherStoneText.setTextAppearance(getContext(), R.style.text_bold);
                otherStoneLine.setBackgroundResource(R.color.blue);
                showList(otherStoneView);
            }
        });
        listContainer = (RelativeLayout) rootView.findViewById(R.id.work_main_list_relative);
        SmartScrollView scrollView = (SmartScrollView) rootView.findViewById(R.id.work_main_scrollview);
        // Bottom-of-scroll events page the selected tab's list, each through that view's own
        // paging method.
        scrollView.setScanScrollChangedListener(new SmartScrollView.ScrollListener() {
            @Override
            public void onScrollToBottom() {
                try {
                    // currentTab changes only in the tab handlers, which create the view first, so
                    // the view named here exists. An exception while paging is printed instead of
                    // propagating.
                    switch (currentTab) {
                        case tabLog:
                            logView.loadNextPage();
                            break;
                        case tabMien:
                            mienView.loadMore();
                            break;
                        case tabPolicy:
                            policyView.loadMore();
                            break;
                        case tabExperience:
                            experienceView.loadNextPage();
                            break;
                        case tabOtherStone:
                            otherStoneView.loadMore();
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onScrollToTop() {

            }
        });

    }

    /**
     * Builds and shows a dialog, so it must run on the UI thread; background code reaches it
     * through runOnUiThread.
     */
    private void showAlert(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("提示");
        builder.setMessage(msg);
        builder.create().show();
    }

    /**
     * Asks the server whether sign-in is open before opening the sign-in screen. When code is 1,
     * the server's msg is shown in a dialog; any other code starts WorkSignActivity. An empty
     * response or any exception shows the fixed network-failure dialog.
     */
    private void signIn() {
        final String action = "AttendanceInfo/AttendanceOpen";
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String response = HttpHelper.getAppApi(action);
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject jsonObject = new JSONObject(response);
                        // A missing code reads as 0 through optInt, which takes the else branch
                        // and opens the sign-in screen.
                        int code = jsonObject.optInt("code");
                        if (code == 1) {
                            final String msg = jsonObject.optString("msg");
                            ((Activity) getContext()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        showAlert(msg);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            Intent intent = new Intent(context, WorkSignActivity.class);
                            context.startActivity(intent);
                        }
                    } else {
                        // An empty response is handled the same as a failed request.
                        showSignInFailed();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showSignInFailed();
                }
            }
        }).start();
    }

    private void showSignInFailed() {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    showAlert("签到失败，请检查网络后重试");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Every tab view passed in must be a RelativeLayout; removing first keeps exactly one list in
     * the container.
     */
    private void showList(RelativeLayout view) {
        try {
            listContainer.removeAllViews();
            listContainer.addView(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns every tab to black normal text with a white underline. Each click handler calls this
     * first, then bolds its own tab and underlines it in blue.
     */
    private void resetTabStyles() {
        policyText.setTextColor(getResources().getColor(R.color.black));
        policyText.setTextAppearance(getContext(), R.style.text_normal);
        policyLine.setBackgroundResource(R.color.white);

        logText.setTextColor(getResources().getColor(R.color.black));
        logText.setTextAppearance(getContext(), R.style.text_normal);
        logLine.setBackgroundResource(R.color.white);

        experienceText.setTextColor(getResources().getColor(R.color.black));
        experienceText.setTextAppearance(getContext(), R.style.text_normal);
        experienceLine.setBackgroundResource(R.color.white);

        otherStoneText.setTextColor(getResources().getColor(R.color.black));
        otherStoneText.setTextAppearance(getContext(), R.style.text_normal);
        otherStoneLine.setBackgroundResource(R.color.white);

        mienText.setTextColor(getResources().getColor(R.color.black));
        mienText.setTextAppearance(getContext(), R.style.text_normal);
        mienLine.setBackgroundResource(R.color.white);
    }

    //刷新公告
    public void refreshNotices() {
        fetchNotices();
    }

    /**
     * Joins the titles of at most the first five notices, each followed by spaces, into one ticker
     * string. With eight notices, the break at i = 5 leaves titles 0 through 4.
     */
    private void fetchNotices() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Home/NoticeReadList?uid=");
                    sb.append(AccountManager.getCurrentAccount().getUserId());
                    String action = sb.toString();
                    String response = HttpHelper.getAppApi(action);
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject jsonObject = new JSONObject(response);
                        // getJSONArray and getString throw when a key is missing, so a malformed
                        // response leaves the ticker as it was.
                        JSONArray optionArray = jsonObject.getJSONArray("option");
                        String text = "";
                        for (int i = 0; i < optionArray.length(); i++) {
                            if (i > 4) break;
                            JSONObject option = optionArray.getJSONObject(i);
                            String title = option.getString("title");
                            text = text + title + "       ";
                        }
                        // Runs on the worker thread, so setNoticeText posts the change to the UI
                        // thread.
                        setNoticeText(text);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void setNoticeText(final String text) {
        ((BaseActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    noticeText.setText(text);
                    // Selecting the TextView lets it scroll as a marquee when its layout sets
                    // marquee ellipsizing.
                    noticeText.setSelected(true);
                    noticeText.setFocusable(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reloads the list named by currentTab; callers set currentTab first so the right view is
     * refreshed.
     */
    private void refreshCurrentList() {
        try {
            switch (currentTab) {
                case tabLog:
                    logView.refresh();
                    break;
                case tabMien:
                    mienView.refresh();
                    break;
                case tabPolicy:
                    policyView.refresh();
                    break;
                case tabExperience:
                    experienceView.refresh();
                    break;
                case tabOtherStone:
                    otherStoneView.refresh();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
