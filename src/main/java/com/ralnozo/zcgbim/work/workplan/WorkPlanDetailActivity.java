/*
 * Shows one planning report read-only: the screen first binds whatever plan is already in the
 * static currentPlan, then a background request keyed by the "detailId" intent extra replaces
 * currentPlan and binds again on the UI thread. Binding splits the attachments into images, shown
 * as gallery thumbnails, and other files, shown as file rows. Files missing on disk are
 * downloaded, and fileUpdateListener records each finished path and redraws the file rows.
 * currentPlan is shared static state cleared in finish, so a value set before the screen starts is
 * shown until the request returns.
 */
package com.ralnozo.zcgbim.work.workplan;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.utils.FileUtils;
import com.ralnozo.zcgbim.work.FileUploadListener;
import com.ralnozo.zcgbim.work.WorkUtils;
import com.ralnozo.app.work.worklog.LogFile;
import com.ralnozo.app.work.worklog.LogFileView;
import com.ralnozo.zcgbim.work.worklog.image.WorkImageGalleryActivity;
import com.ralnozo.zcgbim.work.worklog.image.WorkImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WorkPlanDetailActivity extends BaseActivity {

	private ImageLoader photoHelper;
	private LinearLayout fileContainer;
	private LinearLayout imageContainer;
	private TextView contentText;
	private TextView timeText;
	private TextView titleText;
	private TextView inCompanyText;
	private TextView outCompanyText;
	private TextView reportPersonText;
	
	/**
	 * Public and static, so it can be set outside this screen and outlives the background request;
	 * finish clears it so a later launch does not show this plan.
	 */
	public static WorkPlan currentPlan;
	
	/**
	 * Receives the remote url and local path of a finished download. It marks only the first file
	 * item with that url, then posts the redraw with runOnUiThread so the views are touched on the
	 * UI thread.
	 */
	private FileUploadListener fileUpdateListener = new FileUploadListener() {
		@Override
		public void onImageLoaded(String url, String path) {
			// Incomplete callbacks are ignored: no item is updated and nothing is redrawn.
			if(TextUtils.isEmpty(url) || TextUtils.isEmpty(path)) {
				return;
			}
			
			for(int i=0;i<fileItems.size();i++) {
				if(TextUtils.equals(fileItems.get(i).getUrl(), url)) {
					fileItems.get(i).setPath(path);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							addFileViews();
						}
					});
					break;
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.work_log_detail_activity);
		
		photoHelper = new ImageLoader(this);
		initViews();
		loadPlanDetail();
		// This runs before the request finishes, so it shows only a plan already in currentPlan.
		// If the id was missing, finish has already nulled currentPlan and nothing is bound.
		bindPlan();
	}
	
	@Override
	public void finish() {
		super.finish();
		currentPlan = null;
	}
	
	/**
	 * Clearing both lists first lets this run again after the request without duplicating
	 * attachments.
	 */
	private void bindPlan() {
		if(currentPlan != null) {
			// memo holds the UserName field of the detail response, so it fills the reporter
			// label.
			reportPersonText.setText(currentPlan.getMemo());
			outCompanyText.setText(currentPlan.getOutCompanyName());
			inCompanyText.setText(currentPlan.getInCompanyName());
			titleText.setText(currentPlan.getTitle());
			contentText.setText(currentPlan.getContent());
			
			imageItems.clear();
			fileItems.clear();
			List<LogFile> attachments = currentPlan.getAttachments();
			for(int i=0;i<attachments.size();i++) {
				if(attachments.get(i).isImage()) {
					imageItems.add(attachments.get(i));
				} else {
					fileItems.add(attachments.get(i));
				}
			}
			
			addImageViews();
			
			// download attachments that are not available locally
			for(int i=0;i<fileItems.size();i++) {
				LogFile logItem = fileItems.get(i);
				// Downloads when there is no path or the path is not on disk. The item first gets
				// the local path derived from its url, and the listener later sets the path the
				// download reports.
				if(TextUtils.isEmpty(logItem.getPath()) || (!TextUtils.isEmpty(logItem.getPath()) && !FileUtils.exists(logItem.getPath()))) {
					logItem.parseFile(FileUtils.getLocalPath(logItem.getUrl()));
					FileUtils.downloadFile(logItem.getUrl(), fileUpdateListener);
				}
			}

			addFileViews();
			
			timeText.setText(WorkUtils.toDateOnly(currentPlan.getSubdate()));
		}
	}
	
	private void initViews() {
		((TextView)findViewById(R.id.tv_title)).setText("规划报告");
		((ImageView) findViewById(R.id.btn_left)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		outCompanyText = (TextView)findViewById(R.id.work_detail_out_company_text);
		inCompanyText = (TextView)findViewById(R.id.work_detail_in_company_text);
		reportPersonText = ((TextView)findViewById(R.id.work_detail_report_person_text));
		fileContainer = (LinearLayout)findViewById(R.id.select_file_linearLayout);
		imageContainer = (LinearLayout)findViewById(R.id.work_detail_image_LinearLayout);
		titleText = (TextView)findViewById(R.id.work_detail_title_textView);
		timeText = (TextView)findViewById(R.id.work_detail_time_textView);
		contentText = (TextView)findViewById(R.id.work_detail_content_textView);
	}
	
	/**
	 * Attachments of currentPlan split by isImage and refilled by bindPlan; the download listener
	 * also reads fileItems.
	 */
	private List<LogFile> fileItems = new ArrayList<LogFile>();
	private List<LogFile> imageItems = new ArrayList<LogFile>();
	
	private void addFileViews() {
		try {
			fileContainer.removeAllViews();
			
			for(int i=0;i<fileItems.size();i++) {
				if(!fileItems.get(i).isImage()) {
					// The row index is the item's position in fileItems.
					LogFileView fileView = new LogFileView(this, fileItems.get(i), i);
					fileContainer.addView(fileView);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void addImageViews() {
		try {
			// The gallery screen reads this static field, so it gets the same list object that
			// bindPlan clears and refills.
			WorkImageGalleryActivity.workItems = imageItems;
			
			imageContainer.removeAllViews();
			
			for(int i=0;i<imageItems.size();i++) {
				WorkImageView imageView = new WorkImageView(this, imageItems.get(i), photoHelper, i);
				imageContainer.addView(imageView);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void loadPlanDetail() {
		// Without an id the screen closes; otherwise the detail is fetched off the UI thread.
		final String planId = getIntent().getStringExtra("detailId");
		if(TextUtils.isEmpty(planId)) {
			finish();
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String response = HttpHelper.getAppApi("PlanningReport/GetPlanningReportInfo?id="+planId);
						// An empty response or a JSON error leaves currentPlan unchanged, and the
						// screen stays as first bound.
						if(!TextUtils.isEmpty(response)) {
							JSONObject jsonObject = new JSONObject(response);
							currentPlan = new WorkPlan();
							currentPlan.setId(jsonObject.optString("ID"));
							currentPlan.setContent(jsonObject.optString("Content"));
							currentPlan.setIcid(jsonObject.optString("InCompanyID"));
							currentPlan.setInCompanyName(jsonObject.optString("InCompanyName"));
							currentPlan.setOcid(jsonObject.optString("OutCompanyID"));
							currentPlan.setOutCompanyName(jsonObject.optString("OutCompanyName"));
							currentPlan.setSubdate(jsonObject.optString("SubmitDate"));
							currentPlan.setTitle(jsonObject.optString("Title"));
							currentPlan.parseAttachments(jsonObject.optString("Urls"));
							currentPlan.setRemark(jsonObject.optString("UserID"));
							currentPlan.setMemo(jsonObject.optString("UserName"));
							
							// Binding touches views, so it is posted to the UI thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									bindPlan();
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

}
