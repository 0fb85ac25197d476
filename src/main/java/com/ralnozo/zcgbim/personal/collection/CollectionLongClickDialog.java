/*
 * Shows a long-press menu for one collected message with delete, forward and copy entries. Each
 * entry calls the supplied CollectionActionListener and then closes the dialog. The layout is
 * inflated in onCreate and the click handlers are wired right after, so the views exist only once
 * the dialog is shown. Forwarding first checks that the item has the field its type relies on. The
 * copy entry is shown only for types 1 and 100 to 103.
 */
package com.ralnozo.zcgbim.personal.collection;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.customserver.CustomServiceMessage;

public class CollectionLongClickDialog extends Dialog {
    private Context context;
    private CollectionActionListener listener;
    private TextView deleteView;
    private TextView forwardView;
    private TextView copyView;
    /**
     * The message the menu acts on; its type decides both the forward check and whether copy is
     * offered.
     */
    private CustomServiceMessage item;

    public CollectionLongClickDialog(Context context, CollectionActionListener listener, CustomServiceMessage item) {
        super(context, R.style.GenderDialog);
        this.context = context;
        this.listener = listener;
        this.item = item;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collection_long_click_dialog);
        initViews();
    }

    private void initViews() {
        deleteView = (TextView) findViewById(R.id.long_click_delete);
        deleteView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                // With no listener the tap does nothing and the dialog stays open.
                if (listener != null) {
                    listener.onDelete();
                    CollectionLongClickDialog.this.dismiss();
                }
            }
        });

        forwardView = (TextView) findViewById(R.id.long_click_forward);
        forwardView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                try {
                    // Media items can only be forwarded once their local file is available
                    boolean voiceMissing = (item.getType() == 3 || item.getType() == 31) && TextUtils.isEmpty(item.getThumbnail());
                    boolean imageMissing = item.getType() == 2 && TextUtils.isEmpty(item.getSenderAvatar());
                    boolean videoMissing = item.getType() == 5 && TextUtils.isEmpty(item.getQuoteText());
                    boolean fileMissing = item.getType() == 4 && TextUtils.isEmpty(item.getSubtitle());
                    boolean locationMissing = item.getType() == 7 && TextUtils.isEmpty(item.getVoiceUrl());
                    // If any check fails, for example type 2 with an empty sender avatar, the user
                    // is told to download the item first. The dialog then closes without calling
                    // onForward, even when a listener is set.
                    if (voiceMissing || imageMissing || videoMissing || fileMissing||locationMissing) {
                        Toast.makeText(context, "请将图片/视频/文件下载后，再转发。", Toast.LENGTH_SHORT).show();
                        CollectionLongClickDialog.this.dismiss();
                        return;
                    }
                    if (listener != null) {
                        listener.onForward();
                        CollectionLongClickDialog.this.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        copyView = (TextView) findViewById(R.id.long_click_copy);
        copyView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                if (listener != null) {
                    listener.onCopy();
                    CollectionLongClickDialog.this.dismiss();
                }
            }
        });

        // For any other type, such as 2, the copy entry is set to GONE, so it takes no space in
        // the layout.
        if (item.getType() == 1 || item.getType() == 103 ||
                item.getType() == 102 || item.getType() == 101 ||
                item.getType() == 100) {
            copyView.setVisibility(View.VISIBLE);
        } else {
            copyView.setVisibility(View.GONE);
        }
    }

    /**
     * Implemented by the caller; each method runs before the dialog dismisses itself.
     */
    public interface CollectionActionListener {
        void onDelete();

        void onForward();

        void onCopy();
    }

}
