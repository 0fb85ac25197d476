/*
 * Holds the views of one work log row and fills them from a WorkLog. bind sets the title, the
 * submit date cut to its date part by WorkUtils, and the kind count, and shows the intro text only
 * for state 1. Its share button opens WorkShareMessageActivity with a text naming the current
 * account's nickname and a JSON remark that points to this log.
 */
package com.ralnozo.app.work.worklog;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.work.WorkUtils;
import com.ralnozo.zcgbim.work.worknew.WorkNewInfo;
import com.ralnozo.zcgbim.work.workshare.WorkShareMessageActivity;

import org.json.JSONObject;

public class WorkLogItemHolder {

    private View itemView;
    private Context context;
    private TextView titleText, timeText, scoreText,introText;
    private ImageView shareButton;

    public WorkLogItemHolder(Context context, View itemView) {
        this.context = context;
        this.itemView = itemView;
        bindViews(itemView);
    }

    private void bindViews(View itemView) {
        titleText = (TextView) itemView.findViewById(R.id.work_log_list_item_title);
        timeText = (TextView) itemView.findViewById(R.id.work_log_list_item_time);
        scoreText = (TextView) itemView.findViewById(R.id.work_log_list_item_score);
        shareButton = (ImageView) itemView.findViewById(R.id.work_log_list_item_share);
        introText = (TextView) itemView.findViewById(R.id.tv_self_introduce);
    }

    public void bind(final WorkLog workLog) {
        // For a null log the views keep whatever an earlier bind left in them.
        if (workLog != null) {
            titleText.setText(workLog.getTitle());
            timeText.setText(WorkUtils.toDateOnly(workLog.getSubdate()));
            scoreText.setText(workLog.getKind() + "次");
            // The click listener is replaced on each bind because a recycled row may now show a
            // different log; the new listener captures the log it was bound with.
            shareButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        JSONObject object = new JSONObject();
                        // The remark JSON holds the share kind, the work type and the log id as
                        // detailID, and is passed on as a string extra.
                        object.put("allType", WorkNewInfo.shareTypeKey);
                        object.put("workType", WorkNewInfo.typeOne);
                        object.put("detailID", workLog.getId());
                        String content = AccountManager.getCurrentAccount().getNickname() + "分享了工作日志，请点击查看";
                        Intent intent = new Intent(context, WorkShareMessageActivity.class);
                        intent.putExtra("content", content);
                        intent.putExtra("remark", object.toString());
                        context.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Both branches set visibility, so a reused row does not keep the intro shown for an
            // earlier log.
            if (workLog.getState() == 1) {
                introText.setVisibility(View.VISIBLE);
            } else {
                introText.setVisibility(View.GONE);
            }
        }
    }
}
