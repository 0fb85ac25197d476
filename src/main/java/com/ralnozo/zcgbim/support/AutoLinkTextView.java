package com.ralnozo.zcgbim.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.work.WorkContainerView;
import com.ralnozo.zcgbim.work.WorkMainDetail;

public class AutoLinkTextView extends TextView {

    private boolean longPressed = false;

    public AutoLinkTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AutoLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoLinkTextView(Context context) {
        super(context);
    }

    public void setLinkText(String formatText, final Context context, final String url) {
        try {
            SpannableStringBuilder builder = new SpannableStringBuilder(formatText);
            builder.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint textPaint) {

                    super.updateDrawState(textPaint);
                }

                @Override
                public void onClick(View view) {
                    try {
                        final Context mContext = context;
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String loadUrl = url;
                                    if (loadUrl.contains("?")) {
                                        loadUrl = loadUrl + "&";
                                    } else {
                                        loadUrl = loadUrl + "?";
                                    }
                                    loadUrl = loadUrl + "loginUserID=" + AccountManager.getCurrentAccount().getUserId() + "&loginUserName=" + AccountManager.getCurrentAccount().getAccount();
                                    loadUrl = loadUrl + "&enterprise=" + WorkContainerView.enterprise + "&token=" + AccountManager.getCurrentAccount().getToken();
                                    Intent intent = new Intent(context, WorkMainDetail.class);
                                    intent.putExtra("loadUrl", loadUrl);
                                    intent.putExtra("isUseBrowser", false);
                                    mContext.startActivity(intent);
                                }catch (Exception e4){
                                    e4.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                }
            }, 0, formatText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            setLinksClickable(true);
            setMovementMethod(LinkMovementMethod.getInstance());
            setText(builder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean performLongClick() {
        longPressed = true;
        return super.performLongClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean flag=true;
        if (event.getAction() == MotionEvent.ACTION_UP && longPressed) {
            longPressed = false;
        } else {
            flag = super.onTouchEvent(event);
        }
        return flag;
    }
}
