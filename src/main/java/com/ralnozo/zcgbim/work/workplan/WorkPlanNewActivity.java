/*
 * Form screen that either creates a new work plan or edits an existing one, chosen by the "isEdit"
 * intent extra. In edit mode the plan comes from the static editingPlan, which the caller sets
 * before starting the screen and which finish() clears. Shared state covers the picked date and
 * time, the "0"/"1" self-recommend flag, the attachments list and the submitting flag. Submitting
 * checks the input on the UI thread, then a background thread uploads each attachment that has no
 * URL yet. It joins all URLs with commas and posts the form to PlanningReport/DoPlanningReport or
 * PlanningReport/EditPlanningReport, closing the screen with RESULT_OK when the reply's code is 0.
 */
package com.ralnozo.zcgbim.work.workplan;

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
import com.ralnozo.zcgbim.utils.UriPathResolver;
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

public class WorkPlanNewActivity extends BaseActivity {

    // 选择文件
    private ImageView addFileButton;
    // 用于添加文件的容器
    private LinearLayout fileContainer;

    // 点击选择日期
    private RelativeLayout dateLayout;
    // 显示选择的日期
    private TextView dateText;

    // 标题编辑框
    private EditText titleEdit;
    // 内容编辑框
    private EditText contentEdit;

    // 申报人
    private TextView reportPersonText;
    // 外部总包分包单位
    private TextView outCompanyText;
    // 内部总包分包单位
    private TextView inCompanyText;

    // 保存按钮
    private TextView commitButton;

