/*
 * Lets a user whose login name arrives in the launching intent replace a first-login password. It
 * checks the two entered fields, then calls the app API's password-update endpoint on a worker
 * thread with the login name, the fixed old password "123" and the new password. The JSON reply is
 * handled back on the UI thread. A true flag sets RESULT_OK and finishes, so the calling screen
 * can react.
 */
package com.ralnozo.zcgbim.accounts;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 首次登陆改密码
 */


public class ChangeInitPassword extends BaseActivity {
    /**
     * Read once in onCreate and never empty afterwards, because onCreate closes the screen when
     * the extra is missing or empty.
     */
    private String loginName;
    private EditText newPasswordInput = null;
    private EditText confirmPasswordInput = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_init_password_activity);
        loginName = getIntent().getStringExtra("loginName");
        // Without a login name there is no account to update, so the screen closes; the return
        // keeps initViews from running on a finishing activity.
        if (TextUtils.isEmpty(loginName)) {
            finish();
            return;
        }
        initViews();
    }

    private void initViews() {
        ImageView backButton = (ImageView) findViewById(R.id.left_bnt);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        newPasswordInput = (EditText) findViewById(R.id.new_password);
        confirmPasswordInput = (EditText) findViewById(R.id.confirm_password);
    }


    /**
     * Takes a View, the signature Android needs for a layout onClick handler. Checks run in order
     * (empty new password, empty confirmation, mismatch), and the first failure shows a toast and
     * returns. Both fields are trimmed first, so " abc " and "abc" count as equal.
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
        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Both values pass through encodeParam so that characters such as & cannot
                    // split the query; "a&b" becomes "a%26b". The call blocks, which is why it
                    // runs off the UI thread.
                    String response = HttpHelper.getAppApi("home/UpUserInfoPwd?login=" + encodeParam(loginName) + "&oldPwd=123&newPwd=" + encodeParam(newPassword));
                    // Toasts, setResult and finish touch the activity, so the reply is handled on
                    // the main thread.
                    ChangeInitPassword.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!TextUtils.isEmpty(response)) {
                                    JSONObject dataJson = new JSONObject(response);
                                    boolean flag = dataJson.getBoolean("flag");
                                    if (flag) {
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                    // The server's msg is shown on success as well, right after
                                    // finish is requested, and also when the flag is false.
                                    showToastOnActivity(dataJson.getString("msg"));
                                } else {
                                    showToastOnActivity("修改密码失败，请稍后重试");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                showToastOnActivity("修改密码失败，请稍后重试");

                            }
                        }
                    });
                }
            });
            thread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * URL-encodes with UTF-8, which every Java runtime supports, so the checked exception is only
     * rethrown unchecked. For example, "a b" becomes "a+b".
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
