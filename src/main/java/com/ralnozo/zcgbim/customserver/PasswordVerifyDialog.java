/*
 * Asks the user to re-enter their password and checks it with the server before the caller
 * continues. The confirm button sends the password and the current user id through HttpHelper on a
 * new thread, then reports the server's flag through PasswordVerifyCallback. Every toast, callback
 * and dismiss goes through handler, so it runs on the thread that created the dialog.
 */
package com.ralnozo.zcgbim.customserver;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.support.HttpHelper;

import org.json.JSONObject;


public class PasswordVerifyDialog extends Dialog {
	private Context context;
	private EditText passwordInput;
	private ImageView clearButton;
	private PasswordVerifyCallback callback;
	
	/**
	 * The no-argument Handler binds to the constructing thread's looper, so the dialog must be
	 * built on a looper thread such as the main thread.
	 */
	public Handler handler = new Handler();

	public PasswordVerifyDialog(Context context, PasswordVerifyCallback callback) {
		super(context,R.style.LoginCompanyDialog);
		this.context = context;
		this.callback = callback;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.get_message_confirm_password_dialog);		
		((Button) findViewById(R.id.dialog_left_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String password = passwordInput.getText().toString();
				// An empty password is rejected locally and no request is made.
				if (TextUtils.isEmpty(password)) {
					showToast("密码不能为空");
				} else {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								String result = HttpHelper.postAppApi("Admin/VerificationUserPwd", "pwd", password, "userid", AccountManager.getCurrentAccount().getUserId());
								if (!TextUtils.isEmpty(result)) {
									JSONObject json = new JSONObject(result);
									// When flag is true, onVerified and then the dismiss are
									// posted to the same handler in that order, so the callback
									// runs before the dialog closes. When flag is false,
									// onRejected and an error toast are posted and the dialog
									// stays open. An empty reply or any exception, including a
									// missing flag, shows a network error toast.
									if (json.getBoolean("flag"))	{
										handler.post(new Runnable() {
											@Override
											public void run() {
												if (callback != null) {
													callback.onVerified();
												}
											}
										});
										dismissSafely();
									} else {
										handler.post(new Runnable() {
											@Override
											public void run() {
												if (callback != null) {
													callback.onRejected();
												}
											}
										});
										showToast("密码错误");
									}
								} else {
									showToast("网络错误");
								}
							} catch (Exception e) {
								e.printStackTrace();
								showToast("网络错误");
							}
						}
					}).start();				
				}
			}
		});
		((Button) findViewById(R.id.dialog_right_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		passwordInput = (EditText) findViewById(R.id.dialog_content);
		clearButton = (ImageView) findViewById(R.id.dialog_clear);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					passwordInput.setText("");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});		
	}
	
	/**
	 * Posting lets the worker thread close the dialog on the handler's thread.
	 */
	private void dismissSafely() {
		try {
			handler.post(new Runnable() {
				@Override
				public void run() {
					dismiss();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Toasts are posted for the same reason, so the worker thread may call this.
	 */
	private void showToast(final String message) {
		try {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				}
			});	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public interface PasswordVerifyCallback	{
		void onVerified(); 
		void onRejected();
	}
}
