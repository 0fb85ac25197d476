/*
 * A screen for searching for a user by login name. As the user types, the text watcher shows or
 * hides the confirm row and shows a two-colour preview of the query. Tapping the row, or pressing
 * search or enter, sends Admin/SelFrind on a background thread. If the response has an "options"
 * object, a UserInfo is built from it, stored in the static field
 * FriendPersinalInformation.friend, and that screen is opened from the UI thread.
 */
package com.ralnozo.zcgbim.friend;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;

import org.json.JSONObject;

import java.net.URLEncoder;

public class FriendAddSearch extends BaseActivity{
	private ImageView leftButton;
	private EditText searchEdit;
	private LinearLayout confirmLayout;
	private TextView searchText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_add_search);
		initViews();
	}
	
	private void initViews(){
		
		leftButton = (ImageView)findViewById(R.id.left_bnt);
		leftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FriendAddSearch.this.finish();
			}
		});
		searchEdit = (EditText)findViewById(R.id.friend_add_search_edittext);
		searchEdit.addTextChangedListener(textWatcher);
		searchEdit.setOnEditorActionListener(editorActionListener);
		
		confirmLayout = (LinearLayout)findViewById(R.id.friend_add_search_confirm_linearlayout);
		confirmLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The request runs off the UI thread, and all UI work comes back through
				// runOnUiThread or showToastOnActivity.
				Thread t = new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							String loginName = searchEdit.getText().toString().trim();
							String r = HttpHelper.getAppApi("Admin/SelFrind?login="+URLEncoder.encode(loginName, "UTF-8"));
							//查找到用户信息并且弹出好友资料界面
							if(!TextUtils.isEmpty(r)){
								JSONObject json = new JSONObject(r);
								// "options" is treated as a miss when it is absent or JSON null.
								if(json.isNull("options")){
									showToastOnActivity("用户不存在");
								}else{
									final JSONObject options = json.getJSONObject("options");
									final UserInfo userInfo = new UserInfo();
									// getInt and getString throw if a key is missing, which ends
									// in the catch with no screen opened. Display uses optInt, so
									// a missing value becomes 0.
									userInfo.setGender(options.getInt("Gender"));
									userInfo.setHeadImg(options.getString("HeadImg"));
									userInfo.setUserId(options.getString("ID"));
									userInfo.setAccount(options.getString("Account"));
									userInfo.setNickname(options.getString("NickName"));
									userInfo.setRemark(options.getString("Remark"));
									userInfo.setDisplay(options.optInt("Display"));
									userInfo.setSignature(options.getString("Signature"));
									FriendAddSearch.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// The user is handed over through a static field, so
											// it must be set before startActivity.
											FriendPersinalInformation.friend = userInfo;
											Intent i = new Intent(FriendAddSearch.this,FriendPersinalInformation.class);
											startActivity(i);
										}
									});
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							showToastOnActivity("查找失败");
						}
					}
				});
				t.start();
			}
		});
		searchText = (TextView)findViewById(R.id.friend_add_search_text);
	}
	
	private TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			try {
				String text = s.toString().trim();
				if(TextUtils.isEmpty(text)){
					// The confirm row is only visible while the trimmed query is not empty.
					confirmLayout.setVisibility(View.GONE);
				}else{
					confirmLayout.setVisibility(View.VISIBLE);
				}
				String showText = "搜索:"+text;
				SpannableStringBuilder ssb = new SpannableStringBuilder(showText);
				ForegroundColorSpan blueSpan = new ForegroundColorSpan(getResources().getColor(R.color.blue));
				ForegroundColorSpan blackSpan = new ForegroundColorSpan(getResources().getColor(R.color.black));
				// The prefix is three characters long. Black covers the first two (0 to 2), and
				// blue covers the colon and the query, from 2 to text.length()+3, which is the end
				// of showText. For example, "ab" gives a 5-character string with blue from 2 to 5.
				ssb.setSpan(blackSpan, 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.setSpan(blueSpan, 2, text.length()+3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				searchText.setText(ssb);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean ret = false;
			try {
				// The search IME action, or any enter key event, takes the same path as tapping
				// the row, and returning true consumes the event.
				if(actionId==EditorInfo.IME_ACTION_SEARCH 
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)){
					confirmLayout.performClick();
					ret = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;
		}
	};
}
