/*
 * Verifies a phone number by SMS before a password reset. The phone field is prefilled from the
 * device's line number. The send-code button requests a code on a worker thread, disables itself
 * for a 60-second countdown, and keeps the server's SendID in sendId. Submitting sends SendID,
 * phone and code for checking. An empty options field in the reply opens ForgetChangePassword with
 * the phone, and when that screen returns RESULT_OK this one finishes too. The sending and
 * verifying flags stop a second request from starting while one is in flight.
 */
package com.ralnozo.zcgbim.accounts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记密码
 * 单独的页面
 */
public class ForgetPassword extends BaseActivity {
    ImageView leftButton;
    private EditText phoneInput;
    private EditText codeInput;
    private TextView sendCodeButton;

    private RelativeLayout loadingLayout;
    /**
     * Created in setupViews; startCountdown, resetSendButton and the timer callbacks all depend on
     * it existing.
     */
    private CodeCountDownTimer countDownTimer;

    /**
     * Shows the loading overlay for code 0 and hides it for code 1, unless the handling thread is
     * flagged as interrupted.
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
        setContentView(R.layout.forget_password_layout);
        findViews();

    }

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
        // Lets the user dismiss the overlay by tapping it; pending requests continue.
        loadingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingLayout.setVisibility(View.INVISIBLE);
            }
        });
        // Runs before phoneInput is assigned below; its click listener reads phoneInput only when
        // tapped, by which time the field is set.
        setupViews();

        String phone="";
        try {
            // getLine1Number may return null or throw. A null makes startsWith throw, the catch
            // leaves phone null, and the empty check below turns it into "". A leading "+" drops
            // three characters, so "+861234567890" becomes "1234567890".
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            phone = telephonyManager.getLine1Number();
            if (phone.startsWith("+")) phone=phone.substring(3);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (TextUtils.isEmpty(phone)) {
            phone = "";
        }
         phoneInput = (EditText) findViewById(R.id.phone);
        phoneInput.setText(phone);
        // Puts the cursor after the prefilled number.
        phoneInput.setSelection(phone.length());


    }

    /**
     * Set on the UI thread before the send worker starts, and cleared by that worker after its
     * request, so taps during the request are ignored.
     */
    private boolean sending = false;

    /**
     * Disables the button before starting the timer so that repeated taps cannot restart it; any
     * exception is only printed.
     */
    private void startCountdown() {
        try {
            sendCodeButton.setEnabled(false);
            countDownTimer.start();
            sendCodeButton.setBackgroundResource(R.drawable.register_identifying_code_gray_bg);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Posts to the UI thread so it can be called from the send worker as well as from the timer.
     * It cancels the countdown, re-enables the button, and restores its background and its "获取验证码"
     * label.
     */
    private void resetSendButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    countDownTimer.cancel();
                    sendCodeButton.setEnabled(true);
                    sendCodeButton.setBackgroundResource(R.drawable.register_identifying_code_bg);
                    sendCodeButton.setText("获取验证码");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    private void setupViews() {
        // 60000 ms in total with a 1000 ms tick. onTick shows whole seconds by integer division,
        // so 59999 ms displays as "59秒".
        countDownTimer = new CodeCountDownTimer(60000, 1000);
        codeInput = (EditText) findViewById(R.id.identifying_code_edittext);
        //只允许数字
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        sendCodeButton = (TextView) findViewById(R.id.identifying_code_text);
        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String phone = phoneInput.getText().toString();
                // An empty number, or one that isGlobalPhoneNumber rejects, stops the request
                // before any countdown starts.
                if (TextUtils.isEmpty(phone) || !PhoneNumberUtils.isGlobalPhoneNumber(phone)) {
                    showToastOnActivity("号码不正确");
                    return;
                }

                if (!sending) {
                    sending = true;
                    startCountdown();
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            // The phone goes into the query unescaped. The reply is parsed on the
                            // UI thread; an empty reply only resets the button.
                            String url = HttpHelper.getApi("IMpro/NewSendMemberPwdCodeForSMS?Phone=" + phone);
                            if (!TextUtils.isEmpty(url)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            JSONObject dataJson = new JSONObject(url);
                                            String options = dataJson.getString("options");
                                            // A non-empty options value is treated as an error
                                            // text: it is shown and the button is reset for an
                                            // immediate retry. An empty value means success, and
                                            // SendID is stored for verification.
                                            if (!options.equals("")) {
                                                showToastOnActivity(dataJson.getString("options"));
                                                resetSendButton();
                                            } else {
                                                sendId = dataJson.getString("SendID");
                                            }


                                        } catch (JSONException e1) {
                                            e1.printStackTrace();
                                            resetSendButton();
                                        }
                                    }
                                });

                            } else {
                                resetSendButton();
                            }
                            // Cleared on the worker thread, possibly before the posted reply
                            // handler has run.
                            sending = false;
                        }
                    });
                    thread.start();
                }
            }
        });
    }

    //重新发送的ID
    private String sendId = "1";

    /**
     * Layout-style click handler. An empty phone stops it first. An empty code clears verifying
     * again before returning, so the next tap is not blocked.
     */
    public void onbntZCxx(View view) {
        if (phoneInput.getText().toString().equals("")) {
            super.showToastOnActivity("手机号不能为空");
            return;
        }

        if (!verifying) {
            verifying = true;
            if (codeInput.getText().toString().equals("")) {
                super.showToastOnActivity("验证码为空");
                verifying = false;
                return;
            }
            //校验验证码
            loadingLayout.setVisibility(View.VISIBLE);
            try {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Reads both EditTexts from the worker thread, taking their text as it
                        // stands when the thread runs.
                        String url = HttpHelper.getApi("IMpro/SubCheckMemberSMSCode?SendID=" + sendId + "&Phone=" + phoneInput.getText().toString() +
                                "&Code=" + codeInput.getText().toString());
                        ForgetPassword.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (!TextUtils.isEmpty(url)) {
                                        JSONObject dataJson = new JSONObject(url);
                                        String options = dataJson.getString("options");
                                        // Same convention as sending: an empty options value means
                                        // the code was accepted, which opens the reset page.
                                        if (!options.equals("")) {
                                            showToastOnActivity(dataJson.getString("options"));
                                        } else {
                                            openResetPage(phoneInput.getText().toString());
                                        }

                                    }
                                    loadingLayout.setVisibility(View.INVISIBLE);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    loadingLayout.setVisibility(View.INVISIBLE);
                                }
                                // Cleared only after the reply is handled on the UI thread,
                                // including after parse errors. An empty reply just hides the
                                // overlay.
                                verifying = false;
                            }
                        });
                    }
                });
                thread.start();
            } catch (Exception ex) {
                verifying = false;
                ex.printStackTrace();
                loadingLayout.setVisibility(View.INVISIBLE);
            }

        }
    }

    /**
     * Starts the reset screen with request code 1; any exception's message is read and discarded.
     */
    public void openResetPage(String phone) {
        try {
            Intent intent = new Intent();
            intent.setClass(this, ForgetChangePassword.class);
            intent.putExtra("phone", phone);
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            String exm = e.getMessage();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    private boolean verifying = false;

    /**
     * Updates the button label each tick, and on finish restores the button through
     * resetSendButton.
     */
    class CodeCountDownTimer extends CountDownTimer {

        public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            resetSendButton();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            sendCodeButton.setText(millisUntilFinished / 1000 + "秒");
        }
    }
}
