/*
 * Shows a dialog with the current clock time, a given address and a text box. Confirm hands the
 * trimmed text to a RemarkListener and closes the dialog, while cancel only closes it. The views
 * are filled in onCreate, so the time shown is when the dialog is first shown, not when it was
 * constructed.
 */
package com.ralnozo.zcgbim.work.worksign;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RemarkDialog extends Dialog  {
    private RemarkListener remarkListener;
    private String address;

    // 取消
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override public void onClick(View view) {
            try {
                dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The address is kept until onCreate puts it on screen; if the listener is null, confirming
     * only closes the dialog.
     */
    public RemarkDialog(Context context, String address, RemarkListener listener) {
        super(context, R.style.CustomDialog);
        this.address = address;
        this.remarkListener = listener;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work_sign_out_dialog_layout);
        // 1.  显示当前的签退时间
        TextView time = findViewById(R.id.work_sign_out_time);
        // 2. 显示当前的地址
        TextView address = findViewById(R.id.work_sign_out_address);
        // 4.  编辑内容
        final EditText content = findViewById(R.id.work_sign_out_content);
        // 5. 取消/确定
        TextView cancelButton = findViewById(R.id.dialog_cancel_text);
        cancelButton.setOnClickListener(cancelClickListener);
        TextView confirmButton = findViewById(R.id.dialog_confirm_text);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                try {
                    // Leading and trailing spaces are dropped, so a blank entry arrives as an
                    // empty string.
                    String text = content.getText().toString().trim();
                    if (remarkListener != null) {
                        remarkListener.onRemarkSubmitted(text);
                    }
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        time.setText(currentTime());
        // The local TextView named address hides the field, so this.address is needed to reach the
        // string.
        address.setText(this.address);
    }

    /**
     * Formats now as 24-hour hour:minute:second, e.g. 14:05:09, and returns an empty string if
     * formatting throws.
     */
    private String currentTime() {
        String format = "";
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
            format = simpleDateFormat.format(new Date());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return format;
    }

    interface RemarkListener {
        void onRemarkSubmitted(String content);
    }



}
