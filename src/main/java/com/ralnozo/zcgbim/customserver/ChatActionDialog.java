/*
 * Shows a two-action dialog for one chat session: a delete entry and a pin toggle whose label
 * follows the session's current pin state. Each tap goes to the ChatActionListener given to the
 * constructor, and then the dialog closes.
 */
package com.ralnozo.zcgbim.customserver;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;

public class ChatActionDialog extends Dialog {
	private ChatActionListener listener;
	private TextView deleteButton;
	private TextView topButton;
	private ChatSession conversation;

	public ChatActionDialog(Context context, ChatActionListener listener,
			ChatSession conversation) {
		super(context, R.style.GenderDialog);
		this.listener = listener;
		this.conversation = conversation;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.long_click_dialog);
		setupViews();
	}

	/**
	 * Runs from onCreate after setContentView, because findViewById needs the layout to be
	 * inflated first.
	 */
	private void setupViews() {
		deleteButton = (TextView) this.findViewById(R.id.long_click_delete);

		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onDelete();
					ChatActionDialog.this.dismiss();
				}
			}
		});

		topButton = (TextView) this.findViewById(R.id.long_click_top);

		if (conversation.isTop()) {
			topButton.setText("取消置顶交流信息");
		} else {
			topButton.setText("置顶交流信息");
		}

		topButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {

					// Passes the opposite of the current state: a pinned session (isTop true) is
					// labelled "取消置顶交流信息" and calls onTopChanged(false). With a null listener, a
					// tap neither calls back nor dismisses.
					listener.onTopChanged(!conversation.isTop());
					ChatActionDialog.this.dismiss();
				}
			}
		});
	}
}
