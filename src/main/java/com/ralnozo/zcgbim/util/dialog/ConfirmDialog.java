package com.ralnozo.zcgbim.util.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ralnozo.zcgbim.R;

public class ConfirmDialog extends Dialog {

    private String content, leftText, rightText;
    private View.OnClickListener leftClickListener, rightClickListener;

    public ConfirmDialog(Context context, String content, String leftText, String rightText) {
        super(context, R.style.CustomDialog);
        this.content = content;
        this.leftText = leftText;
        this.rightText = rightText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_dialog_layout);
        View dialogBtnLine = findViewById(R.id.dialog_btn_line);
        EditText dialogContent = (EditText) findViewById(R.id.dialog_content);
        dialogContent.setText(content);
        Button leftBtn = (Button) findViewById(R.id.dialog_left_btn);
        leftBtn.setText(leftText);
        if (leftClickListener != null) {
            leftBtn.setOnClickListener(leftClickListener);
        } else {
            leftBtn.setOnClickListener(dismissListener);
        }

        // The right button and its divider are shown only when a listener is set
        Button rightBtn = (Button) findViewById(R.id.dialog_right_btn);
        if (rightClickListener != null) {
            dialogBtnLine.setVisibility(View.VISIBLE);
            rightBtn.setVisibility(View.VISIBLE);
            rightBtn.setOnClickListener(rightClickListener);
            rightBtn.setText(rightText);
        } else {
            dialogBtnLine.setVisibility(View.GONE);
            rightBtn.setVisibility(View.GONE);
        }
    }

    public void setRightClickListener(View.OnClickListener rightClickListener) {
        this.rightClickListener = rightClickListener;
    }

    private View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

}
