/*
 * A one-field edit screen that gets its starting text and its title from the "content" and "title"
 * intent extras, using an empty string when either is missing. It puts the text into the edit
 * field with the cursor at the end. The confirm button is enabled only while the trimmed input
 * differs from the starting text. Confirm hides the keyboard and returns the trimmed text under
 * "result" with RESULT_OK. The back button finishes without setting a result, so the caller
 * receives Android's default RESULT_CANCELED.
 */
package com.ralnozo.zcgbim.personal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.support.BaseActivity;

public class PersonalInformationChange extends BaseActivity {

	private ImageView backButton;
	private TextView titleView;
	private EditText contentEdit;
	/**
	 * The text passed in, used as the baseline that the watcher compares edits against.
	 */
	private String initialContent;
	private String titleText;
	
	private TextView confirmView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_information_change);
		this.initialContent = getIntent().getStringExtra("content");
		// The empty-string defaults are needed because initViews calls initialContent.length() and
		// the watcher calls equals on it.
		if (this.initialContent == null) this.initialContent = "";
		this.titleText = getIntent().getStringExtra("title");
		if (this.titleText == null) this.titleText = "";
		this.initViews();
	}
	
 	@Override
	protected void onDestroy() {
		// Any exception here is printed and swallowed, so super.onDestroy always runs.
		try {
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.contentEdit.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	private void initViews() {
		this.backButton = (ImageView) this.findViewById(R.id.left_bnt);
		this.backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				PersonalInformationChange.this.finish();
			}
		});
		this.titleView = (TextView) this.findViewById(R.id.title_textview);
		this.titleView.setText(this.titleText);
		this.confirmView = (TextView) this.findViewById(R.id.personal_info_change_confirm_textview);
		this.confirmView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// 关闭输入法;
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
					Intent intent = new Intent();
					// The returned text is trimmed, so surrounding spaces typed by the user never
					// reach the caller.
					intent.putExtra("result", contentEdit.getText().toString().trim());
					setResult(RESULT_OK, intent);
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		this.contentEdit = (EditText) this.findViewById(R.id.personal_info_change_edittext);
		// The watcher is added before setText, so setting the starting text fires afterTextChanged
		// once and sets the confirm button's starting state.
		this.contentEdit.addTextChangedListener(this.changeWatcher);
		this.contentEdit.setText(this.initialContent);
		// The selection index equals the length of the text just set, which puts the cursor after
		// the last character.
		this.contentEdit.setSelection(this.initialContent.length());
	}
	
	private TextWatcher changeWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			try {
				// Only the typed text is trimmed, not initialContent. For example, starting text
				// "Tom" with input "Tom " trims to "Tom", so confirm stays disabled. Starting text
				// " Tom" trims to "Tom", which differs, so confirm starts enabled.
				if (s.toString().trim().equals(initialContent)) {
					confirmView.setEnabled(false);
					confirmView.setTextColor(getResources().getColor(R.color.detail_gray));
				} else {
					confirmView.setEnabled(true);
					confirmView.setTextColor(getResources().getColor(R.color.white));;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	};
}
