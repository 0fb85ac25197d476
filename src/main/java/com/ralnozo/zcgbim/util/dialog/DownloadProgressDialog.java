package com.ralnozo.zcgbim.util.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.support.AppUtils;

public class DownloadProgressDialog extends Dialog {

    private ProgressBar progressBar;
    private TextView sizeText;
    private ImageView imageView;

    private Context context;

    private int dialogWidth, dialogHeight;

    public DownloadProgressDialog(Context context) {
        super(context, R.style.updateDialog);
        this.context = context;
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        manager.getDefaultDisplay().getSize(size);
        dialogWidth = size.x;

        dialogWidth = dialogWidth - AppUtils.dpToPx(context, 20.0f);
        dialogHeight = AppUtils.dpToPx(context, 50.0f);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_progress_dialog);

        progressBar = (ProgressBar) findViewById(R.id.update_progress);
        sizeText = (TextView) findViewById(R.id.update_size);
        imageView = (ImageView) findViewById(R.id.update_image);
    }

    public void updateProgress(int progress, String size) {
        try {
            progressBar.setProgress(progress);
            sizeText.setText(size);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
