/*
 * Detail screen for one WorkMienInfo taken from the static current field, showing its title, text,
 * publish date, inline images and attached files. onCreate binds the views, then loadDetail splits
 * the entry's LogFiles into images and other files. Images become WorkImageView rows and are also
 * published to WorkImageGalleryActivity.workItems for the full-screen gallery. Files without a
 * usable local copy are downloaded, and workListener records each finished download's path and
 * rebuilds the file list on the UI thread. finish clears current.
 */
package com.ralnozo.zcgbim.work.workmien;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.support.BaseActivity;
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

public class WorkMienDetailActivity extends BaseActivity {
    /**
     * Must be set by the caller before this activity starts; loadDetail finishes at once when it
     * is null, and finish resets it to null.
     */
    public static WorkMienInfo current;

    private TextView outCompanyText;
    private TextView inCompanyText;
    private TextView reportPersonText;
    private LinearLayout selectFileContainer;
    private LinearLayout imageContainer;
    private TextView titleText;
    private TextView timeText;
    private TextView contentText;
    private ImageLoader imageLoader;

    private FileUploadListener workListener = new FileUploadListener() {
        // Matches the finished download to the first file entry with the same URL, stores its
        // local path and rebuilds the file rows. The rebuild goes through runOnUiThread so the
        // view changes happen on the main thread whichever thread calls this. An empty URL or path
        // is ignored, and with duplicate URLs only the first entry is updated.
        @Override
        public void onImageLoaded(String url, String path) {
            if (TextUtils.isEmpty(url) || TextUtils.isEmpty(path)) {
                return;
            }

            for (int i = 0; i < fileWorkLogs.size(); i++) {
                if (TextUtils.equals(fileWorkLogs.get(i).getUrl(), url)) {
                    fileWorkLogs.get(i).setPath(path);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showFileItems();
                        }
                    });
                    break;
                }
            }
        }
    };

    /**
     * Non-image entries of current in their original order; the index of each entry here is passed
     * to its LogFileView.
     */
    private List<LogFile> fileWorkLogs = new ArrayList<LogFile>();
    /**
     * Image entries of current; this same list object becomes the gallery's workItems.
     */
    private List<LogFile> imageWorkLogs = new ArrayList<LogFile>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work_log_detail_activity);
        imageLoader = new ImageLoader(this);

        // bindViews must come before loadDetail, which writes into the views it looks up.
        bindViews();
        loadDetail();
    }

    @Override
    public void finish() {
        super.finish();
        current = null;
    }

    private void loadDetail() {
        if (current == null) {
            this.finish();
        } else {
            titleText.setText(current.getTitle());
            contentText.setText(current.getText());
            List<LogFile> logs = current.getWorkLogs();
            // Each entry goes to exactly one list according to isImage, and order is kept within
            // each list.
            for (int i = 0; i < logs.size(); i++) {
                if (logs.get(i).isImage()) {
                    imageWorkLogs.add(logs.get(i));
                } else {
                    fileWorkLogs.add(logs.get(i));
                }
            }

            // 显示图片
            showImages();
            for (int i = 0; i < fileWorkLogs.size(); i++) {
                LogFile file = fileWorkLogs.get(i);
                // A file needs fetching when it has no path or its path no longer exists on disk.
                // parseFile receives the local path FileUtils derives from the URL before the
                // download starts, and workListener later stores the path the download reports.
                if (TextUtils.isEmpty(file.getPath()) || (!TextUtils.isEmpty(file.getPath()) && !FileUtils.exists(file.getPath()))) {
                    file.parseFile(FileUtils.getLocalPath(file.getUrl()));
                    FileUtils.downloadFile(file.getUrl(), workListener);
                }
            }
            // Draws the file rows now; workListener redraws them as downloads finish.
            showFileItems();
            timeText.setText(WorkUtils.toDateOnly(current.getPublishDate()));
        }
    }

    private void bindViews() {
        ((LinearLayout) findViewById(R.id.work_detail_report_linearLayout)).setVisibility(View.GONE);
        findViewById(R.id.work_detail_report_line).setVisibility(View.GONE);

        ((TextView) findViewById(R.id.tv_title)).setText("干部风采");
        ((ImageView) findViewById(R.id.btn_left)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        outCompanyText = (TextView) findViewById(R.id.work_detail_out_company_text);
        inCompanyText = (TextView) findViewById(R.id.work_detail_in_company_text);
        reportPersonText = (TextView) findViewById(R.id.work_detail_report_person_text);

        selectFileContainer = (LinearLayout) findViewById(R.id.select_file_linearLayout);
        imageContainer = (LinearLayout) findViewById(R.id.work_detail_image_LinearLayout);

        titleText = (TextView) findViewById(R.id.work_detail_title_textView);
        timeText = (TextView) findViewById(R.id.work_detail_time_textView);
        contentText = (TextView) findViewById(R.id.work_detail_content_textView);
    }

    private void showFileItems() {
        try {
            // Clears the old rows first, since this runs again after each finished download.
            selectFileContainer.removeAllViews();
            for (int i = 0; i < fileWorkLogs.size(); i++) {
                if (!fileWorkLogs.get(i).isImage()) {
                    LogFileView logView = new LogFileView(this, fileWorkLogs.get(i), i);
                    selectFileContainer.addView(logView);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showImages() {
        try {
            // Publishes the image list for the gallery before any thumbnail can be tapped; the
            // index i given to each WorkImageView is its page in that gallery.
            WorkImageGalleryActivity.workItems = imageWorkLogs;
            imageContainer.removeAllViews();

            for (int i = 0; i < imageWorkLogs.size(); i++) {
                WorkImageView imageView = new WorkImageView(this, imageWorkLogs.get(i), imageLoader, i);
                imageContainer.addView(imageView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
