/*
 * Builds and controls the recording overlay. show inflates a fresh layout into a new dialog each
 * time, the hint methods switch its icon, volume image and label, and dismiss closes it. Every
 * update method does nothing unless the dialog is showing.
 */
package com.ralnozo.zcgbim.voice;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;

public class RecorderDialog
{

	private ImageView iconView;
	private ImageView voiceView;
	private TextView labelView;

	private AlertDialog.Builder builder;
	private AlertDialog dialog;
	private Context context;

	public RecorderDialog(Context context)
	{
		this.context = context;
	}

	public void show()
	{
		builder = new AlertDialog.Builder(context, R.style.AudioDialog);

		View view = LayoutInflater.from(context).inflate(R.layout.dialog_recorder, null);

		iconView = (ImageView) view.findViewById(R.id.id_recorder_dialog_icon);
		voiceView = (ImageView) view.findViewById(R.id.id_recorder_dialog_voice);
		labelView = (TextView) view.findViewById(R.id.id_recorder_dialog_label);

		builder.setView(view);
		builder.create();
		dialog = builder.show();
		// A touch outside the dialog does not close it.
		dialog.setCanceledOnTouchOutside(false);
	}

	public void showSlideUpHint()
	{
		if (dialog != null && dialog.isShowing())
		{
			iconView.setVisibility(View.VISIBLE);
			voiceView.setVisibility(View.VISIBLE);
			labelView.setVisibility(View.VISIBLE);
			iconView.setImageResource(R.drawable.recorder);
			labelView.setText("手指上滑，取消发送");
		}
	}

	public void showCancelHint()
	{
		if (dialog != null && dialog.isShowing())
		{
			iconView.setVisibility(View.VISIBLE);
			// The cancel and too-short hints hide the volume image, so volume updates stay
			// invisible until the slide-up hint shows it again.
			voiceView.setVisibility(View.GONE);
			labelView.setVisibility(View.VISIBLE);
			iconView.setImageResource(R.drawable.cancel);
			labelView.setText("松开手指，取消发送");
		}
	}

	public void showTooShortHint()
	{
		if (dialog != null && dialog.isShowing())
		{
			iconView.setVisibility(View.VISIBLE);
			voiceView.setVisibility(View.GONE);
			labelView.setVisibility(View.VISIBLE);
			iconView.setImageResource(R.drawable.voice_to_short);
			labelView.setText("录音时间过短");
		}
	}

	public void dismiss()
	{
		if (dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
			// Dropping the reference makes later hint and volume calls no-ops until show builds a
			// new dialog.
			dialog = null;
		}
	}

	// Shows the drawable named "v<level>" for the current volume
	public void setVolumeLevel(int level)
	{
		if (dialog != null && dialog.isShowing())
		{
			// getIdentifier returns 0 when no drawable has that name; levels 1 to 7 map to v1
			// through v7.
			int resId = context.getResources().getIdentifier("v" + level, "drawable", context.getPackageName());
			voiceView.setImageResource(resId);
		}
	}
}
