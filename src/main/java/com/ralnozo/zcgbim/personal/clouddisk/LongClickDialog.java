/*
 * Shows a long-press menu for one message with delete, forward and copy entries. Each entry hands
 * off to the ActionListener given at construction and then dismisses the dialog. The views are
 * bound in onCreate, so the buttons exist only once the dialog is shown. Forwarding is allowed
 * only when the message's type has its media field filled. The copy entry appears only for a fixed
 * set of type codes.
 */
package com.ralnozo.zcgbim.personal.clouddisk;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.customserver.CustomServiceMessage;

public class LongClickDialog extends Dialog {

	private ActionListener listener;
	private Context context;
	private TextView deleteButton;
	private TextView forwardButton;
	private CustomServiceMessage message;
	private TextView copyButton;

	public LongClickDialog(Context context, ActionListener listener, CustomServiceMessage message) {
		super(context, R.style.GenderDialog);
		this.context = context;
		this.listener = listener;
		this.message = message;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collection_long_click_dialog);
		initViews();
	}

	private void initViews() {
		deleteButton = (TextView) findViewById(R.id.long_click_delete);
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// With a null listener the click does nothing and the dialog stays open.
				if (listener != null) {
					listener.onDelete();
					LongClickDialog.this.dismiss();
				}
			}
		});

		forwardButton = (TextView) findViewById(R.id.long_click_forward);
		forwardButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Stays false only when one of the listed type codes has its matching field empty.
				// Every other type, including codes not listed here, is let through.
				boolean isOk = false;
				try {
					// Media messages can only be forwarded once their local file is present
					if ((message.getType() == 3 || message.getType() == 31)
							&& TextUtils.isEmpty(message.getThumbnail())) {
					} else if (message.getType() == 2
							&& TextUtils.isEmpty(message.getSenderAvatar())) {
					} else if (message.getType() == 5 && TextUtils.isEmpty(message.getQuoteText())) {
					} else if (message.getType() == 4 && TextUtils.isEmpty(message.getSubtitle())) {
					} else if (message.getType() == 7 && TextUtils.isEmpty(message.getVoiceUrl())) {
					} else {
						isOk = true;
					}

					// A blocked forward still closes the dialog, whereas an allowed forward with a
					// null listener leaves it open.
					if (!isOk) {
						Toast.makeText(context, "请将图片/视频/文件下载后，再转发。", Toast.LENGTH_SHORT).show();
						dismiss();
					} else {
						if (listener != null) {
							listener.onForward();
							LongClickDialog.this.dismiss();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		copyButton = (TextView) findViewById(R.id.long_click_copy);
		copyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (listener != null) {
					listener.onCopy();
					LongClickDialog.this.dismiss();
				}
			}
		});
		
		// Visibility is decided once per dialog from the message type. For example, type 1 keeps
		// copy visible and type 2 hides it.
		if(message.getType() == 1 || message.getType() == 103 || message.getType() == 102
				|| message.getType() == 101 || message.getType() == 100){
			copyButton.setVisibility(View.VISIBLE);
		}else{
			copyButton.setVisibility(View.GONE);
		}

	}

	public interface ActionListener {
		public void onDelete();

		public void onCopy();
		
		public void onForward();
	}

}
