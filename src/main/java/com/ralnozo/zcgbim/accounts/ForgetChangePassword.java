/*
 * Last step of password recovery: takes a phone number from the launching intent and checks the
 * two new-password fields. It then shows a loading overlay and calls the password-edit endpoint on
 * a worker thread. The JSON reply is handled on the UI thread: a non-empty msg is toasted, and a
 * true flag sets RESULT_OK and finishes so the calling screen can close as well. The overlay is
 * hidden on every path through the reply handler.
 */
package com.ralnozo.zcgbim.accounts;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;

import org.json.JSONObject;

/**
 * 忘记密码--创建密码
 */
public class ForgetChangePassword extends BaseActivity {
    private String phone;
    private RelativeLayout loadingLayout;
    private EditText newPasswordInput = null;
    private EditText confirmPasswordInput = null;

    /**
     * Shows the overlay for message code 0 and hides it for code 1; other codes change nothing.
     * Nothing happens when the handling thread is flagged as interrupted.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Thread currentThread = Thread.currentThread();
            if (!currentThread.isInterrupted()) {
                switch (msg.what) {
                    case 0:
                        loadingLayout.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        loadingLayout.setVisibility(View.INVISIBLE);
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forget_change_password_layout);
        findViews();

    }

    ImageView leftButton;
    View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private void findViews() {
        leftButton = (ImageView) findViewById(R.id.btn_left);
        leftButton.setOnClickListener(backListener);
        loadingLayout = (RelativeLayout) findViewById(R.id.RelativeLayoutJiazai);
        loadingLayout.setVisibility(View.INVISIBLE);
        // Tapping the overlay hides it even while a request is pending; the request still
        // completes and its reply is still handled.
        loadingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingLayout.setVisibility(View.INVISIBLE);
            }
        });
        newPasswordInput = (EditText) findViewById(R.id.new_password);
        confirmPasswordInput = (EditText) findViewById(R.id.confirm_password);
        // Null if the extra is absent; it is placed into the request URL as it stands.
        phone=getIntent().getStringExtra("phone");
    }


    /**
     * Layout-style click handler. Trimmed fields are checked for empty new password, empty
     * confirmation and mismatch, in that order, and the first failure toasts and returns before
     * the overlay appears.
     */
    public void onbntZCxx(View view) {
        final String newPassword = newPasswordInput.getText().toString().trim();
        String confirmPassword = confirmPasswordInput.getText().toString().trim();
        if (TextUtils.isEmpty(newPassword)) {
            super.showToastOnActivity("新密码不能为空");
            return;
        }
        if (TextUtils.isEmpty(confirmPassword)) {
            super.showToastOnActivity("确认密码不能为空");
            return;
        }
        if (!newPassword.equals(confirmPassword)) {
            super.showToastOnActivity("新密码和确认密码不一致");
            return;
        }
        loadingLayout.setVisibility(View.VISIBLE);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Only the password is escaped, with Uri.encode ("a b" becomes "a%20b"); the phone
                // is concatenated unchanged.
                String response = HttpHelper.getApi("Admin/EditPwd?phone="+phone+"&pwd="+Uri.encode(newPassword));
                ForgetChangePassword.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!TextUtils.isEmpty(response)) {
                                JSONObject dataJson = new JSONObject(response);
                                boolean flag = dataJson.getBoolean("flag");
                                String resultMsg = dataJson.getString("msg");
                                // The message is shown before finish, so the user still sees it as
                                // the screen closes.
                                if (!TextUtils.isEmpty(resultMsg)) {
                                    showToastOnActivity(resultMsg);
                                }
                                if (flag) {
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            }
                            // Also reached for an empty reply, which hides the overlay without any
                            // toast.
                            loadingLayout.setVisibility(View.INVISIBLE);

                        } catch (Exception e) {
                            e.printStackTrace();
                            loadingLayout.setVisibility(View.INVISIBLE);
                            showToastOnActivity("修改密码失败");

                        }
                    }
                });
            }
        });
        thread.start();
    }


}
