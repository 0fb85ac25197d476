/*
 * Confirms or cancels a pending QR-code sign-in named by a token from the launching intent, and
 * reports the choice to the UpdQRCodeByToken endpoint with the current user's ID. The login button
 * sends status 3 and the cancel link sends status 2, each on a background thread. The outcome goes
 * back to the caller as RESULT_OK with a "way" extra of loginSuccess, loginFail or loginCancel,
 * and the activity then finishes. The return link finishes without setting a result.
 */
package com.ralnozo.zcgbim.accounts;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.support.HttpHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class PCLoginActivity extends Activity implements View.OnClickListener{
    private Button loginButton;
    private TextView returnView ,cancelLoginView;
    /**
     * Holds the token already URL-encoded, so both requests can append it straight into the query
     * string.
     */
    private  String token = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activitty_pc_login);

        loginButton = (Button) findViewById(R.id.activity_pc_login_login);
        returnView = (TextView) findViewById(R.id.activity_pc_login_return);
        cancelLoginView = (TextView) findViewById(R.id.activity_pc_login_cancel_login);
        token  = Uri.encode(getIntent().getStringExtra("token"));

        loginButton.setOnClickListener(this);
        returnView.setOnClickListener(this);
        cancelLoginView.setOnClickListener(this);
     }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_pc_login_return:
                // No setResult here, so the caller receives the default cancelled result with no
                // "way" extra.
                finish();
                break;
            case R.id.activity_pc_login_login:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String jsonString = "";
                        // The user ID is read from AccountManager at click time; status 3 marks
                        // the sign-in as confirmed.
                        jsonString = HttpHelper.getApi("Home/UpdQRCodeByToken?token=" + token + "&userid=" + AccountManager.getCurrentAccount().getUserId() + "&status=3");
                        try {
                            // A reply that is not JSON, or has no flag, is handled in the catch
                            // exactly like a false flag.
                            JSONObject jsObj = new JSONObject(jsonString);
                            boolean flag = jsObj.getBoolean("flag");
                            if (flag) {
                                PCLoginActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(PCLoginActivity.this,"\u767b\u5f55\u6210\u529f",Toast.LENGTH_SHORT).show();
                                        // The launching intent is reused as the result data, so
                                        // the caller gets its own extras back, including the
                                        // token, plus "way".
                                        Intent intent = getIntent();
                                        intent.putExtra("way", "loginSuccess");
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    }
                                });
                            }else {
                                PCLoginActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(PCLoginActivity.this,"\u767b\u5f55\u5931\u8d25",Toast.LENGTH_SHORT).show();
                                        Intent intent = getIntent();
                                        // Failure also returns RESULT_OK, so callers must read
                                        // "way" rather than the result code.
                                        intent.putExtra("way", "loginFail");
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    }
                                });
                            }
                        } catch ( JSONException e) {
                            e.printStackTrace();
                            PCLoginActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(PCLoginActivity.this,"\u767b\u5f55\u5931\u8d25",Toast.LENGTH_SHORT).show();
                                    Intent intent = getIntent();
                                    intent.putExtra("way", "loginFail");
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            });
                        }
                    }
                }).start();
                break;
            case R.id.activity_pc_login_cancel_login:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String jsonString = "";
                        // Same request as the login branch, except that status 2 marks the sign-in
                        // as cancelled.
                        jsonString = HttpHelper.getApi("Home/UpdQRCodeByToken?token=" + token + "&userid=" + AccountManager.getCurrentAccount().getUserId() + "&status=2");
                        try {
                            JSONObject jsObj = new JSONObject(jsonString);
                            boolean flag = jsObj.getBoolean("flag");
                            // Only a true flag produces a result. A false flag or a parse error
                            // leaves the screen open with no toast, so the user can retry or go
                            // back.
                            if (flag) {
                                PCLoginActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(PCLoginActivity.this,"\u53d6\u6d88\u767b\u5f55",Toast.LENGTH_SHORT).show();
                                        Intent intent = getIntent();
                                        intent.putExtra("way", "loginCancel");
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    }
                                });
                            }
                        } catch ( JSONException e) {
                            e.printStackTrace();
                        }
                        }

                }).start();
                break;
            default:
                break;
        }
    }
}
