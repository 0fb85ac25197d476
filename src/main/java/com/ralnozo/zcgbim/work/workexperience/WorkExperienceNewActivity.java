/*
 * Lets the user write a new work-experience entry or edit an existing one; the "isEdit" intent
 * extra picks the mode. In edit mode the record comes from the static currentExperience, which
 * callers must set before starting the screen and which finish clears. Attachments picked through
 * the system file chooser go into the files list and are shown as removable views. On commit, a
 * background thread first uploads any file without a URL, then joins all URLs with commas and
 * posts a form to the create or edit endpoint. The submitting flag and the loading overlay stop a
 * second commit from starting while one runs.
 */
package com.ralnozo.zcgbim.work.workexperience;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.ralnozo.zcgbim.work.FileUploadListener;
import com.ralnozo.zcgbim.work.WorkUtils;
import com.ralnozo.app.work.worklog.LogFile;
import com.ralnozo.app.work.worklog.WorkLogFileView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class WorkExperienceNewActivity extends BaseActivity {
    /**
     * Shared record for edit mode. loadExperience and submitEditExperience read it, and finish
     * sets it to null, so it must be assigned again before each edit launch.
     */
    public static WorkExperience currentExperience;

    private TextView outCompanyText;
    private TextView inCompanyText;
    private TextView reportPersonText;
    private EditText titleEdit;
    private EditText contentEdit;
    private ImageView addFileButton;
    private LinearLayout fileContainer;
    private TextView dateText;
    private RelativeLayout dateLayout;
    private TextView commitButton;
    private RelativeLayout loadingLayout;

    /**
     * Chosen date parts, filled by initDefaultDate and by the date picker result; only the create
     * request sends them.
     */
    private int pickYear;
    private int pickMonth;
    private int pickDay;

    /**
     * onActivityResult uses these codes to tell the file chooser result from the date picker
     * result.
     */
    private final int fileRequestCode = 3;
    private final int dateRequestCode = 11;

    private boolean isEdit = false;

    private RadioGroup selfIntroGroup;
    private RadioButton noRadio;
    private RadioButton yesRadio;
    /**
     * Sent as search_MyRecommend on create. The value "1" turns on the stricter content and
     * attachment checks in both submit methods.
     */
    private String selfIntroduce = "0";//0 否，1 是

    /**
     * Order matters here. isEdit must be read before initViews, which uses it to lock the radios.
     * loadExperience runs last so its values overwrite the defaults set by fillUserInfo and
     * initDefaultDate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work_experience_new_activity);

        isEdit = this.getIntent().getBooleanExtra("isEdit", false);

        initViews();
        initLoadingOverlay();
        fillUserInfo();
        initDefaultDate();
        if (isEdit) {
            loadExperience();
        }
    }

    /**
     * Clears the shared record however the screen closes: back button, successful create or
     * successful edit.
     */
    @Override
    public void finish() {
        super.finish();
        currentExperience = null;

        KeyboardUtil.hideKeyboard(this, titleEdit);
    }

    /**
     * The date row is disabled because the edit request sends the record's own publish date, so a
     * picked date would not be used. Any attachment with no local path, or with a path whose file
     * no longer exists, takes its name from its URL and is downloaded. uploadListener stores each
     * local path when its download ends.
     */
    private void loadExperience() {
        dateLayout.setEnabled(false);
        reportPersonText.setText(AccountManager.getCurrentAccount().getNickname());

        outCompanyText.setText(currentExperience.getOutCompanyName());
        inCompanyText.setText(currentExperience.getInCompanyName());
        titleEdit.setText(currentExperience.getTitle());
        contentEdit.setText(currentExperience.getText());

        // From here on, files is the same list object the record holds, so adding or removing
        // attachments also changes the record.
        files = currentExperience.getFiles();
        //从网络下载原文件
        for (int i = 0; i < files.size(); i++) {
            LogFile logFile = files.get(i);

            // Both branches start the same download: the first when no local path is set, the
            // second when the path names a file that does not exist.
            if (TextUtils.isEmpty(logFile.getPath())) {
                logFile.setName(FileUtils.getFileName(logFile.getUrl()));
                String url = logFile.getUrl();
                FileUtils.downloadFile(url, uploadListener);
            } else if (!TextUtils.isEmpty(logFile.getPath())) {
                if (!FileUtils.exists(logFile.getPath())) {
                    logFile.setName(FileUtils.getFileName(logFile.getUrl()));
                    String url = logFile.getUrl();
                    FileUtils.downloadFile(url, uploadListener);
                }
            }
        }
        refreshFileList();

        dateText.setText(WorkUtils.formatDateString(currentExperience.getPublishDate()));
        // Only 1 checks the yes radio. Both radios were disabled in initViews, so the user sees
        // the value but cannot change it.
        if(currentExperience.getRecommended()==1) {
            yesRadio.setChecked(true);
            noRadio.setChecked(false);
        } else {
            yesRadio.setChecked(false);
            noRadio.setChecked(true);
        }
    }

    /**
     * The commit button checks isEdit at click time to choose between the edit request and the
     * create request.
     */
    private void initViews() {
        ImageView backButton = (ImageView) this.findViewById(R.id.btn_left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        outCompanyText = (TextView) this.findViewById(R.id.work_detail_out_company_text);
        inCompanyText = (TextView) this.findViewById(R.id.work_detail_in_company_text);
        reportPersonText = (TextView) this.findViewById(R.id.work_detail_report_person_text);
        titleEdit = (EditText) this.findViewById(R.id.work_detail_title_editText);
        contentEdit = (EditText) this.findViewById(R.id.work_detail_content_editText);
        contentEdit.setFocusable(true);
        addFileButton = (ImageView) this.findViewById(R.id.select_add_file_image);
        addFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFilePicker();
            }
        });
        fileContainer = (LinearLayout) this.findViewById(R.id.select_file_linearLayout);
        dateText = (TextView) this.findViewById(R.id.select_date_text);
        dateLayout = (RelativeLayout) this.findViewById(R.id.select_date_relativeLayout);
        dateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDatePicker();
            }
        });
        commitButton = (TextView) this.findViewById(R.id.work_commit_text);
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isEdit) {
                    submitEditExperience();
                } else {
                    submitNewExperience();
                }
            }
        });

        selfIntroGroup = (RadioGroup) findViewById(R.id.rg_is_self_introduce);
        selfIntroGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Reads the group's checked id instead of the checkedId argument; any other id
                // leaves selfIntroduce unchanged.
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.rb_no:
                        selfIntroduce = "0";
                        break;
                    case R.id.rb_yes:
                        selfIntroduce = "1";
                        break;
                }
            }
        });

        noRadio = (RadioButton) findViewById(R.id.rb_no);
        yesRadio = (RadioButton) findViewById(R.id.rb_yes);
        // The recommendation can only be chosen when creating, and the edit request does not send
        // it.
        if(isEdit) {
            noRadio.setEnabled(false);
            yesRadio.setEnabled(false);
        } else {
            noRadio.setEnabled(true);
            yesRadio.setEnabled(true);
        }

    }

    /**
     * Defaults for a new entry: the reporter and both company names come from the signed-in
     * account, whose ids the create request also sends.
     */
    private void fillUserInfo() {
        UserInfo userInfo = AccountManager.getCurrentAccount();

        reportPersonText.setText(userInfo.getNickname());
        outCompanyText.setText(userInfo.getPcUnitName());
        inCompanyText.setText(userInfo.getPzUnitName());
    }

    /**
     * Checks run on the UI thread in this order: title, content, then the self-recommend rules.
     * With selfIntroduce "1", content under 400 characters or fewer than 2 attachments is refused;
     * for example, 399 characters fails and 400 passes. Uploads and the form post then run on a
     * new thread.
     */
    private void submitNewExperience() {
        final String title = titleEdit.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            showToastOnActivity("请输入标题");
            return;
        }

        final String content = contentEdit.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            showToastOnActivity("请输入内容");
            return;
        } else if (content.length() < 400 && selfIntroduce.equals("1")) {
            showToastOnActivity("自荐内容要求大于400字，请重新编辑后提交");
            return;
        } else if (files.size() < 2 && selfIntroduce.equals("1")) {
            showToastOnActivity("自荐附件要求大于2个，请重新编辑后提交");
            return;
        }

        // Refuses a second tap while a submit is running. hideLoading or an upload failure clears
        // the flag.
        if (submitting) return;
        submitting = true;
        showLoading();
        // The list is copied so the worker iterates a fixed snapshot. The LogFile objects are
        // shared, so URLs set during upload also stick to the files on screen, and a retry skips
        // them.
        final List<LogFile> files = new ArrayList<>(this.files);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < files.size(); i++) {
                        LogFile logFile = files.get(i);
                        // A file with a URL is already on the server and is skipped; only files
                        // with a local path are uploaded.
                        if (!TextUtils.isEmpty(logFile.getUrl())) continue;

                        String resultUrl = HttpHelper2.uploadFile(logFile.getPath());
                        // An empty upload result stops the whole submit before any form is posted.
                        // Files uploaded before it keep their URLs.
                        if (TextUtils.isEmpty(resultUrl)) {
                            showToastOnActivity("上传文件失败");
                            submitting = false;
                            hideLoading();
                            return;
                        }
                        logFile.setUrl(resultUrl);
                    }

                    // Each URL is added with a leading comma, then replaceFirst drops the first
                    // comma. For example, [a, b] gives ",a,b" and then "a,b"; with no files the
                    // result is empty.
                    String url = "";
                    for (int i = 0; i < files.size(); i++) {
                        url += "," + files.get(i).getUrl();
                    }
                    url = url.replaceFirst(",", "");

                    UserInfo userInfo = AccountManager.getCurrentAccount();
                    List<NameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("ocid", userInfo.getPcid()));
                    params.add(new BasicNameValuePair("icid", userInfo.getPzid()));
                    params.add(new BasicNameValuePair("uid", AccountManager.getCurrentAccount().getUserId()));
                    params.add(new BasicNameValuePair("title", title));
                    params.add(new BasicNameValuePair("content", content));
                    // subdate combines the picked date with the hour and minute, taken from the
                    // clock in initDefaultDate or from the date picker.
                    params.add(new BasicNameValuePair("subdate", WorkUtils.formatDateTime(pickYear, pickMonth, pickDay, pickHour, pickMinute)));
                    params.add(new BasicNameValuePair("url", url));
                    params.add(new BasicNameValuePair("search_MyRecommend", selfIntroduce));

                    String responseString = HttpHelper2.postForm("WorkExperience/DoWorkExperience", params);

                    // Any non-empty msg from the server is shown. Only code 0 closes the screen
                    // with RESULT_OK, and a missing code counts as -1, which is treated as
                    // failure.
                    if (!TextUtils.isEmpty(responseString)) {
                        JSONObject result = new JSONObject(responseString);
                        String msg = result.optString("msg");
                        if (!TextUtils.isEmpty(msg)) {
                            showToastOnActivity(msg);
                        }
                        int code = result.optInt("code", -1);
                        if (code == 0) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    } else {
                        showToastOnActivity("提交失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToastOnActivity("提交失败");
                }

                // Reached on every path except the upload failure return, which hides the overlay
                // itself.
                hideLoading();
            }
        }).start();
    }

    /**
     * Uses the same checks and upload flow as the create path. The form sends the record's id, its
     * company ids and its original publish date, and it has no recommendation field. On code 0 the
     * record's title, text and attachments are updated from the sent values before the screen
     * closes.
     */
    private void submitEditExperience() {
        final String title = titleEdit.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            showToastOnActivity("请输入标题");
            return;
        }

        final String content = contentEdit.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            showToastOnActivity("请输入内容");
            return;
        } else if (content.length() < 400 && selfIntroduce.equals("1")) {
            showToastOnActivity("自荐内容要求大于400字，请重新编辑后提交");
            return;
        } else if (files.size() < 2 && selfIntroduce.equals("1")) {
            showToastOnActivity("自荐附件要求大于2个，请重新编辑后提交");
            return;
        }

        // Held in a local so the worker still has the record after finish sets the static field to
        // null.
        final WorkExperience currentExperience = WorkExperienceNewActivity.currentExperience;
        if (submitting) return;
        submitting = true;
        showLoading();
        final List<LogFile> files = new ArrayList<>(this.files);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < files.size(); i++) {
                        LogFile logFile = files.get(i);
                        if (!TextUtils.isEmpty(logFile.getUrl())) continue;

                        String resultUrl = HttpHelper2.uploadFile(logFile.getPath());
                        if (TextUtils.isEmpty(resultUrl)) {
                            showToastOnActivity("上传文件失败");
                            submitting = false;
                            hideLoading();
                            return;
                        }
                        logFile.setUrl(resultUrl);
                    }

                    String url = "";
                    for (int i = 0; i < files.size(); i++) {
                        url += "," + files.get(i).getUrl();
                    }
                    url = url.replaceFirst(",", "");

                    List<NameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("id", currentExperience.getExperienceId()));
                    params.add(new BasicNameValuePair("ocid", currentExperience.getOutCompanyId()));
                    params.add(new BasicNameValuePair("icid", currentExperience.getInCompanyId()));
                    params.add(new BasicNameValuePair("uid", AccountManager.getCurrentAccount().getUserId()));
                    params.add(new BasicNameValuePair("title", title));
                    params.add(new BasicNameValuePair("content", content));
                    params.add(new BasicNameValuePair("subdate", currentExperience.getPublishDate()));
                    params.add(new BasicNameValuePair("url", url));

                    String responseString = HttpHelper2.postForm("WorkExperience/EditWorkExperience", params);

                    if (!TextUtils.isEmpty(responseString)) {
                        JSONObject result = new JSONObject(responseString);
                        String msg = result.optString("msg");
                        if (!TextUtils.isEmpty(msg)) {
                            showToastOnActivity(msg);
                        }
                        int code = result.optInt("code", -1);
                        if (code == 0) {
                            currentExperience.setTitle(title);
                            currentExperience.setText(content);
                            // Rebuilds the attachments as URL-only files from the joined string;
                            // an empty string leaves the old list in place.
                            currentExperience.parseFileUrls(url);

                            setResult(RESULT_OK);
                            finish();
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

    /**
     * Tapping the overlay hides it but keeps submitting true, so commit stays refused until the
     * running submit reaches hideLoading.
     */
    private void initLoadingOverlay() {
        loadingLayout = (RelativeLayout) this.findViewById(R.id.RelativeLayoutJiazai);
        loadingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadingLayout.setVisibility(View.GONE);
                submitting = true;
            }
        });
    }

    /**
     * Posted to the UI thread because the submit workers call this from a background thread.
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
     * submitting is cleared inside the posted runnable, so the flag resets only when that runnable
     * runs, not when hideLoading is called.
     */
    private void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    loadingLayout.setVisibility(View.GONE);
                    submitting = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Receives the local path of a finished download and stores it on the first attachment with
     * the same URL. An empty url or path is ignored. The redraw goes through runOnUiThread, so it
     * works from any calling thread.
     */
    private FileUploadListener uploadListener = new FileUploadListener() {
        @Override
        public void onImageLoaded(String url, String path) {
            if (TextUtils.isEmpty(url) || TextUtils.isEmpty(path)) return;
            for (int i = 0; i < files.size(); i++) {

                if (TextUtils.equals(files.get(i).getUrl(), url)) {
                    files.get(i).setPath(path);
                    //刷新
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshFileList();
                        }
                    });
                    break;
                }
            }
        }
    };

    /**
     * Shared by the UI thread and the submit workers. The commit guard and the overlay tap set it;
     * hideLoading and an upload failure clear it.
     */
    private boolean submitting = false;
    /**
     * Stays -1 until initDefaultDate reads the current time.
     */
    private int pickHour = -1;
    private int pickMinute = -1;

    /**
     * Hour and minute come from the device clock; year, month and day come from the first three
     * entries of pickDate. An exception stops the remaining assignments and leaves the date text
     * unchanged.
     */
    private void initDefaultDate() {
        try {
            long millis = System.currentTimeMillis();
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(millis);
            pickHour = c.get(Calendar.HOUR_OF_DAY);
            pickMinute = c.get(Calendar.MINUTE);
            int[] pickDate = com.othershe.calendarview.c.a_2.a();
            pickYear = pickDate[0];
            pickMonth = pickDate[1];
            pickDay = pickDate[2];

            String dateString = WorkUtils.formatDate(pickYear, pickMonth, pickDay);
            dateText.setText(dateString);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the hour and minute along with isHideHour. The key "minuts" is spelled the same here
     * and in onActivityResult, so both must change together.
     */
    private void openDatePicker() {
        Intent i = new Intent(this, ScheduleDataPick.class);
        i.putExtra("year", pickYear);
        i.putExtra("month", pickMonth);
        i.putExtra("day", pickDay);
        i.putExtra("hour", pickHour);
        i.putExtra("minuts", pickMinute);
        i.putExtra("isHideHour", true);
        startActivityForResult(i, dateRequestCode);
    }

    /**
     * In edit mode, loadExperience replaces this with the record's own list. Views refer to
     * entries by index, so a removal shifts every later index.
     */
    private List<LogFile> files = new ArrayList<>();

    /**
     * Any MIME type may be chosen, and the result comes back under fileRequestCode.
     */
    private void openFilePicker() {
        Intent target = new Intent(Intent.ACTION_GET_CONTENT);
        target.setType("*/*");
        target.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(target, fileRequestCode);
    }

    /**
     * Resolves a chosen URI to a file path. A URI with an authority is queried for the media DATA
     * column, and one without uses its own path. If neither gives a path, UriPathResolver is
     * tried. A null cursor returns silently, with no message. A file is added only when its size
     * is above zero, so one that reports size 0 is dropped without a message.
     */
    private void handlePickedFile(Intent data) {
        String filePath = "";
        if (data != null) {
            Uri uri = data.getData();
            if (!TextUtils.isEmpty(uri.getAuthority())) {
                Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Files.FileColumns.DATA},
                        null, null, null);
                if (null == cursor) {
                    return;
                }
                if (cursor.moveToFirst()) {
                    int dataIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                    if (dataIndex >= 0) {
                        filePath = cursor.getString(dataIndex);
                    }
                }
                cursor.close();
            } else {
                filePath = uri.getPath();
            }
            if (TextUtils.isEmpty(filePath)) {
                filePath = com.ralnozo.zcgbim.utils.UriPathResolver.getPath(this, data.getData());
            }
        }
        if (TextUtils.isEmpty(filePath)) {
            showToastOnActivity("获取文件失败");
            return;
        }

        LogFile file = new LogFile();
        file.setPath(filePath);
        if (file.getSize() > 0) {
            files.add(file);
            refreshFileList();
        }
    }

    /**
     * Rebuilds every attachment view from files, and each view gets its index for the delete
     * listener. The add button hides once 9 or more files are listed; for example, 8 files still
     * shows it.
     */
    private void refreshFileList() {
        try {
            if (files.size() >= 9) {
                addFileButton.setVisibility(View.GONE);
            } else {
                addFileButton.setVisibility(View.VISIBLE);
            }

            fileContainer.removeAllViews();
            //添加
            for (int i = 0; i < files.size(); i++) {
                WorkLogFileView fileView = new WorkLogFileView(this, files.get(i), i);
                fileView.setWorkLogFileInterFace(fileListener);
                fileContainer.addView(fileView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the entry at the index given when the views were built. The immediate rebuild
     * renumbers the remaining views, so their indexes stay in line with the list.
     */
    private WorkLogFileView.OnDeleteListener fileListener = new WorkLogFileView.OnDeleteListener() {
        @Override
        public void onDelete(int p) {
            try {
                files.remove(p);
                refreshFileList();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Non-OK results, such as a cancelled picker, change nothing. A date result overwrites all
     * five picked fields, using 0 for any missing extra, and only the date part is displayed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case fileRequestCode:
                    try {
                        handlePickedFile(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case dateRequestCode:
                    try {
                        int y = data.getIntExtra("year", 0);
                        int mo = data.getIntExtra("month", 0);
                        int d = data.getIntExtra("day", 0);
                        int h = data.getIntExtra("hour", 0);
                        int mi = data.getIntExtra("minuts", 0);

                        pickYear = y;
                        pickMonth = mo;
                        pickDay = d;
                        pickHour = h;
                        pickMinute = mi;

                        dateText.setText(WorkUtils.formatDate(pickYear, pickMonth, pickDay));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }
}
