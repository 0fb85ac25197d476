/*
 * Dialog with a single delete entry that calls a DeleteListener and then closes.
 */
package com.ralnozo.zcgbim.group.assistant;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;

public class LongClickDeleteDialog extends Dialog
{
	private TextView deleteView;
	private DeleteListener listener;

	public LongClickDeleteDialog(Context context, DeleteListener listener)
	{
		super(context, R.style.GenderDialog);
		this.listener = listener;
	}
	
	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		
		setContentView(R.layout.group_assistant_long_click_dialog);
		
		// The delete view exists only after setContentView, so binding must come after it.
		bindDeleteButton();
	}
	
	private void bindDeleteButton()
	{
		this.deleteView = (TextView) findViewById(R.id.long_click_delete);
		this.deleteView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With no listener the tap does nothing and the dialog stays open.
				if (listener != null)
				{
					listener.onDelete();
					dismiss();
				}
			}
		});
	}
}
