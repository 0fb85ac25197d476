/*
 * Launch screen that either forwards an account restored from disk straight to MainActivity or
 * collects a login name and password. A login runs on a background thread and makes two requests.
 * The first fetches base settings into process-wide static fields: socket address, API base URL,
 * enterprise id and retry count. The second is the login call itself, and a UserInfo is built from
 * its "options" object. The name and company are saved to the "LoginName" preferences, and a
 * UI-thread step then stores the account through AccountManager and opens MainActivity.
 */
package com.ralnozo.zcgbim.accounts;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnozo.zcgbim.MainActivity;
import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.support.AppUpdater;
import com.ralnozo.zcgbim.support.AppUtils;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.CrashHandler;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.push.PushPacketBuilder;
import com.ralnozo.zcgbim.selectphoto.util.PhotoSelector;
import com.ralnozo.zcgbim.utils.KeyboardUtil;
import com.ralnozo.zcgbim.work.WorkContainerView;

import org.json.JSONObject;

import java.net.URLEncoder;

public class Login extends BaseActivity {

    private EditText loginNameEdit;
    private EditText passwordEdit;
    private Button loginButton;
    private TextView forgetPasswordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        try {
            // The crash handler and photo selector get the application context rather than this
            // activity.
            CrashHandler crashHandler = CrashHandler.getInstance();
            crashHandler.init(getApplicationContext());
            PhotoSelector.init(getApplicationContext());
            initViews();

            // The load must come before isLoggedIn, otherwise the static account is still the
            // empty default and the form would always be shown.
            AccountManager.loadAccount(this);
            if (AccountManager.isLoggedIn()) {
                getLoginCompanyData(this);
                // 进入界面
                Intent intent = new Intent(Login.this, MainActivity.class);
                // finish removes Login from the back stack, so Back from MainActivity does not
                // return to the form.
                startActivity(intent);
                finish();
            } else {
                // The update check runs only on the path that shows the login form.
                AppUpdater appUpdater = new AppUpdater(this);
                appUpdater.checkUpdate();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initViews() {

        loginNameEdit = (EditText)findViewById(R.id.login_name_edittext);
        passwordEdit = (EditText)findViewById(R.id.login_password_edittext);

        // Prefills the last login name that doLogin saved under "name" in the same preferences
        // file.
        SharedPreferences pr = getSharedPreferences("LoginName", MODE_PRIVATE);
        loginNameEdit.setText(pr.getString("name", ""));

        forgetPasswordView = (TextView)findViewById(R.id.forget_password_textview);
        forgetPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent forgetPasswordIntent = new Intent(Login.this, ForgetPassword.class);
                startActivity(forgetPasswordIntent);
            }
        });

