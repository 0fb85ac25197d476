/*
 * A two-choice dialog in the GenderDialog style, inflated from forward_back_dialog when it is
 * first shown. Each option closes the dialog first and then calls onBack or onLeave on the
 * listener, if one was given. With a null listener, either option simply closes the dialog. The
 * views are looked up in onCreate, so they exist only after show.
 */
package com.ralnozo.zcgbim.customserver.forward;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;

public class ForwardBackDialog extends Dialog
{
    private Context context;
    private TextView backText;
    private TextView leaveText;
    private ForwardBackListener listener;

    public ForwardBackDialog(Context context, ForwardBackListener listener)
    {
        super(context,R.style.GenderDialog);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forward_back_dialog);
        bindViews();
    }

    private void bindViews()
    {
        backText = (TextView)findViewById(R.id.forwward_back_text);
        backText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
                if (listener != null)
                {
                    listener.onBack();
                }
            }
        });

        leaveText = (TextView)findViewById(R.id.forwward_leave_text);
        leaveText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
                if (listener != null)
                {
                    listener.onLeave();
                }
            }
        });
    }

    /**
     * Callers decide what the two choices do. Each method runs after dismiss, so the dialog is
     * already closing when it is called.
     */
    public interface ForwardBackListener
    {
        void onBack();
        void onLeave();
    }
}
