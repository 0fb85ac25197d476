/*
 * Screen for writing a new work log or editing an existing one, chosen by the isEdit intent extra.
 * In edit mode the form is filled from the static currentLog, attachments without a local file are
 * handed to FileUtils.downloadFile, and the date and self-recommend choice are locked. Attachments
 * are picked through the system content picker and held in the attachments list, which
 * refreshFileViews redraws as rows. On submit the form is validated, then a background thread
 * uploads each attachment that lacks a URL, joins all URLs with commas and posts the form, closing
 * the screen with RESULT_OK when the server answers code 0.
 */
package com.ralnozo.app.work.worklog;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper2;
import com.ralnozo.zcgbim.schedule.ScheduleDataPick;
import com.ralnozo.zcgbim.utils.FileUtils;
import com.ralnozo.zcgbim.utils.KeyboardUtil;
import com.ralnozo.zcgbim.utils.UriPathResolver;
import com.ralnozo.zcgbim.work.FileUploadListener;
import com.ralnozo.zcgbim.work.WorkUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class WorkLogNewActivity extends BaseActivity {

	/**
	 * Log being edited; it must be set before the screen starts with isEdit true, since fillForm
	 * reads it without a null check, and finish clears it.
	 */
	public static WorkLog currentLog;

	private TextView companyOutText;
	private TextView companyInText;
	private TextView reportPersonText;
	private EditText titleEdit;
	private EditText contentEdit;
	private ImageView addFileImage;
	private LinearLayout fileLayout;
	private TextView dateText;
	private RelativeLayout dateLayout;
	private TextView commitText;
	private RadioButton noRadio;
	private RadioButton yesRadio;
	private RelativeLayout loadingLayout;

	/**
	 * Picked publish date, filled by initDate and by the date picker result; it is sent as subdate
	 * only for new logs.
	 */
	private int selectedYear, selectedMonth, selectedDay;

	/**
	 * Distinct request codes let onActivityResult tell a picked file from a picked date.
	 */
	private final int fileRequestCode = 3;
	private final int dateRequestCode = 11;

	private boolean isEdit = false;

	/**
	 * Sent as search_MyRecommend, "1" for yes and "0" for no; only the radio group listener
	 * changes it.
	 */
	private String selfIntroduce = "0";

	/**
	 * Receives a downloaded attachment's URL and local path, sets the path on the first attachment
	 * with that URL, which also fills its name and size, then redraws the rows through
	 * runOnUiThread so the view changes happen on the UI thread whichever thread delivers the
	 * callback.
	 */
	private FileUploadListener uploadCallback = new FileUploadListener() {
		@Override
		public void onImageLoaded(String fileUrl, String filePath) {
			if (TextUtils.isEmpty(fileUrl) || TextUtils.isEmpty(filePath)) {
				return;
			}
			for (int z = 0; z < attachments.size(); z++) {
				if (TextUtils.equals(attachments.get(z).getUrl(), fileUrl)) {
					attachments.get(z).setPath(filePath);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshFileViews();
						}
					});
					return;
				}
			}
		}
	};
	/**
	 * Blocks a second submit while a submit thread runs; set before the thread starts and cleared
	 * by hideLoading.
	 */
	private boolean uploading = false;

	/**
	 * -1 until initDate reads the current time.
	 */
	private int selectedHour = -1;
	private int selectedMinute = -1;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.work_log_new_activity);

		isEdit = this.getIntent().getBooleanExtra("isEdit", false);

		initViews();
		initLoadingView();
		fillUserInfo();
		// initDate runs before fillForm, so in edit mode the date text is afterwards replaced by
		// the log's own publish date.
		initDate();

		if (isEdit) {
			fillForm();
		}

	}

	/**
	 * Clearing currentLog drops the edited log once the screen closes; submitEditLog's thread
	 * holds its own reference, so calling finish from that thread does not affect the values it
	 * still reads.
	 */
	@Override
	public void finish() {
		super.finish();
		currentLog = null;
		KeyboardUtil.hideKeyboard(this, titleEdit);
	}

	private void fillForm() {
		dateLayout.setEnabled(false);
		reportPersonText.setText(AccountManager.getCurrentAccount().getAccount());
		companyOutText.setText(currentLog.getOutCompany());
		companyInText.setText(currentLog.getInCompany());
		titleEdit.setText(currentLog.getTitle());
		contentEdit.setText(currentLog.getText());
		// The log's own list is used, not a copy, so removing a row also removes the file from
		// currentLog.
		attachments = currentLog.getFiles();
		for (int z = 0; z < attachments.size(); z++) {
			LogFile mFile = attachments.get(z);
			// An attachment counts as missing locally when its path is empty or names no existing
			// file; its size is then taken from the URL and a download starts, whose result comes
			// back through uploadCallback.
			if (TextUtils.isEmpty(mFile.getPath())
					|| (!TextUtils.isEmpty(mFile.getPath()) && !FileUtils
							.exists(mFile.getPath()))) {
				mFile.setSize(FileUtils.getFileSize(mFile.getUrl()));
				FileUtils.downloadFile(mFile.getUrl(), uploadCallback);
			}
		}
		refreshFileViews();
		dateText.setText(WorkUtils.formatDateString(currentLog.getPublishDate()));
		// Checking a button fires the group listener set in initViews, so selfIntroduce follows
		// the saved state: state 1 gives "1", anything else "0".
		if (currentLog.getState() == 1) {
			yesRadio.setChecked(true);
			noRadio.setChecked(false);
		} else {
			yesRadio.setChecked(false);
			noRadio.setChecked(true);
		}
	}

	private void initViews() {
		ImageView leftBackView = (ImageView) findViewById(R.id.btn_left);
		leftBackView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		companyOutText = (TextView) findViewById(R.id.work_detail_out_company_text);
		companyInText = (TextView) findViewById(R.id.work_detail_in_company_text);
		reportPersonText = (TextView) findViewById(R.id.work_detail_report_person_text);
		titleEdit = (EditText) findViewById(R.id.work_detail_title_editText);
		contentEdit = (EditText) findViewById(R.id.work_detail_content_editText);
		contentEdit.setFocusable(true);
		addFileImage = (ImageView) findViewById(R.id.select_add_file_image);
		addFileImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openFilePicker();
			}
		});
		fileLayout = (LinearLayout) findViewById(R.id.select_file_linearLayout);
		dateText = (TextView) findViewById(R.id.select_date_text);
		dateLayout = (RelativeLayout) findViewById(R.id.select_date_relativeLayout);
		dateLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				openDatePicker();
			}

		});
		commitText = (TextView) findViewById(R.id.work_commit_text);
		commitText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isEdit) {
					submitEditLog();
				} else {
					submitNewLog();
				}
			}
		});
		RadioGroup group_self_introduce = (RadioGroup) this
				.findViewById(R.id.rg_is_self_introduce);

		group_self_introduce
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (group.getCheckedRadioButtonId()) {
						case R.id.rb_yes:
							WorkLogNewActivity.this.selfIntroduce = "1";
							break;
						case R.id.rb_no:
							WorkLogNewActivity.this.selfIntroduce = "0";
							break;
						default:
							break;
						}
					}
				});

		noRadio = (RadioButton) this.findViewById(R.id.rb_no);
		yesRadio = (RadioButton) this.findViewById(R.id.rb_yes);

		// The self-recommend choice can only be made for a new log.
		if (isEdit == true) {
			noRadio.setEnabled(false);
			yesRadio.setEnabled(false);
		} else {
			noRadio.setEnabled(true);
			yesRadio.setEnabled(true);
		}
	}

	private void fillUserInfo() {
		UserInfo mUserInfo = AccountManager.getCurrentAccount();
		reportPersonText.setText(mUserInfo.getAccount());
		companyOutText.setText(mUserInfo.getPcUnitName());
		companyInText.setText(mUserInfo.getPzUnitName());
	}

	/**
	 * Validation stops at the first failure: empty title, empty content, then for self-recommend
	 * logs content under 400 characters or fewer than two attachments.
	 */
	private void submitNewLog() {
		final String title = titleEdit.getText().toString().trim();
		if (TextUtils.isEmpty(title)) {
			showToastOnActivity("请输入标题");
			return;
		}
		final String content = contentEdit.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			showToastOnActivity("请输入内容");
			return;
		}
		if (content.length() < 400 && selfIntroduce.equals("1")) {
			showToastOnActivity("自荐内容要求大于400字，请重新编辑后提交");
			return;
		}
		if (attachments.size() < 2 && selfIntroduce.equals("1")) {
			showToastOnActivity("自荐附件要求大于2个，请重新编辑后提交");
			return;
		}
		// While a submit is in progress, further taps do nothing.
		if (uploading) {
			return;
		}
		uploading = true;
		showLoading();
		// The copy lets rows be removed while the thread loops; the LogFile objects are shared, so
		// URLs set during upload also appear on the screen's entries.
		final List<LogFile> attachments = new ArrayList<>(this.attachments);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					for (int z = 0; z < attachments.size(); z++) {
						LogFile mFile = attachments.get(z);
						// Only attachments still without a URL are uploaded; an empty result
						// aborts the submit before anything is posted.
						if (TextUtils.isEmpty(mFile.getUrl())) {
							String mUrl = HttpHelper2.uploadFile(mFile
									.getPath());
							if (TextUtils.isEmpty(mUrl)) {
								showToastOnActivity("上传文件失败");
								uploading = false;
								hideLoading();
								return;
							}
							mFile.setUrl(mUrl);
						}
					}
					// Each URL gets a leading comma and the first comma is then removed, e.g. "u1"
					// and "u2" give ",u1,u2" and then "u1,u2"; with no attachments the string
					// stays empty.
					String urlStr = "";
					for (int z = 0; z < attachments.size(); z++) {
						urlStr = urlStr + "," + attachments.get(z).getUrl();
					}
					urlStr = urlStr.replaceFirst(",", "");
					UserInfo userInfo = AccountManager.getCurrentAccount();
					List<NameValuePair> params = new ArrayList<>();
					params.add(new BasicNameValuePair("ocid", userInfo.getPcid()));
					params.add(new BasicNameValuePair("icid", userInfo.getPzid()));
					params.add(new BasicNameValuePair("uid", userInfo.getUserId()));
					params.add(new BasicNameValuePair("title", title));
					params.add(new BasicNameValuePair("content", content));

					params.add(new BasicNameValuePair("subdate", WorkUtils
							.formatDateTime(selectedYear, selectedMonth,
									selectedDay, selectedHour, selectedMinute)));
					params.add(new BasicNameValuePair("url", urlStr));
					params.add(new BasicNameValuePair("search_MyRecommend",selfIntroduce));
					String resultStr = HttpHelper2.postForm(
							"WorkLog/DoWorkLog", params);

					// Any msg in the JSON reply is shown, and only code 0 counts as success; a
					// missing code defaults to -1 and keeps the screen open.
					if (!TextUtils.isEmpty(resultStr)) {
						JSONObject resultObj = new JSONObject(resultStr);
						String msg = resultObj.optString("msg");
						if (!TextUtils.isEmpty(msg)) {
							showToastOnActivity(msg);
						}
						int code = resultObj.optInt("code", -1);
						if (code == 0) {
							WorkLogNewActivity.this.setResult(RESULT_OK);
							WorkLogNewActivity.this.finish();
						}
					} else {
						showToastOnActivity("提交失败");
					}

				} catch (Exception e) {
					e.printStackTrace();
					showToastOnActivity("提交失败");
				}
				// Runs after success, failure or exception alike; the upload-failure path has
				// already called it and returned.
				hideLoading();
			}
		}).start();
	}

	/**
	 * Same flow as submitNewLog, except that the log id is added, company ids and publish date
	 * come from the edited log, no self-recommend flag is sent, and on success the edited log is
	 * updated in place.
	 */
	private void submitEditLog() {
		final String title = titleEdit.getText().toString().trim();
		if (TextUtils.isEmpty(title)) {
			showToastOnActivity("请输入标题");
			return;
		}
		final String content = contentEdit.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			showToastOnActivity("请输入内容");
			return;
		}
		if (content.length() < 400 && selfIntroduce.equals("1")) {
			showToastOnActivity("自荐内容要求大于400字，请重新编辑后提交");
			return;
		}
		if (attachments.size() < 2 && selfIntroduce.equals("1")) {
			showToastOnActivity("自荐附件要求大于2个，请重新编辑后提交");
			return;
		}

		// Keeps the log reachable on the thread after finish clears the static field.
		final WorkLog currentLog = WorkLogNewActivity.currentLog;
		if (uploading) {
			return;
		}
		uploading = true;
		showLoading();
		final List<LogFile> attachments = new ArrayList<>(this.attachments);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					for (int z = 0; z < attachments.size(); z++) {
						LogFile mFile = attachments.get(z);
						if (TextUtils.isEmpty(mFile.getUrl())) {
							String mUrl = HttpHelper2.uploadFile(mFile
									.getPath());
							if (TextUtils.isEmpty(mUrl)) {
								showToastOnActivity("上传文件失败");
								uploading = false;
								hideLoading();
								return;
							}
							mFile.setUrl(mUrl);
						}
					}
					String urlStr = "";
					for (int z = 0; z < attachments.size(); z++) {
						urlStr = urlStr + "," + attachments.get(z).getUrl();
					}
					urlStr = urlStr.replaceFirst(",", "");

					List<NameValuePair> params = new ArrayList<>();
					params.add(new BasicNameValuePair("id", currentLog.getId()));
					params.add(new BasicNameValuePair("ocid", currentLog
							.getOcid()));
					params.add(new BasicNameValuePair("icid", currentLog
							.getIcid()));
					params.add(new BasicNameValuePair("uid", AccountManager
							.getCurrentAccount().getUserId()));
					params.add(new BasicNameValuePair("title", title));
					params.add(new BasicNameValuePair("content", content));

					params.add(new BasicNameValuePair("subdate", currentLog
							.getPublishDate()));
					params.add(new BasicNameValuePair("url", urlStr));
					String resultStr = HttpHelper2.postForm(
							"WorkLog/EditWorkLog", params);

					if (!TextUtils.isEmpty(resultStr)) {
						JSONObject resultObj = new JSONObject(resultStr);
						String msg = resultObj.optString("msg");
						if (!TextUtils.isEmpty(msg)) {
							showToastOnActivity(msg);
						}
						int code = resultObj.optInt("code", -1);
						if (code == 0) {
							currentLog.setTitle(title);
							currentLog.setText(content);
							// Rebuilding from the joined URLs leaves each entry with a URL only,
							// so the local paths used on this screen are not kept on the log.
							currentLog.parseFileUrls(urlStr);
							WorkLogNewActivity.this.setResult(RESULT_OK);
							WorkLogNewActivity.this.finish();
						}
					} else {
						showToastOnActivity("提交失败");
					}

				} catch (Exception e) {
					e.printStackTrace();
					showToastOnActivity("提交失败");
				}
				hideLoading();
			}
		}).start();
	}

	private void initLoadingView() {
		loadingLayout = (RelativeLayout) findViewById(R.id.RelativeLayoutJiazai);
		// Tapping the overlay hides it and sets uploading, so submit taps stay ignored until
		// hideLoading runs.
		loadingLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadingLayout.setVisibility(View.GONE);
				uploading = true;
			}
		});
	}

	/**
	 * Both loading helpers post to the UI thread, so the submit threads can call them directly.
	 */
	private void showLoading() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					loadingLayout.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Clearing uploading here is what lets the user submit again after a thread ends.
	 */
	private void hideLoading() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					loadingLayout.setVisibility(View.GONE);
					uploading = false;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Hour and minute come from the current time; year, month and day come from elements 0, 1 and
	 * 2 of the array returned by the call below. Any exception is printed and leaves the earlier
	 * values.
	 */
	private void initDate() {
		try {
			long mTimeStamp = System.currentTimeMillis();

			Calendar instance = Calendar.getInstance();
			instance.setTimeInMillis(mTimeStamp);
			selectedHour = instance.get(Calendar.HOUR_OF_DAY);
			selectedMinute = instance.get(Calendar.MINUTE);
			int[] date = com.othershe.calendarview.c.a_2.a();
			selectedYear = date[0];
			selectedMonth = date[1];
			selectedDay = date[2];
			dateText.setText(WorkUtils.formatDate(selectedYear, selectedMonth,
					selectedDay));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passes the current selection and asks the picker to hide the hour; the "minuts" key matches
	 * the one read back in onActivityResult.
	 */
	private void openDatePicker() {
		Intent intent = new Intent(this, ScheduleDataPick.class);
		intent.putExtra("year", selectedYear);
		intent.putExtra("month", selectedMonth);
		intent.putExtra("day", selectedDay);
		intent.putExtra("hour", selectedHour);
		intent.putExtra("minuts", selectedMinute);
		intent.putExtra("isHideHour", true);
		this.startActivityForResult(intent, dateRequestCode);
	}

	/**
	 * Any openable file of any MIME type may be chosen.
	 */
	private void openFilePicker() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);// 任意类型文件类型
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(intent, fileRequestCode);
	}

	/**
	 * A URI with no authority is read as a plain file path; otherwise the MediaStore DATA column
	 * is queried, and UriPathResolver is tried when that yields nothing. Only a file measured
	 * above zero bytes is added, so a zero-byte file is dropped without a message.
	 */
	private void addPickedFile(Intent data) {
		String filePath = "";
		if (data != null) {
			Uri originalUri = data.getData();
			if (TextUtils.isEmpty(originalUri.getAuthority())) {
				filePath = originalUri.getPath();
			} else {
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(originalUri, proj,
						null, null, null);
				// A null cursor ends the method without a message.
				if (cursor == null) {
					return;
				}
				try {
					int columnIndex = cursor
							.getColumnIndex(MediaStore.Images.Media.DATA);
					if (cursor.moveToFirst() && columnIndex >= 0) {
						filePath = cursor.getString(columnIndex);
					}
				} finally {
					cursor.close();
				}
			}
			if (TextUtils.isEmpty(filePath)) {
				filePath = UriPathResolver.getPath(this,originalUri);
			}
		}

		if (TextUtils.isEmpty(filePath)) {
			showToastOnActivity("获取文件失败");
		} else {
			LogFile mFile = new LogFile();
			mFile.setPath(filePath);
			if (mFile.getSize() > 0) {
				attachments.add(mFile);
				refreshFileViews();
			}
		}
	}

	/**
	 * The add button is hidden once nine attachments exist. Every row is rebuilt with its current
	 * list index, so after a removal the indices given to fileRemoveListener match the list again.
	 */
	private void refreshFileViews() {
		try {
			if (attachments.size() >= 9) {
				addFileImage.setVisibility(View.GONE);
			} else {
				addFileImage.setVisibility(View.VISIBLE);
			}
			fileLayout.removeAllViews();
			for (int i = 0; i < attachments.size(); i++) {
				WorkLogFileView fileView = new WorkLogFileView(this,
						attachments.get(i), i);
				fileView.setWorkLogFileInterFace(fileRemoveListener);
				fileLayout.addView(fileView);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Attachments shown on screen; in edit mode this becomes currentLog's own file list.
	 */
	private List<LogFile> attachments = new ArrayList<>();

	/**
	 * Removes by the index the row was built with, then rebuilds all rows so the later indices
	 * shift down by one.
	 */
	private WorkLogFileView.OnDeleteListener fileRemoveListener = new WorkLogFileView.OnDeleteListener() {
		@Override
		public void onDelete(int index) {
			try {
				attachments.remove(index);
				refreshFileViews();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker changes nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case fileRequestCode: {
				try {
					addPickedFile(data);
				} catch (Exception e) {
					e.printStackTrace();
					showToastOnActivity("获取文件失败");
				}
			}
				break;
			case dateRequestCode: {
				try {
					// Missing extras fall back to 0.
					selectedYear = data.getIntExtra("year", 0);
					selectedMonth = data.getIntExtra("month", 0);
					selectedDay = data.getIntExtra("day", 0);
					selectedHour = data.getIntExtra("hour", 0);
					selectedMinute = data.getIntExtra("minuts", 0);
					dateText.setText(WorkUtils.formatDate(selectedYear,
							selectedMonth, selectedDay));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
				break;
			default:
				break;
			}
		}
	}

}
