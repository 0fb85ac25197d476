package com.ralnozo.zcgbim.util.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ResultDialog extends Dialog {
    private TextView titleView, addressView, timeView;
    private LinearLayout rootLayout;
    private String address;
    private boolean success;

    public ResultDialog(Context context, String address, boolean success) {
        super(context, R.style.SignDialog);
        this.address = address;
        this.success = success;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diag_sign);
        bindViews();
        fillData();
    }

    /**
     * 绑定控件
     */
    private void bindViews() {
        rootLayout = (LinearLayout) findViewById(R.id.tv_diag_sign_LinearLayout);
        titleView = (TextView) findViewById(R.id.tv_diag_sign_title);
        addressView = (TextView) findViewById(R.id.tv_diag_sign_addr);
        timeView = (TextView) findViewById(R.id.tv_diag_sign_time);
        findViewById(R.id.tv_diag_sign_know).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ResultDialog.this.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 填充数据
     */
    private void fillData() {
        timeView.setText(formatCurrentTime());
        addressView.setText(address);
        if (success) {
            rootLayout.setBackgroundResource(R.drawable.shape_blue2);
            titleView.setText("外勤打卡成功");
        }
    }

    /**
     * 格式化时间
     */
    private String formatCurrentTime() {
        String time = "";
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
            time = simpleDateFormat.format(new Date());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }


}
