/*
 * Shows a one-item dialog whose save entry runs the caller's SaveCallback and then dismisses. The
 * layout and listener are set up in onCreate, so the entry exists only after show() creates the
 * dialog.
 */
package com.ralnozo.zcgbim.customserver.photo;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;

public class LongClickDialog extends Dialog {

	private TextView saveText;
	private SaveCallback callback;

	public LongClickDialog(Context context, SaveCallback callback) {
		super(context, R.style.GenderDialog);
		this.callback = callback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.photo_long_click_dialog);
		bindViews();
	}

	private void bindViews() {
		saveText = (TextView) findViewById(R.id.long_click_save);

		saveText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With a null callback the tap does nothing and the dialog stays open.
				if (callback != null) {
					callback.onSave();
					LongClickDialog.this.dismiss();
				}
			}
		});
	}

	public interface SaveCallback {
		public void onSave();
	}
}
