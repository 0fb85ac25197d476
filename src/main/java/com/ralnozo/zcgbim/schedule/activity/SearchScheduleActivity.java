/*
 * Searches the current user's schedules and ding items by keyword as the user types, and lists the
 * results. Each keystroke starts a background HTTP request tagged with a fresh token. The response
 * is parsed on the UI thread and applied only if its echoed token matches the latest one, so
 * earlier queries cannot overwrite newer results. Tapping a result opens the schedule or ding
 * detail screen. When that screen returns RESULT_OK, the search is rerun and the result is passed
 * back to this screen's caller.
 */
package com.ralnozo.zcgbim.schedule.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.schedule.adapter.ScheduleChoiceAdapter;
import com.ralnozo.zcgbim.schedule.model.ScheduleBaseInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchScheduleActivity extends BaseActivity
{
	private ListView resultListView;
	/**
	 * This is the single list the adapter is built over; it is cleared and refilled in place and
	 * never reassigned.
	 */
	private List<ScheduleBaseInfo> results = new ArrayList<ScheduleBaseInfo>();
	private ImageView backButton;
	private EditText searchEditText;
	private ScheduleChoiceAdapter resultAdapter;
	private ImageView emptyImage;
	/**
	 * Shared request code for both detail screens; onActivityResult does not distinguish between
	 * them.
	 */
	private final int requestCode = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedule_search_activity);
		initViews();

	}

	private void initViews()
	{
		emptyImage = (ImageView) this.findViewById(R.id.view_search_schedule_imageview);
		searchEditText = (EditText) this.findViewById(R.id.forward_search_edittext);
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
			{
			}

			@Override
			public void afterTextChanged(Editable editable)
			{
				try
				{
					String keyword = editable.toString().trim();
					// Every text change, including clearing the box, goes through search.
					search(keyword);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		backButton = (ImageView) this.findViewById(R.id.left_bnt);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				finish();
			}
		});
		resultListView = (ListView) this.findViewById(R.id.view_recycle_listView);
		resultListView.setOnItemClickListener(itemClickListener);
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
		{
			try
			{
				ScheduleBaseInfo sbi = results.get(position);
				// Type 1 items are schedules passed as a serializable extra. Any other type is
				// handed to DingDetailActivity through its static field before that activity is
				// started.
				if (sbi.getType() == 1)
				{
					Intent intent = new Intent(SearchScheduleActivity.this, ScheduleDetailActivity.class);
					intent.putExtra("schedule_info", (Serializable) results.get(position));
					startActivityForResult(intent, requestCode);
				} else
				{
					DingDetailActivity.dingInfo = sbi;
					Intent intent = new Intent(SearchScheduleActivity.this, DingDetailActivity.class);
					startActivityForResult(intent, requestCode);
				}

			} catch (Exception e)
			{
				e.printStackTrace();
			}

		}
	};

	/**
	 * Token of the most recent request, compared against the token echoed in each response.
	 */
	String token = "";

	public synchronized void search(String key)
	{
		// An empty keyword clears the list locally without a request and shows the empty image.
		if (TextUtils.isEmpty(key))
		{
			results.clear();
			refreshList();
			emptyImage.setVisibility(View.VISIBLE);
		} else
		{
			// A fresh UUID without dashes identifies this request; storing it in token marks every
			// earlier request as stale.
			final String requestToken = UUID.randomUUID().toString().replaceAll("-", "");
			token = requestToken;
			new Thread(new Runnable() {
				@Override
				public void run()
				{
					// The HTTP call runs off the UI thread; the keyword is URL-encoded and the
					// token is sent so the server can echo it back.
					final String result = HttpHelper.getAppApi("Ding/SelectDingScheduleInfo?userid="
							+ AccountManager.getCurrentAccount().getUserId() + "&key=" + Uri.encode(key) + "&token=" + requestToken);
					if (!TextUtils.isEmpty(result) && !result.equals("")) {
						SearchScheduleActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								try {
									JSONObject jo = new JSONObject(result);
									// Example: typing a and then ab sends two requests. If the
									// reply for a arrives last, its token no longer equals token
									// and the reply is dropped.
									if (TextUtils.equals(jo.optString("token"), token)) {
										JSONArray datas = jo.getJSONArray("view");
										// Results are cleared only after the token check, so a
										// stale reply leaves the current list intact.
										results.clear();
										for (int i = 0; i < datas.length(); i++) {
											JSONObject obj = (JSONObject) datas.get(i);
											ScheduleBaseInfo sd = new ScheduleBaseInfo();
											sd.setId(obj.optString("id"));
											sd.setType(obj.optInt("cate"));
											sd.setContent(obj.optString("title"));
											sd.setStartSendTime(obj.optString("startime"));
											sd.setEndSendTime(obj.optString("endtime"));
											sd.setNoticeType(obj.optInt("rcway"));
											sd.setRepeatType(obj.optInt("rcrepeat"));
											// A remark holding the literal string null becomes
											// empty.
											sd.setRemark(obj.optString("remark").equals("null") ? "" : obj.optString("remark"));
											sd.setCreateTime(obj.optString("addtime"));
											sd.setTimingSendTime(obj.optString("sendtime"));
											// An isdefinite value of 1 means no timed send; any
											// other value, including a missing one read as 0,
											// means timed send.
											sd.setTimingSend((obj.optInt("isdefinite") == 1) ? false : true);

											// For dings (cate 0) the notice type comes from
											// dingway instead of rcway; a missing cate reads as -1
											// and keeps rcway.
											if (obj.optInt("cate", -1) == 0)
											{
												sd.setNoticeType(obj.optInt("dingway"));
											}
											// The creator becomes the sender, and each entry of
											// userLst becomes a receiver.
											UserInfo sendUser = new UserInfo();
											sendUser.setUserId(obj.optString("builduserid"));
											sendUser.setNickname(obj.optString("buildusernickname"));
											sendUser.setHeadImg(obj.optString("builduserheadimg"));
											sd.setSenderUser(sendUser);
											List<UserInfo> users = new ArrayList<UserInfo>();
											JSONArray usersJson = obj.optJSONArray("userLst");
											for (int j = 0; j < usersJson.length(); j++) {
												JSONObject userObj = usersJson.getJSONObject(j);
												UserInfo receiveUser = new UserInfo();
												receiveUser.setUserId(userObj.optString("id"));
												receiveUser.setNickname(userObj.optString("nickname"));
												receiveUser.setHeadImg(userObj.optString("headimg"));
												users.add(receiveUser);
											}
											sd.setReceivesUsers(users);
											results.add(sd);
										}
										refreshList();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}

				}
			}).start();
		}
	}

	public void refreshList()
	{
		try
		{
			// The adapter is created once over results; later calls only notify it, because the
			// list is changed in place.
			if (resultAdapter == null)
			{
				resultAdapter = new ScheduleChoiceAdapter(results, this);
				resultListView.setAdapter(resultAdapter);
			} else
			{
				resultAdapter.notifyDataSetChanged();
			}
			if (results.size() > 0)
			{
				emptyImage.setVisibility(View.GONE);
			} else
			{
				emptyImage.setVisibility(View.VISIBLE);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A change made in a detail screen is reported to this screen's caller and refreshes the
		// results with the current keyword.
		if (resultCode == RESULT_OK)
		{
			try {
				setResult(RESULT_OK);
				search(searchEditText.getText().toString().trim());
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}
}