        loginButton = (Button)findViewById(R.id.login_btn);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });

        bindEditorActions();
    }

    private void doLogin() {
        // Both inputs are trimmed, so whitespace-only input counts as empty and surrounding spaces
        // are never sent.
        final String loginName = loginNameEdit.getText().toString().trim();
        final String password = passwordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(loginName)) {
            showToastOnActivity("\u624b\u673a\u53f7\u4e0d\u6b63\u786e");
        } else if (TextUtils.isEmpty(password)) {
            showToastOnActivity("\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a");
        } else {

            // Network calls run off the UI thread; every early return after a toast leaves the
            // form in place for another attempt.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String jsonString = "";
                    try {
                        // This fixed value is sent as the com parameter and later saved as
                        // companyname.
                        String server = "zxcgb";


                        jsonString = HttpHelper.getApi("Home/GetNewBaseSetting?com=" + server);
                        if (TextUtils.isEmpty(jsonString)) {
                            showToastOnActivity("\u7f51\u7edc\u9519\u8bef");
                            return;
                        }


                        // 获取成功，读取结果
                        JSONObject jsObj = new JSONObject(jsonString);
                        // getString and getBoolean throw when the key is missing, so a reply
                        // without msg or IsOver ends in the catch below.
                        final String msg = jsObj.getString("msg");
                        boolean IsOver = jsObj.getBoolean("IsOver");
                        // Success needs IsOver true and a non-null BaseSet object; anything else
                        // shows the server's msg.
                        if (IsOver && jsObj.has("BaseSet") && !jsObj.isNull("BaseSet")) {
                            // 成功
                            JSONObject obj = jsObj.getJSONObject("BaseSet");
                            // These statics are set before the login request, so they keep the
                            // server's values even if the login itself then fails.
                            PushPacketBuilder.serverIp = obj.getString("socketIP");
                            PushPacketBuilder.serverPort = obj.getInt("socketPoint");
                            AppUtils.BASE_URL = obj.getString("interFaceAddress");
                            WorkContainerView.URL = obj.optString("param");
                            // The chained assignment stores the id in AppUtils.enterpriseId and
                            // also keeps it locally for the preferences write below.
                            final String companyId = AppUtils.enterpriseId = obj.getString("id");
                            AppUtils.maxRetryCount = obj.getInt("vCount");

                            // Both values are URL-encoded as UTF-8, so characters such as & or
                            // spaces cannot break the query string.
                            jsonString = HttpHelper.getAppApi("Home/DoLogin?login=" + URLEncoder.encode(loginName, "UTF-8") +"&password=" + URLEncoder.encode(password, "UTF-8"));
                            if (TextUtils.isEmpty(jsonString)) {
                                showToastOnActivity("\u7f51\u7edc\u9519\u8bef");
                                return;
                            }

                            jsObj = new JSONObject(jsonString);
                            // isNull is true for a missing key and for an explicit JSON null, and
                            // either one means the login was refused; the reply's msg is shown.
                            if (jsObj.isNull("options")) {
                                showToastOnActivity(jsObj.getString("msg"));
                                return;
                            }

                            // This check runs only after the server has accepted the credentials.
                            // A password of exactly "123" opens ChangeInitPassword with request
                            // code 1 instead of signing in, and no account data is saved.
                            if ("123".equals(password)) {
                                Intent intent = new Intent(Login.this, ChangeInitPassword.class);
                                intent.putExtra("loginName", loginName);
                                startActivityForResult(intent, 1);
                                return;
                            }

                            JSONObject joOptions = jsObj.getJSONObject("options");
                            final UserInfo userInfo = new UserInfo();
                            userInfo.setGender(joOptions.getInt("Gender"));
                            userInfo.setHeadImg(joOptions.getString("HeadImg"));
                            userInfo.setUserId(joOptions.getString("ID"));
                            userInfo.setNickname(joOptions.getString("NickName"));
                            userInfo.setRemark(joOptions.getString("Remark"));
                            userInfo.setSignature(joOptions.getString("Signature"));
                            userInfo.setAccount(loginName);
                            // 同一个token同时用作登录token和socket token
                            userInfo.setToken(joOptions.getString("Token"));
                            userInfo.setSocketToken(joOptions.getString("Token"));
                            // optString returns "" for an absent key, so these four fields are
                            // optional, while the getInt and getString fields above throw and end
                            // in the catch.
                            userInfo.setPcid(joOptions.optString("pcid"));
                            userInfo.setPcUnitName(joOptions.optString("pcUnitName"));
                            userInfo.setPzid(joOptions.optString("pzid"));
                            userInfo.setPzUnitName(joOptions.optString("pzUnitName"));


                            // These keys feed the prefill in initViews; commit finishes before the
                            // UI step below runs.
                            SharedPreferences usernamesp = getSharedPreferences("LoginName", MODE_PRIVATE);
                            SharedPreferences.Editor editor = usernamesp.edit();
                            editor.putString("companyname", server);
                            editor.putString("name", loginName);
                            editor.putString("companyid", companyId);
                            editor.commit();


                            // setCurrentAccount must run before saveAccount, because saveAccount
                            // writes only when the current account has a user ID.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setLoginCompanyData(Login.this);

                                    AccountManager.setCurrentAccount(userInfo);
                                    AccountManager.saveAccount(Login.this);

                                    Intent intent = new Intent(Login.this, MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });

                        } else {
                            showToastOnActivity(msg);
                        }


                    } catch (Exception ex) {
                        // A parse error or a missing required key lands here and shows the same
                        // toast as an empty response.
                        ex.printStackTrace();
                        showToastOnActivity("\u7f51\u7edc\u9519\u8bef");
                    }
                }
            }).start();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so any child activity that returns RESULT_OK clears the
        // password field.
        if (resultCode == RESULT_OK) {
            try {
                passwordEdit.setText("");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void bindEditorActions() {
        loginNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Consumes the Enter key on the login-name field, so it neither submits nor
                // inserts anything; other actions return false and keep their default handling.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the password field submits directly. doLogin only validates and starts a
                // thread, so the keyboard is hidden at once.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    doLogin();
                    KeyboardUtil.hideKeyboard(Login.this, passwordEdit);
                    return true;
                } else {
                    return false;
                }
            }
        });
    }
}
