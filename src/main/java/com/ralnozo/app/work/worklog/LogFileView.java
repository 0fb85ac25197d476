/*
 * Inflates one attachment row that shows the file's name and extension, and opens the local file
 * through FileOpener when the row is tapped.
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

public class LogFileView extends RelativeLayout {

	private LogFile file;
	private int index;

	public LogFileView(Context context, LogFile file, int index) {
		super(context);
		this.file = file;
		this.index = index;
		initView(context);
	}

	private void initView(final Context context) {
		LayoutInflater.from(context).inflate(R.layout.work_detail_file_view,
				this, true);

		TextView nameText = (TextView) this
				.findViewById(R.id.work_log_file_name_text);

		// Files known only by URL have an empty path, so tapping them does nothing until a path is
		// set.
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					if (!TextUtils.isEmpty(file.getPath())) {
						FileOpener.openFile(new File(file.getPath()),context);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		if (file != null) {
			nameText.setText(file.getName() + "." + file.getExtension());
		}
	}

}
