/*
 * Shows one work log: it fills the views from the shared static currentWorkLog, splits the log's
 * files into images and other attachments, and starts downloads for attachments that have no local
 * copy. When the intent carries a "detailId", it also fetches that log on a background thread,
 * replaces currentWorkLog and runs showDetail again on the UI thread. Downloads report back
 * through attachmentListener, which stores the local path and rebuilds the attachment rows.
 * Leaving through finish clears the shared log.
 */
package com.ralnozo.app.work.worklog;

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
import com.ralnozo.zcgbim.work.worklog.image.WorkImageGalleryActivity;
import com.ralnozo.zcgbim.work.worklog.image.WorkImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WorkLogDetailActivity extends BaseActivity {
    /**
     * Shared static state read by showDetail, replaced by fetchDetail, and reset to null in finish
     * so the next screen does not show a stale log.
     */
    public static WorkLog currentWorkLog;
    private TextView outCompanyText;
    private TextView inCompanyText;
    private TextView reportPersonText;
    private LinearLayout fileContainer;
    private LinearLayout imageContainer;
    private TextView titleText;
    private TextView timeText;
    private TextView contentText;

    @Override protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.work_log_detail_activity);
        // Created before showDetail runs, because showImages hands this loader to every image view
        // it builds.
        photoHelper = new ImageLoader(this);
        // Must run before showDetail, which writes into the view fields assigned here.
        bindViews();

        // An optional "title" extra replaces the header text; when it is empty the layout's own
        // header stays.
        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            TextView titleText = (TextView) findViewById(R.id.tv_title);
            titleText.setText(title);
        }

        // Shows whatever log is already held, then lets the server copy replace it when a detailId
        // is given.
        showDetail();
        fetchDetail();
    }

    @Override public void finish() {
        super.finish();
        currentWorkLog = null;
    }

    private void showDetail() {
        if (currentWorkLog != null) {
            reportPersonText.setText(currentWorkLog.getReportPerson());
            outCompanyText.setText(currentWorkLog.getOutCompany());
            inCompanyText.setText(currentWorkLog.getInCompany());
            titleText.setText(currentWorkLog.getTitle());
            contentText.setText(currentWorkLog.getContent());
            // Emptied first so that the second call after fetchDetail rebuilds the lists instead
            // of appending duplicates.
            images.clear();
            attachments.clear();
            List<LogFile> files = currentWorkLog.getFiles();
            for (int i = 0; i < files.size(); i++) {
                if (files.get(i).isImage()) {
                    images.add(files.get(i));
                } else {
                    attachments.add(files.get(i));
                }
            }
            showImages();
            for (int i = 0; i < attachments.size(); i++) {
                LogFile attachment = attachments.get(i);
                // Downloads when the path is empty, or when it is set but no file exists there; an
                // attachment whose file is already present is left alone.
                if (TextUtils.isEmpty(attachment.getPath()) || (!TextUtils.isEmpty(attachment.getPath()) && !FileUtils.exists(attachment.getPath()))) {
                    String localPath = FileUtils.getLocalPath(attachment.getUrl());
                    // The expected local path is set on the attachment before the download
                    // finishes.
                    attachment.parseFile(localPath);
                    // The finished download comes back through attachmentListener, which matches
                    // it to this attachment by URL.
                    FileUtils.downloadFile(attachment.getUrl(), attachmentListener);
                }
            }
            showAttachments();
            timeText.setText(WorkUtils.toDateOnly(currentWorkLog.getSubmitDate()));
        }
    }

    private void bindViews() {
        ImageView backBtn = (ImageView) findViewById(R.id.btn_left);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View arg0) {
                finish();
            }
        });
        outCompanyText = (TextView) findViewById(R.id.work_detail_out_company_text);
        inCompanyText = (TextView) findViewById(R.id.work_detail_in_company_text);
        reportPersonText = (TextView) findViewById(R.id.work_detail_report_person_text);
        fileContainer = (LinearLayout) findViewById(R.id.select_file_linearLayout);
        imageContainer = (LinearLayout) findViewById(R.id.work_detail_image_LinearLayout);
        titleText = (TextView) findViewById(R.id.work_detail_title_textView);
        timeText = (TextView) findViewById(R.id.work_detail_time_textView);
        contentText = (TextView) findViewById(R.id.work_detail_content_textView);
    }

    private void showAttachments() {
        try {
            fileContainer.removeAllViews();
            for (int i = 0; i < attachments.size(); i++) {
                if (!attachments.get(i).isImage()) {
                    // The index i passed in is the position in attachments, not in the log's full
                    // file list.
                    LogFileView fileView = new LogFileView(this, attachments.get(i), i);
                    fileContainer.addView(fileView);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showImages() {
        try {
            // The gallery gets a reference to this same list object, not a copy.
            WorkImageGalleryActivity.workItems = images;
            imageContainer.removeAllViews();
            for (int i = 0; i < images.size(); i++) {
                WorkImageView stv = new WorkImageView(this, images.get(i), photoHelper, i);
                imageContainer.addView(stv);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private FileUploadListener attachmentListener = new FileUploadListener() {
        @Override
        public void onImageLoaded(String url, String path) {
            // Callbacks with an empty URL or path are ignored.
            if (TextUtils.isEmpty(url) || TextUtils.isEmpty(path)) {
                return;
            }
            // Only the first attachment with a matching URL gets the path, because of the break
            // below.
            for (int i = 0; i < attachments.size(); i++) {
                if (TextUtils.equals(attachments.get(i).getUrl(), url)) {
                    attachments.get(i).setPath(path);
                    // The rebuild is posted to the UI thread because it touches views.
                    runOnUiThread(new Runnable() {

                        @Override public void run() {
                            showAttachments();
                        }
                    });
                    break;
                }
            }
        }
    };

    private List<LogFile> attachments = new ArrayList<LogFile>();
    private List<LogFile> images = new ArrayList<LogFile>();
    private ImageLoader photoHelper;

    private void fetchDetail() {
        // Without a detailId nothing is fetched, and the screen keeps showing only the log it
        // already had.
        final String did = getIntent().getStringExtra("detailId");
        if (!TextUtils.isEmpty(did)) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        String url = "WorkLog/GetWorkLogInfo?id=" + did;
                        String ret = HttpHelper.getAppApi(url);
                        // An empty response leaves currentWorkLog and the screen unchanged.
                        if (!TextUtils.isEmpty(ret)) {
                            JSONObject obj = new JSONObject(ret);
                            // A new object replaces the shared log; any field missing from the
                            // JSON becomes an empty string through optString.
                            currentWorkLog = new WorkLog();
                            currentWorkLog.setId(obj.optString("ID"));
                            currentWorkLog.setContent(obj.optString("Content"));
                            currentWorkLog.setIcid(obj.optString("InCompanyID"));
                            currentWorkLog.setInCompany(obj.optString("InCompanyName"));
                            currentWorkLog.setOcid(obj.optString("OutCompanyID"));
                            currentWorkLog.setOutCompany(obj.optString("OutCompanyName"));
                            currentWorkLog.setSubmitDate(obj.optString("SubmitDate"));
                            currentWorkLog.setTitle(obj.optString("Title"));
                            currentWorkLog.parseFileUrls(obj.optString("Urls"));
                            currentWorkLog.setUserId(obj.optString("UserID"));
                            currentWorkLog.setReportPerson(obj.optString("UserName"));
                            // showDetail touches views and lists that the UI thread also uses, so
                            // it is posted there.
                            runOnUiThread(new Runnable() {

                                @Override public void run() {
                                    showDetail();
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
