/*
 * Shows one work-experience record held in the static currentExperience. A caller may set it
 * before launch, or loadDetail fetches it by the "detailId" extra. onCreate finds the views,
 * starts the fetch and binds whatever record is already present; the fetch thread replaces the
 * record and binds again on the UI thread. bindData splits the record's files into image
 * thumbnails and other attachments; attachments without a local copy are downloaded and redrawn as
 * imageCallback reports each one. finish clears the static record.
 */
package com.ralnozo.zcgbim.work.workexperience;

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

public class WorkExperienceDetailActivity extends BaseActivity {

	private ImageLoader photoPicker;
	private TextView reportPersonText;
	/**
	 * Static so another screen can hand the record over; it outlives the activity until finish
	 * sets it to null.
	 */
	public static WorkExperience currentExperience;
	private LinearLayout fileLayout, imageLayout;

	private TextView outCompanyText, inCompanyText;
	private TextView titleText;
	private TextView timeText;
	private TextView contentText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initViews must run before loadDetail and bindData because both write to the views it
		// looks up.
		setContentView(R.layout.work_log_detail_activity);
		photoPicker = new ImageLoader(this);
		initViews();
		loadDetail();
		bindData();
	}

	@Override
	public void finish() {
		super.finish();
		// Clears the shared record so a later launch does not show this one.
		currentExperience = null;
	};

	private void bindData() {
		// Does nothing when no record was handed over and the fetch has not finished yet.
		if (currentExperience != null) {
			// Shows the value stored as the cover URL, which loadDetail fills from the response's
			// "UserName".
			reportPersonText.setText(currentExperience.getCoverUrl());

			outCompanyText.setText(currentExperience.getOutCompanyName());
			inCompanyText.setText(currentExperience.getInCompanyName());

			titleText.setText(currentExperience.getTitle());
			contentText.setText(currentExperience.getText());

			// Both lists are cleared first because bindData can run twice: once from onCreate and
			// once after the fetch.
			imageItems.clear();
			fileItems.clear();
			List<LogFile> files = currentExperience.getFiles();
			for (int i = 0; i < files.size(); i++) {
				if (files.get(i).isImage()) {
					imageItems.add(files.get(i));
				} else {
					fileItems.add(files.get(i));
				}
			}
			showImages();
			for (int i = 0; i < fileItems.size(); i++) {
				LogFile file = fileItems.get(i);

				// download attachments that have no local copy yet
				if (TextUtils.isEmpty(file.getPath()) || (!TextUtils.isEmpty(file.getPath()) && !FileUtils.exists(file.getPath()))) {
					// Records the expected local path before downloading; imageCallback later
					// overwrites it with the path the download reports.
					file.parseFile(FileUtils.getLocalPath(file.getUrl()));
					FileUtils.downloadFile(file.getUrl(), imageCallback);
				}
			}
			// Draws attachments in their current state; each finished download redraws them again
			// through imageCallback.
			showFiles();

			// Shows only the date part; if SubmitDate does not parse, the raw string is shown.
			timeText.setText(WorkUtils.toDateOnly(currentExperience.getPublishDate()));
		}
	}

	private void initViews() {
		TextView textView = (TextView) findViewById(R.id.tv_title);
		textView.setText("服务体会");
		String type = getIntent().getStringExtra("title");
		if (!TextUtils.isEmpty(type)) {
			textView.setText(type);
		}

		ImageView topButton = (ImageView) findViewById(R.id.btn_left);
		topButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		outCompanyText = (TextView)findViewById(R.id.work_detail_out_company_text);
		inCompanyText = (TextView)findViewById(R.id.work_detail_in_company_text);
		reportPersonText = (TextView) findViewById(R.id.work_detail_report_person_text);

		fileLayout = (LinearLayout) findViewById(R.id.select_file_linearLayout);
		imageLayout = (LinearLayout) findViewById(R.id.work_detail_image_LinearLayout);

		titleText = (TextView) findViewById(R.id.work_detail_title_textView);
		timeText = (TextView) findViewById(R.id.work_detail_time_textView);
		contentText = (TextView) findViewById(R.id.work_detail_content_textView);
	}

	private void showFiles() {
		try {
			fileLayout.removeAllViews();
			for (int i = 0; i < fileItems.size(); i++) {
				if (!fileItems.get(i).isImage()) {
					LogFileView textView = new LogFileView(this, fileItems.get(i), i);
					fileLayout.addView(textView);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showImages() {
		try {
			// The gallery activity's static field is pointed at this same list object before the
			// thumbnails are drawn.
			WorkImageGalleryActivity.workItems = imageItems;
			imageLayout.removeAllViews();
			for (int i = 0; i < imageItems.size(); i++) {
				WorkImageView workImageView = new WorkImageView(this, imageItems.get(i), photoPicker, i);
				imageLayout.addView(workImageView);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadDetail() {
		String detailId = getIntent().getStringExtra("detailId");
		if (!TextUtils.isEmpty(detailId)) {
			// The request and JSON parsing run off the main thread; only bindData is posted back
			// to the UI thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String content = HttpHelper.getAppApi("WorkExperience/GetWorkExperienceInfo?id=" + detailId);
						if (!TextUtils.isEmpty(content)) {
							JSONObject object = new JSONObject(content);
							currentExperience = new WorkExperience();

							currentExperience.setExperienceId(object.optString("ID"));
							currentExperience.setText(object.optString("Content"));
							currentExperience.setInCompanyId(object.optString("InCompanyID"));
							currentExperience.setInCompanyName(object.optString("InCompanyName"));
							currentExperience.setOutCompanyId(object.optString("OutCompanyID"));
							currentExperience.setOutCompanyName(object.optString("OutCompanyName"));
							currentExperience.setPublishDate(object.optString("SubmitDate"));
							currentExperience.setTitle(object.optString("Title"));
							currentExperience.parseFileUrls(object.optString("Urls"));
							// UserID and UserName are stored in the cover path and cover URL
							// fields; bindData shows the latter as the report person.
							currentExperience.setCoverPath(object.optString("UserID"));
							currentExperience.setCoverUrl(object.optString("UserName"));

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									bindData();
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

	/**
	 * Matches a finished download to the first attachment with the same URL, stores its local path
	 * and redraws the attachments on the UI thread; an empty URL or path is ignored.
	 */
	private FileUploadListener imageCallback = new FileUploadListener() {
		@Override
		public void onImageLoaded(String url, String path) {
			if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(path)) {
				for (int i = 0; i < fileItems.size(); i++) {
					LogFile file = fileItems.get(i);
					if (TextUtils.equals(file.getUrl(), url)) {
						file.setPath(path);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showFiles();
							}
						});
						break;
					}
				}
			}
		}
	};

	/**
	 * Field initializers run before onCreate, so both lists exist even though they are declared
	 * last.
	 */
	private List<LogFile> fileItems = new ArrayList<>();
	private List<LogFile> imageItems = new ArrayList<>();
}
