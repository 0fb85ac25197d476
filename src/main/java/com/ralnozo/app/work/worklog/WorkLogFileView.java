/*
 * Shows one attached LogFile as its name and extension, next to a delete control. Tapping the name
 * opens the file at the LogFile's path through FileOpener. Tapping delete passes the position
 * given at construction to the listener set through setWorkLogFileInterFace, so the owner can
 * remove that entry. The position is fixed when the view is built.
 */
package com.ralnozo.app.work.worklog;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.utils.FileOpener;

import java.io.File;

public class WorkLogFileView extends RelativeLayout {

    private LogFile logFile;
    private int position;

    private TextView deleteText;

    private OnDeleteListener deleteListener;

    public WorkLogFileView(Context context, LogFile logFile, int position) {
        super(context);
        this.logFile = logFile;
        this.position = position;
        initViews(context);
    }

    private void initViews(final Context context) {
        // Attaching to this layout puts the file row's children inside it, so the findViewById
        // calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.work_log_file_view, this, true);

        deleteText = (TextView) findViewById(R.id.work_log_file_delete_text);
        deleteText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // With no listener set, a tap on delete does nothing.
                    if (deleteListener != null) {
                        deleteListener.onDelete(position);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        TextView nameText = (TextView) findViewById(R.id.work_log_file_name_text);
        nameText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // An empty path skips opening; errors from opening are printed and the tap is
                    // ignored.
                    if (!TextUtils.isEmpty(logFile.getPath())) {
                        FileOpener.openFile(new File(logFile.getPath()), context);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        if (logFile != null) {
            // For example, name report with extension pdf shows as report.pdf.
            nameText.setText(logFile.getName() + "." + logFile.getExtension());
        }
    }

    public void setWorkLogFileInterFace(OnDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public interface OnDeleteListener {
        public void onDelete(int position);
    }
}
