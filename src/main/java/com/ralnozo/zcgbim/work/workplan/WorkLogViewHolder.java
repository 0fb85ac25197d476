/*
 * Fills one work-plan list row from a WorkPlan and wires the row's share icon to open
 * WorkShareMessageActivity. The constructor looks up the child views once, and bind can then be
 * called again for each plan shown. Each bind sets the title, date and count text and shows or
 * hides the self-recommend marker. It also replaces the share click listener so that it carries
 * the current plan's id.
 */
package com.ralnozo.zcgbim.work.workplan;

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

public class WorkLogViewHolder {
    private Context context;
    private View itemView;
    private TextView titleView;//标题
    private TextView timeView;
    private TextView scoreView;
    private ImageView shareView;
    private TextView introView;
    
    public WorkLogViewHolder(Context context, View itemView) {
        this.context = context;
        this.itemView = itemView;
        bindViews(itemView);
    }
    
    private void bindViews(View itemView) {
        titleView = (TextView) itemView.findViewById(R.id.work_log_list_item_title);
        timeView = (TextView) itemView.findViewById(R.id.work_log_list_item_time);
        scoreView = (TextView) itemView.findViewById(R.id.work_log_list_item_score);
        shareView = (ImageView) itemView.findViewById(R.id.work_log_list_item_share);
        introView = (TextView) itemView.findViewById(R.id.tv_self_introduce);
    }

    /**
     * A null plan returns at once, so the row keeps whatever an earlier bind put into it.
     */
    public void bind(WorkPlan workPlan) {
    	if (workPlan == null) {
    		return;
    	}
        titleView.setText(workPlan.getTitle());
        timeView.setText(WorkUtils.toDateOnly(workPlan.getSubdate()));
        // The plan type is shown as a count with the 次 suffix, for example 3 becomes "3次".
        scoreView.setText(workPlan.getPlanType() + "次");
        shareView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
			// The JSON remark and the nickname-based text are passed as the "content" and "remark"
			// extras, and the share activity finishes at once if either one is empty. Any
			// exception, from building the JSON or from getCurrentAccount, is only printed and no
			// activity is started.
			try {
	             	JSONObject remark = new JSONObject();
	            	remark.put("allType", WorkNewInfo.shareTypeKey);
	            	remark.put("workType", WorkNewInfo.typeThree);
	            	remark.put("detailID", workPlan.getId());						//规划报告 	ID
	            	String sendString=AccountManager.getCurrentAccount().getNickname()+"分享了规划报告，请点击查看";
	
	                  
	                  Intent intent = new Intent(context, WorkShareMessageActivity.class);
	                  intent.putExtra("content", sendString);
	                  intent.putExtra("remark", remark.toString());
	
	                  context.startActivity(intent);
              
			} catch (Exception e) {
				e.printStackTrace();
			}
            }
        });
        // Both branches set the visibility, so a holder bound again never keeps the marker from an
        // earlier plan.
        if (workPlan.getSelfRecommend() == 1) {
        	//自荐/企荐
        	introView.setVisibility(View.VISIBLE);
        }else {
        	introView.setVisibility(View.GONE);
        }
    }
}
