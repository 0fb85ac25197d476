/*
 * Shows attendance history in three tabs. Each tab is a SignListView built once with its tab
 * number (0 sign, 1 leave, 2 business) and swapped into a single container. Tapping a tab's text
 * resets all three tabs to black text and a white underline, highlights the chosen one in blue,
 * records currentTab and swaps its list in. bindViews must run before initViews because showLayout
 * adds into listLayout, which bindViews looks up.
 */
package com.ralnozo.zcgbim.work.worksign;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.support.BaseActivity;

public class WorkSignMoreActivity extends BaseActivity {
    private TextView signText;
    private View signLine;

    private TextView businessText;
    private View businessLine;

    private TextView leaveText;
    private View leaveLine;

    private RelativeLayout listLayout;

    private SignListView signView;
    private SignListView leaveView;
    private SignListView businessView;

    /**
     * Uses the same numbers as the SignListView constructors below, and starts at 0 to match the
     * list that initViews shows first.
     */
    private int currentTab = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work_sign_more_activity);
        bindViews();
        initViews();
    }

    private void initViews() {
        // Each list is created once here, and switching tabs reuses these same instances instead
        // of building new ones.
        signView = new SignListView(this, 0);
        leaveView = new SignListView(this, 1);
        businessView = new SignListView(this, 2);
        showLayout(signView);
    }

    private void bindViews() {
        ((ImageView) findViewById(R.id.btn_left)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        signText = (TextView) findViewById(R.id.work_sign_more_sign_text);
        signText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTab = 0;
                resetTabColors();
                // resetTabColors runs first, so only the tapped tab ends up highlighted.
                signText.setTextColor(getResources().getColor(R.color.blue));
                signLine.setBackgroundResource(R.color.blue);
                showLayout(signView);
            }
        });
        // The underline views are looked up after the listeners are attached but still inside
        // onCreate, so they are set before any tap can run a listener.
        signLine = findViewById(R.id.work_sign_more_sign_line);

        businessText = (TextView) findViewById(R.id.work_sign_more_business_text);
        businessText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTab = 2;
                resetTabColors();
                businessText.setTextColor(getResources().getColor(R.color.blue));
                businessLine.setBackgroundResource(R.color.blue);
                showLayout(businessView);
            }
        });
        businessLine = findViewById(R.id.work_sign_more_business_line);

        leaveText = (TextView) findViewById(R.id.work_sign_more_leave_text);
        leaveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTab = 1;
                resetTabColors();
                leaveText.setTextColor(getResources().getColor(R.color.blue));
                leaveLine.setBackgroundResource(R.color.blue);
                showLayout(leaveView);
            }
        });
        leaveLine = findViewById(R.id.work_sign_more_leave_line);

        listLayout = (RelativeLayout) findViewById(R.id.work_sign_more_list_relative);
    }

    private void resetTabColors() {
        signText.setTextColor(getResources().getColor(R.color.black));
        signLine.setBackgroundResource(R.color.white);
        businessText.setTextColor(getResources().getColor(R.color.black));
        businessLine.setBackgroundResource(R.color.white);
        leaveText.setTextColor(getResources().getColor(R.color.black));
        leaveLine.setBackgroundResource(R.color.white);
    }

    private void showLayout(RelativeLayout view) {
        try {
            // Removing first detaches the list shown before, because addView throws if the child
            // still has a parent. This also makes tapping the current tab again work.
            listLayout.removeAllViews();
            listLayout.addView(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
