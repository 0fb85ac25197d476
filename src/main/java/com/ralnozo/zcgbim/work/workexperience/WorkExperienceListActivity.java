/*
 * Paged list of the current user's work experiences, with a recommendation score. Pages are
 * fetched on background threads and appended to items on the UI thread. loading stops overlapping
 * page loads, and fetchGeneration lets a reload discard replies from fetches started before it.
 * Scrolling to the last row requests the next page until the server's total is reached. Creating
 * an entry restarts paging from the first page, and a successful create or edit sets RESULT_OK for
 * this activity's own caller.
 */
package com.ralnozo.zcgbim.work.workexperience;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.support.HttpHelper2;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkExperienceListActivity extends BaseActivity {

	private ListView listView;
	private WorkExperienceAdapter adapter;
	private ImageView emptyImage;

	private final int requestCreate = 1;
	private final int requestEdit = 2;

	private List<WorkExperience> items = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.work_experience_list_activity);
		initViews();
		loadNextPage();
	}

	/**
	 * Set before a fetch starts and cleared when it ends, so loadNextPage ignores calls made in
	 * between.
	 */
	boolean loading = false;
	/**
	 * Incremented on each reload; a fetch compares the value it captured with the current one and
	 * drops its result when they differ.
	 */
	private volatile int fetchGeneration = 0;
	/**
	 * pageIndex is the last page loaded, as reported by the server. totalCount starts at 1000 so
	 * the first request passes the limit check before the real total is known.
	 */
	private int pageIndex = 0, totalCount = 1000;
	private final int pageSize = 20;

	private void loadScore() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					List<NameValuePair> formParams = new ArrayList<>();
					formParams.add(new BasicNameValuePair("uid", AccountManager.getCurrentAccount().getUserId()));

					String content = HttpHelper2.postForm("WorkLog/GetWorkLogPoint", formParams);
					if (!TextUtils.isEmpty(content)) {
						JSONObject object = new JSONObject(content);
						// optInt yields 0 when the field is missing.
						int point = object.optInt("WorkExperiencePoint");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								scoreText.setText("推荐次数: " + point + "次");
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Also runs right after onCreate, before the first page arrives; items is then empty, so
		// the empty image is shown.
		refreshList();
		loadScore();
	}

	private TextView scoreText;

	private void initViews() {
		scoreText = (TextView) findViewById(R.id.work_detail_score_text);

		emptyImage = (ImageView) findViewById(R.id.work_experience_noresult_image);
		// The empty-state image also opens the create screen, the same as the right title button.
		emptyImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WorkExperienceListActivity.this, WorkExperienceNewActivity.class);
				startActivityForResult(intent, requestCreate);
			}
		});

		ImageView topButton = (ImageView) findViewById(R.id.btn_left);
		topButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ImageView rightButton = (ImageView) findViewById(R.id.btn_right);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WorkExperienceListActivity.this, WorkExperienceNewActivity.class);
				startActivityForResult(intent, requestCreate);
			}
		});

		listView = (ListView) findViewById(R.id.work_log_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// Hands the tapped record to the editor through its static field and marks the
					// launch as an edit.
					WorkExperienceNewActivity.currentExperience = items.get(position);
					Intent intent = new Intent(WorkExperienceListActivity.this, WorkExperienceNewActivity.class);
					intent.putExtra("isEdit", true);
					startActivityForResult(intent, requestEdit);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// Fires only when scrolling has stopped with the last row visible; loadNextPage's
				// own checks decide whether a request is made.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (absListView.getLastVisiblePosition() == absListView.getCount() - 1) {
						loadNextPage();
					}
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int i, int i1, int i2) {

			}
		});
	}

	public void loadNextPage() {
		try {
			// Example: with 45 items in total and 3 pages of 20 loaded, 3 × 20 = 60 is not below
			// 45, so no further request is made.
			if (pageIndex * pageSize < totalCount) {
				if (!loading) {
					loading = true;
					fetchPage(false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void fetchPage(boolean refresh) {
		// Captured on the calling thread so that a later reload can be told apart from this fetch.
		final int generation = fetchGeneration;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String userId = AccountManager.getCurrentAccount().getUserId();
					// Requests the page after the last loaded one, so the initial pageIndex of 0
					// requests page 1.
					final String url = "WorkExperience/GetWorkExperienceList?uid=" + userId + "&page=" + (pageIndex + 1) + "&size=" + pageSize;
					final String s = HttpHelper.getAppApi(url);
					if (!TextUtils.isEmpty(s)) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A reload has started since this fetch began, so its result is
								// dropped and the newer fetch is left to clear loading.
								if (generation != fetchGeneration) {
									return;
								}
								try {
									JSONObject object = new JSONObject(s);
									// Paging state follows the server's reply, not a local
									// counter.
									pageIndex = object.optInt("PageIndex");
									totalCount = object.optInt("TotalItem");
									// A refresh replaces the list; otherwise the page is appended.
									if (refresh) {
										items.clear();
									}

									JSONArray array = object.optJSONArray("list");
									if (array != null) {
										for (int i = 0; i < array.length(); i++) {
											JSONObject item = array.getJSONObject(i);
											WorkExperience experience = new WorkExperience();
											experience.setExperienceId(item.optString("ID"));
											experience.setText(item.optString("Content"));
											experience.setInCompanyId(item.optString("InCompanyID"));
											experience.setInCompanyName(item.optString("InCompanyName"));
											experience.setOutCompanyId(item.optString("OutCompanyID"));
											experience.setOutCompanyName(item.optString("OutCompanyName"));
											experience.setPublishDate(item.optString("SubmitDate"));
											experience.setTitle(item.optString("Title"));
											experience.parseFileUrls(item.optString("Urls"));
											experience.setCoverPath(item.optString("UserID"));
											experience.setCoverUrl(item.optString("UserName"));
											experience.setCategory(item.optInt("Point"));
											experience.setRecommended(item.optInt("MyRecommend"));
											items.add(experience);
										}
									}
									refreshList();
								} catch (Exception e) {
									e.printStackTrace();
								}
								// Cleared even when parsing failed, so a later scroll can retry.
								loading = false;
							}
						});
						// Skips the reset below because the posted task clears loading itself.
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached on an empty response or an error; an outdated fetch leaves loading alone
				// because the newer fetch owns it.
				if (generation == fetchGeneration) {
					loading = false;
				}
			}
		}).start();
	}

	/**
	 * Posts to the UI thread so it can be called from any thread. The adapter is created on first
	 * use and shares items, so later calls only notify it.
	 */
	private void refreshList() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (items.size() == 0) {
						emptyImage.setVisibility(View.VISIBLE);
					} else {
						emptyImage.setVisibility(View.GONE);
					}
					if (adapter == null) {
						adapter = new WorkExperienceAdapter(WorkExperienceListActivity.this, items);
						listView.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				// Resets paging, bumps the generation to void fetches in flight, and holds loading
				// true so that scroll loads wait for the fresh first page.
				case requestCreate:
					pageIndex = 0;
					totalCount = 1000;
					fetchGeneration++;
					loading = true;
					fetchPage(true);
					setResult(RESULT_OK);
					break;
				// An edit returns RESULT_OK to the caller but does not reload this list.
				case requestEdit:
					setResult(RESULT_OK);
					break;
				default:
					break;
			}
		}
	}
}
