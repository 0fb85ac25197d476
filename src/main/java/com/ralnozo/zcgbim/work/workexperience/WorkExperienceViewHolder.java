/*
 * Binds one work experience to a list row: its title, the publish date without the time, a count,
 * a recommended badge and a share button. The views are found once in the constructor, so bind can
 * run again on the same row for a different entry.
 */
package com.ralnozo.zcgbim.work.workexperience;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.work.WorkUtils;
import com.ralnozo.zcgbim.work.workshare.WorkShareMessageActivity;
import com.ralnozo.zcgbim.work.worknew.WorkNewInfo;

import org.json.JSONObject;

public class WorkExperienceViewHolder {
    private Context context;
    private View view;

    private TextView titleView;
    private TextView timeView;
    private TextView scoreView;
    private TextView selfIntroduceView;//是否被选中

    private ImageView shareView;

    public WorkExperienceViewHolder(Context context, View view) {
        this.context = context;
        this.view = view;
        findViews(view);
    }

    private void findViews(View view) {
        titleView = (TextView) view.findViewById(R.id.work_log_list_item_title);
        timeView = (TextView) view.findViewById(R.id.work_log_list_item_time);
        scoreView = (TextView) view.findViewById(R.id.work_log_list_item_score);

        shareView = (ImageView) view.findViewById(R.id.work_log_list_item_share);

        selfIntroduceView = (TextView) view.findViewById(R.id.tv_self_introduce);
    }

    public void bind(final WorkExperience experience) {
        if (experience != null) {
            titleView.setText(experience.getTitle());
            timeView.setText(WorkUtils.toDateOnly(experience.getPublishDate()));
            // The category value is shown as a count with the 次 suffix.
            scoreView.setText(experience.getCategory() + "次");
            // A new listener is set on each bind, so the share action uses the entry shown now and
            // not one from an earlier use of the row.
            shareView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View View) {
                    try {
                        // The remark JSON carries the share type, the work type and the entry's
                        // ID, and the share screen receives it alongside the display text.
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("allType", WorkNewInfo.shareTypeKey);
                        jsonObject.put("workType", WorkNewInfo.typeTwo);
                        jsonObject.put("detailID", experience.getExperienceId());
                        String content = AccountManager.getCurrentAccount().getNickname() + "分享了服务体会，请点击查看";
                        Intent intent = new Intent(context, WorkShareMessageActivity.class);
                        intent.putExtra("content", content);
                        intent.putExtra("remark", jsonObject.toString());
                        context.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            //设置自荐
            if (experience.getRecommended() == 1) {
                selfIntroduceView.setVisibility(View.VISIBLE);
            } else {
                selfIntroduceView.setVisibility(View.GONE);
            }

        }
    }
}