    // 加载页面
    private RelativeLayout loadingLayout;
    // 选择文件回调值
    private final int requestFileCode = 3;
    // 选择日期回调值
    private final int requestDateCode = 11;
    // 选择的日期
    private int year;
    /**
     * Set from the current date at start, or from the date picker result. They feed both the shown
     * date and the subdate sent for a new plan.
     */
    private int month;
    private int day;
    // 要编辑的工作计划
    public static WorkPlan editingPlan;
    // 是否编辑工作计划
    private boolean isEdit = false;
    //是否自荐
    private RadioButton noRadio;
    private RadioButton yesRadio;
    /**
     * Holds "1" when the yes button is checked and "0" otherwise. It is sent as search_MyRecommend
     * and turns on the stricter length and attachment checks.
     */
    private String selfIntroduce = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work_plan_new_activity);

        Intent intent = getIntent();
        // isEdit is read before initViews, because initViews uses it to enable or disable the
        // self-recommend buttons.
        isEdit = intent.getBooleanExtra("isEdit", false);

        // 初始化各个视图
        initViews();
        // 初始化loadingLayout
        initLoadingLayout();
        // 填充默认申报人和单位
        fillUserInfo();
        // Runs after initViews because it writes into dateText.
        initCurrentDate();

        // fillForm runs last, so the plan's company names, date and attachments overwrite the
        // defaults set just above.
        if (isEdit) {
            fillForm();
        }
    }

    @Override
    public void finish() {
        // Clearing the static reference means each later edit must set editingPlan again before
        // this screen starts.
        super.finish();
        //清空
        editingPlan = null;
        KeyboardUtil.hideKeyboard(this, titleEdit);
    }

    // 填表单
    private void fillForm() {
        // The date cannot be changed while editing, and the edit submit sends the plan's original
        // publish date.
        dateLayout.setEnabled(false);
        reportPersonText.setText(AccountManager.getCurrentAccount().getAccount());
        outCompanyText.setText(editingPlan.getOutCompanyName());
        inCompanyText.setText(editingPlan.getInCompanyName());
        titleEdit.setText(editingPlan.getTitle());
        contentEdit.setText(editingPlan.getText());
        // 填充附件数据
        attachments = editingPlan.getAttachments();
        for (int i = 0; i < attachments.size(); i++) {
            LogFile attach = attachments.get(i);
            // 如果文件路径为空，或者文件路径不为空但是文件不存在，则进行下载
            if (TextUtils.isEmpty(attach.getPath()) ||
                    (!TextUtils.isEmpty(attach.getPath()) && !FileUtils.exists(attach.getPath()))) {
                String filePath = FileUtils.getLocalPath(attach.getUrl());
                attach.parseFile(filePath);
                FileUtils.downloadFile(attach.getUrl(), fileDownloadListener);
            }
        }
        // Shows every attachment at once, without waiting for downloads to finish.
        refreshAttachmentViews();

        dateText.setText(WorkUtils.formatDateString(editingPlan.getPublishDate()));
        // A value of 1 checks yes and any other value checks no. Checking a button fires the
        // RadioGroup listener, so selfIntroduce follows the plan and the self-recommend checks
        // apply to edits too.
        if(editingPlan.getSelfRecommend()==1){
            yesRadio.setChecked(true);
            noRadio.setChecked(false);
        }else{
            yesRadio.setChecked(false);
            noRadio.setChecked(true);
        }
    }

    // 初始化各视图
    private void initViews() {
        // 返回键
        ImageView left_back = (ImageView) findViewById(R.id.btn_left);
        left_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 外部单位名称
        outCompanyText = (TextView) findViewById(R.id.work_detail_out_company_text);
        // 内部单位名称
        inCompanyText = (TextView) findViewById(R.id.work_detail_in_company_text);
        // 申报人姓名
        reportPersonText = (TextView) findViewById(R.id.work_detail_report_person_text);
        // 标题输入框
        titleEdit = (EditText) findViewById(R.id.work_detail_title_editText);
        // 内容输入框
        contentEdit = (EditText) findViewById(R.id.work_detail_content_editText);
        contentEdit.setFocusable(true);
        // 选择文件
        addFileButton = (ImageView) findViewById(R.id.select_add_file_image);
        addFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilePicker();
            }
        });
        // 用于添加文件条目的容器
        fileContainer = (LinearLayout) findViewById(R.id.select_file_linearLayout);

        // 日期显示文本
        dateText = (TextView) findViewById(R.id.select_date_text);
        // 点击可选择日期
        dateLayout = (RelativeLayout) findViewById(R.id.select_date_relativeLayout);
        dateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDatePicker();
            }
        });

        // 提交按钮
        commitButton = (TextView) findViewById(R.id.work_commit_text);
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button submits either form, depending on isEdit.
                if (isEdit) {
                    submitEditedPlan();
                } else {
                    // 提交数据
                    submitNewPlan();
                }
            }
        });

        // 根据选择情况修改是否自荐
        ((RadioGroup)findViewById(R.id.rg_is_self_introduce)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the two buttons leaves selfIntroduce unchanged.
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.rb_yes:
                        selfIntroduce = "1";
                        break;
                    case R.id.rb_no:
                        selfIntroduce = "0";
                        break;
                    default:
                        break;
                }
            }
        });

        //是否自荐默认是false
        noRadio = (RadioButton) findViewById(R.id.rb_no);
        yesRadio = (RadioButton) findViewById(R.id.rb_yes);
        // While editing, the self-recommend choice is locked to the value fillForm loads.
        if (isEdit){
            noRadio.setEnabled(false);
            yesRadio.setEnabled(false);
        }else {
            noRadio.setEnabled(true);
            yesRadio.setEnabled(true);
        }
    }

    // 填充用户信息
    private void fillUserInfo() {
        // Fills in defaults from the signed-in account; in edit mode fillForm overwrites the name
        // and both company names.
        UserInfo info = AccountManager.getCurrentAccount();
        reportPersonText.setText(info.getAccount());

        outCompanyText.setText(info.getPcUnitName());
        inCompanyText.setText(info.getPzUnitName());
    }

    // 提交数据
    private void submitNewPlan() {
        // Input is trimmed, so a title of only spaces counts as empty.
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
        // Self-recommended plans need at least 400 characters of trimmed content and at least 2
        // attachments. For example, 399 characters with selfIntroduce "1" is rejected, while the
        // same text with "0" passes.
        if (content.length() < 400&& selfIntroduce .equals("1")) {
            showToastOnActivity("自荐内容要求大于400字，请重新编辑后提交");
            return;
        }
        if (attachments.size() < 2&&selfIntroduce .equals("1")) {
            showToastOnActivity("自荐附件要求大于2个，请重新编辑后提交");
            return;
        }

        // Checked only after validation, so a second tap while a submit runs does nothing.
        if (submitting) {
            return;
        }
        submitting = true;
        showLoading();
        // The copy shields the loop from list changes on the UI thread. It copies only references,
        // so setUrl below also updates the screen's LogFile entries.
        final List<LogFile> attachments = new ArrayList<LogFile>(this.attachments);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 先上传文件
                    for (int i = 0; i < attachments.size(); i++) {
                        LogFile attach = attachments.get(i);
                        // Attachments that already have a URL were uploaded before and are
                        // skipped.
                        if (!TextUtils.isEmpty(attach.getUrl())) {
                            continue;
                        }
                        // 上传文件
                        String url = HttpHelper2.uploadFile(attach.getPath());
                        // The first failed upload stops the submit. Files uploaded before it keep
                        // their URLs, so a retry skips them.
                        if (TextUtils.isEmpty(url)) {
                            showToastOnActivity("上传文件失败");
                            submitting = false;
                            hideLoading();
                            return;
                        }
                        attach.setUrl(url);
                    }
                    String urlString = "";
                    // 拼接地址
                    for (int i = 0; i < attachments.size(); i++) {
                        // Example: URLs u1 and u2 build ",u1,u2", and removing the first comma
                        // leaves "u1,u2". With no attachments the result is "".
                        urlString += ("," + attachments.get(i).getUrl());
                    }
                    urlString = urlString.replaceFirst(",", "");

                    UserInfo info = AccountManager.getCurrentAccount();
                    List<NameValuePair> params = new ArrayList<NameValuePair>();

                    // ocid and icid come from the same account whose unit names fillUserInfo
                    // shows.
                    params.add(new BasicNameValuePair("ocid", info.getPcid()));
                    params.add(new BasicNameValuePair("icid", info.getPzid()));
                    params.add(new BasicNameValuePair("uid", AccountManager.getCurrentAccount().getUserId()));
                    params.add(new BasicNameValuePair("title", title));
                    params.add(new BasicNameValuePair("content", content));
                    // The hour and minute come from initCurrentDate or the last picker result and
                    // are sent with the picked day.
                    params.add(new BasicNameValuePair("subdate", WorkUtils.formatDateTime(year, month, day, hour, minute)));
                    params.add(new BasicNameValuePair("url", urlString));
                    params.add(new BasicNameValuePair("search_MyRecommend",selfIntroduce));

                    // 提交
                    String result = HttpHelper2.postForm("PlanningReport/DoPlanningReport", params);
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject json = new JSONObject(result);
                        String msg = json.optString("msg");
                        if (!TextUtils.isEmpty(msg)) {
                            showToastOnActivity(msg);
                        }
                        // A missing code reads as -1 and counts as failure. In that case the
                        // screen stays open, though any msg from the server has already been
                        // shown.
                        int code = json.optInt("code", -1);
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
                // hideLoading also resets submitting on the UI thread. The upload-failure path
                // above does this itself before returning.
                hideLoading();
            }
        }).start();
    }

    // 提交数据
    private void submitEditedPlan() {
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
        if (content.length() < 400&&selfIntroduce .equals("1")) {
            showToastOnActivity("自荐内容要求大于400字，请重新编辑后提交");
            return;
        }
        if (attachments.size() < 2&&selfIntroduce .equals("1")) {
            showToastOnActivity("自荐附件要求大于2个，请重新编辑后提交");
            return;
        }

        // A local copy is taken before the thread starts, so finish() clearing the static field
        // cannot affect the updates at the end of the thread.
        final WorkPlan editingPlan = WorkPlanNewActivity.editingPlan;
        if (submitting) {
            return;
        }
        submitting = true;
        showLoading();
        final List<LogFile> attachments = new ArrayList<LogFile>(this.attachments);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 先上传文件
                    for (int i = 0; i < attachments.size(); i++) {
                        LogFile attach = attachments.get(i);
                        if (!TextUtils.isEmpty(attach.getUrl())) {
                            continue;
                        }
                        // 上传文件
                        String url = HttpHelper2.uploadFile(attach.getPath());
                        if (TextUtils.isEmpty(url)) {
                            showToastOnActivity("上传文件失败");
                            submitting = false;
                            hideLoading();
                            return;
                        }
                        attach.setUrl(url);
                    }
                    String urlString = "";
                    // 拼接地址
                    for (int i = 0; i < attachments.size(); i++) {
                        urlString += ("," + attachments.get(i).getUrl());
                    }
                    urlString = urlString.replaceFirst(",", "");

                    List<NameValuePair> params = new ArrayList<NameValuePair>();

                    // Edits send the plan's own id, ocid, icid and original publish date, and send
                    // no self-recommend parameter.
                    params.add(new BasicNameValuePair("id", editingPlan.getId()));
                    params.add(new BasicNameValuePair("ocid", editingPlan.getOcid()));
                    params.add(new BasicNameValuePair("icid", editingPlan.getIcid()));
                    params.add(new BasicNameValuePair("uid", AccountManager.getCurrentAccount().getUserId()));
                    params.add(new BasicNameValuePair("title", title));
                    params.add(new BasicNameValuePair("content", content));
                    params.add(new BasicNameValuePair("subdate", editingPlan.getPublishDate()));
                    params.add(new BasicNameValuePair("url", urlString));

                    // 提交
                    String result = HttpHelper2.postForm("PlanningReport/EditPlanningReport", params);
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject json = new JSONObject(result);
                        String msg = json.optString("msg");
                        if (!TextUtils.isEmpty(msg)) {
                            showToastOnActivity(msg);
                        }
                        int code = json.optInt("code", -1);
                        if (code == 0) {
                            // On success the in-memory plan gets the new title and text, and its
                            // attachments are rebuilt from urlString, so the caller sees the saved
                            // values.
                            editingPlan.setTitle(title);
                            editingPlan.setText(content);
                            editingPlan.parseAttachments(urlString);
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

    private boolean submitting = false;
    // 初始化加载页面
    private void initLoadingLayout(){
        loadingLayout = (RelativeLayout) findViewById(R.id.RelativeLayoutJiazai);
        // Tapping the overlay hides it but leaves submitting set, so no new submit can start until
        // hideLoading runs.
        loadingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingLayout.setVisibility(View.GONE);
                submitting = true;
            }
        });
    }
    // 显示加载页面
    private void showLoading(){
        // Posted to the UI thread so it works from any thread; hideLoading is called from the
        // background submit threads.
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
    // 隐藏加载页面
    private void hideLoading(){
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
     * hour and minute stay -1 until initCurrentDate or the date picker sets them.
     */
    private int hour = -1;
    private int minute = -1;
    // 初始化当前时间
    private void initCurrentDate() {
        try {
            long now = System.currentTimeMillis();
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(now);
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);

            // The first three elements of the returned array become year, month and day.
            int[] dates = com.othershe.calendarview.c.a_2.a();
            year = dates[0];
            month = dates[1];
            day = dates[2];

            // 初始化显示
            dateText.setText(WorkUtils.formatDate(year, month, day));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 调取日期选择器选择日期
    private void openDatePicker() {
        // The "minuts" key must match the one read back in onActivityResult. isHideHour is set to
        // true.
        Intent intent = new Intent(this, ScheduleDataPick.class);
        intent.putExtra("year", year);
        intent.putExtra("month", month);
        intent.putExtra("day", day);
        intent.putExtra("hour", hour);
        intent.putExtra("minuts", minute);
        intent.putExtra("isHideHour", true);
        startActivityForResult(intent, requestDateCode);
    }

    // 打开文件选择器
    private void openFilePicker() {
        // Accepts any MIME type and only content that can be opened as a stream.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, requestFileCode);
    }

    // 处理 选择文件回调值
    private void addPickedFile(Intent data) {
        String filePath = "";
        if (data != null) {
            Uri uri = data.getData();
            // A URI with an authority is looked up through the DATA column. A URI without one is
            // taken as a plain path.
            if (!TextUtils.isEmpty(uri.getAuthority())) {
                // Query the file path column of the uri.
                Cursor cursor = getContentResolver().query(uri,
                        new String[]{MediaStore.Files.FileColumns.DATA},
                        null,
                        null,
                        null);

                // A null cursor returns at once, and no toast is shown.
                if (cursor == null) { // Empty cursor
                    return;
                }

                try {
                    int columnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                    if (cursor.moveToFirst() && columnIndex >= 0) {
                        filePath = cursor.getString(columnIndex);
                    }
                } finally {
                    cursor.close();
                }
            } else { // Not an uri, just a path.
                filePath = uri.getPath();
            }

            // Falls back to UriPathResolver when neither lookup produced a path.
            if (TextUtils.isEmpty(filePath)) {
                filePath = UriPathResolver.getPath(this, uri);
            }
        }
        if (TextUtils.isEmpty(filePath)) {
            showToastOnActivity("获取文件失败");
        } else {
            // 根据文件路径创建LogFile
            LogFile file = new LogFile();
            file.setPath(filePath);
            // The file is added only when getSize() is above zero. Otherwise nothing changes and
            // no message is shown.
            if (file.getSize() > 0) {
                attachments.add(file);

                // 刷新视图
                refreshAttachmentViews();
            }
        }
    }

    // 附件集合
    private List<LogFile> attachments = new ArrayList<LogFile>();

    // 删除文件监听
    private WorkLogFileView.OnDeleteListener fileRemoveListener = new WorkLogFileView.OnDeleteListener() {
        @Override
        public void onDelete(int pos) {
            try {
                attachments.remove(pos);
                refreshAttachmentViews();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    // 附件下载监听
    private FileUploadListener fileDownloadListener = new FileUploadListener() {
        @Override
        public void onImageLoaded(String url, final String path) {
            // Only the first attachment whose URL matches gets the downloaded path. The refresh
            // goes through runOnUiThread because it touches views.
            if (TextUtils.isEmpty(url) || TextUtils.isEmpty(path)) {
                return;
            }
            for (int i = 0; i < attachments.size(); i++) {
                if (TextUtils.equals(attachments.get(i).getUrl(), url)) {
                    attachments.get(i).setPath(path);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshAttachmentViews();
                        }
                    });
                    return;
                }
            }
        }
    };

    // 刷新附件视图
    private void refreshAttachmentViews() {
        try {
            // Hides the add button at 9 or more attachments: 8 keeps it visible and 9 hides it.
            // This is the only limit on how many files can be added.
            if (attachments.size() >= 9) {
                addFileButton.setVisibility(View.GONE);
            } else {
                addFileButton.setVisibility(View.VISIBLE);
            }
            // Views are rebuilt from scratch so that each one's index stays equal to its position
            // in attachments.
            fileContainer.removeAllViews();
            for (int i = 0; i < attachments.size(); i++) {
                WorkLogFileView fileView = new WorkLogFileView(
                        WorkPlanNewActivity.this, attachments.get(i), i);
                fileView.setWorkLogFileInterFace(fileRemoveListener);
                fileContainer.addView(fileView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed pickers are ignored.
        if (resultCode == RESULT_OK) {
            try {
                switch (requestCode) {
                    // 选择文件回调值
                    case requestFileCode: {
                        addPickedFile(data);
                        break;
                    }
                    // 选择日期回调值
                    case requestDateCode: {
                        // 年月日
                        year = data.getIntExtra("year", 0);
                        month = data.getIntExtra("month", 0);
                        day = data.getIntExtra("day", 0);
                        hour = data.getIntExtra("hour", 0);
                        minute = data.getIntExtra("minuts", 0);
                        // 显示年月日
                        dateText.setText(WorkUtils.formatDate(year, month, day));
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
