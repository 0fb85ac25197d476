/*
 * Shows a one-button delete dialog in the GenderDialog style and reports a tap to the
 * OnDeleteListener given at construction. The layout is inflated in onCreate, so the button exists
 * only after the dialog is first shown.
 */
package com.ralnozo.zcgbim.schedule.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;

public class DeleteDialog extends Dialog {
    private Context context;
    private TextView deleteButton;
    private OnDeleteListener listener;


    public DeleteDialog(Context context, OnDeleteListener listener) {
        super(context, R.style.GenderDialog);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ding_long_click_dialog);
        initViews();
    }

    private void initViews() {
        deleteButton = (TextView) findViewById(R.id.long_click_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener a tap does nothing and the dialog stays open; otherwise
                // dismiss runs only after onDelete returns.
                if (listener != null) {
                    listener.onDelete();
                    DeleteDialog.this.dismiss();
                }
            }
        });
    }
}
