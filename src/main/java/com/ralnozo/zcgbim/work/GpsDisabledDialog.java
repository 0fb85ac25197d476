/*
 * Dialog about disabled location. The left button only closes it. The right button opens the
 * system location settings screen and then closes it.
 */
package com.ralnozo.zcgbim.work;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.ralnozo.zcgbim.R;

public class GpsDisabledDialog extends Dialog {
	/**
	 * Kept so that the settings intent is started from the context that created the dialog.
	 */
	private Context context;
	public GpsDisabledDialog(Context context) {
		super(context, R.style.GPSDialog);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gps_dialog_layout);

		Button closeButton =(Button)findViewById(R.id.dialog_left_btn);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		Button settingsButton =(Button)findViewById(R.id.dialog_right_btn);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_LOCATION_SOURCE_SETTINGS opens the device's location settings page.
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				context.startActivity(intent);
				dismiss();
			}
		});
	}
}
