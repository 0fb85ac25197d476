package com.ralnozo.zcgbim.support;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;

import java.util.HashMap;

public class CircleProgressDialog extends RelativeLayout {

    private CircleProgressView progressView;
    private TextView nameView;

    private HashMap<String,String> values=new HashMap<>();

    private ProgressMultipartEntity.ProgressListener progressListener=new ProgressMultipartEntity.ProgressListener() {
        @Override
        public void onProgress(final long progress, String fileName) {
            Handler handler = getHandler();
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            progressView.setProgress((int) progress);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    };

    public CircleProgressDialog(Context context) {
        super(context);
        initView(context);
    }

    public CircleProgressDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CircleProgressDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }



    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.progress_file_layout, this);
        progressView = (CircleProgressView) findViewById(R.id.circleProgressView);
        nameView = (TextView) findViewById(R.id.circleProgressname);
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });
    }


    public void setFileName(final String fileName) {
        final Handler handler = getHandler();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        nameView.setText("文件名:" + fileName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public ProgressMultipartEntity.ProgressListener getProgressListener() {
        return this.progressListener;
    }


    public void show(){
        this.setVisibility(VISIBLE);
    }

    public void hide(){
        this.setVisibility(GONE);
    }

    public void putValue(String key,String value){
        try {
            values.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getValue(String key){
        String value="";
        try {
            value=values.get(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }
}
