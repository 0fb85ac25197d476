/*
 * Shows a two-choice gender picker as a dialog. The caller passes the current value and a
 * listener, and onCreate inflates the layout and marks the current choice. A tap on either row
 * stores the new value, reports it through the listener and closes the dialog. The value 1 stands
 * for the male row and 0 for the female row.
 */
package com.ralnozo.zcgbim.personal;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralnozo.zcgbim.R;

public class GenderDialog extends Dialog {
	
	private GenderSelectListener genderListener;
	
	/**
	 * Current selection: 0 highlights the female row and 1 the male row. Any other value leaves
	 * both images with the layout's default background.
	 */
	private int gender;
	private RelativeLayout maleLayout;
	private ImageView maleImage;
	private RelativeLayout femaleLayout;
	private ImageView femaleImage;

	public GenderDialog(Context context, int gender, GenderSelectListener listener) {
		super(context, R.style.GenderDialog);
		this.gender=gender;
		this.genderListener=listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gender_dialog);
		initViews();
	}

	private void initViews() {
		maleLayout = (RelativeLayout) findViewById(R.id.male_relativelayout);
		maleLayout.setOnClickListener(maleClickListener);
		
		maleImage = (ImageView) findViewById(R.id.male_show_image);
		
		femaleLayout = (RelativeLayout) findViewById(R.id.female_relativelayout);
		femaleLayout.setOnClickListener(femaleClickListener);
		
		femaleImage = (ImageView) findViewById(R.id.female_show_image);
		
		// The two images always get opposite drawables, so exactly one row looks selected whenever
		// the value is 0 or 1.
		if(gender==0){
			maleImage.setBackgroundResource(R.drawable.gender_unselect);
			femaleImage.setBackgroundResource(R.drawable.gender_select);
		}else if(gender==1){
			maleImage.setBackgroundResource(R.drawable.gender_select);
			femaleImage.setBackgroundResource(R.drawable.gender_unselect);
		}
	}
	
	
	private View.OnClickListener maleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// If the listener throws, including when it is null, the exception is caught and only
			// printed. The dialog then stays open, because dismiss is skipped.
			try{
				gender = 1;
				
				// 回调选择的性别
				genderListener.onGenderSelected(gender);
				
				GenderDialog.this.dismiss();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	
	private View.OnClickListener femaleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
				gender = 0;
				
				// 回调选择的性别
				genderListener.onGenderSelected(gender);
				
				GenderDialog.this.dismiss();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
}
