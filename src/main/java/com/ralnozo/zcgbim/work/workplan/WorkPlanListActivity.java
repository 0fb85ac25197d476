/*
 * Lists the current user's planning reports page by page, with a score label and an empty-state
 * image that opens the new-report screen. fetchPlans requests one page on a background thread and
 * merges it into plans on the UI thread, where updateList refreshes the adapter. loadNextPage
 * guards each fetch with the loading flag and a page-count check, and the scroll listener calls it
 * when the list comes to rest on its last row. Each fetch takes a new generation number, so a
 * response from an older fetch is dropped. Tapping a row opens the plan for editing through
 * WorkPlanNewActivity's static editingPlan field, and a successful new report resets paging and
 * reloads from the first page.
 */
package com.ralnozo.zcgbim.work.workplan;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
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

public class WorkPlanListActivity extends BaseActivity {

	private TextView scoreText;
	/**
	 * Request codes that onActivityResult uses to tell the two child screens apart.
	 */
	private final int requestNew = 1;
	private final int requestEdit = 2;
	private ListView listView;
	private ImageView emptyView;
	private WorkPlanAdapter adapter;
	private List<WorkPlan> plans = new ArrayList<WorkPlan>();
	/**
	 * True while a fetch is in flight. It is set before fetchPlans runs and cleared only by the
	 * fetch of the current generation.
	 */
	boolean loading = false;
	/**
	 * Last page number reported by the server, 0 before any page; the next request asks for
	 * pageIndex+1.
	 */
	private int pageIndex = 0;
	/**
	 * Placeholder until the first response supplies TotalItem, so the first check passes: 0*20 <
	 * 1000.
	 */
	private int totalCount = 1000;
	private final int pageSize = 20;
	/**
	 * fetchPlans increments this on the UI thread, and the worker reads it; volatile makes the
	 * latest value visible to the worker.
	 */
	private volatile int fetchGeneration = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.work_plan_list_activity);
		initViews();
		loadNextPage();
	}
	
	/**
	 * Posts the user id as a form and shows PlanningReportPoint. optInt gives 0 when the field is
	 * missing, and a failure leaves the label unchanged.
	 */
	private void loadScore() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("uid", AccountManager.getCurrentAccount().getUserId()));
					String response = HttpHelper2.postForm("WorkLog/GetWorkLogPoint", params);
					if(!TextUtils.isEmpty(response)) {
						JSONObject jsonResp = new JSONObject(response);
						final int point = jsonResp.optInt("PlanningReportPoint");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								scoreText.setText("推荐次数: "+point+"次");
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
		// Runs on every return to the screen. It refreshes the empty image and adapter from plans
		// and reloads the score, but does not refetch the list.
		updateList();
		loadScore();
	}

	private void initViews() {
		scoreText = (TextView)findViewById(R.id.work_detail_score_text);
		emptyView = (ImageView) findViewById(R.id.work_experience_noresult_image);
		emptyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WorkPlanListActivity.this, WorkPlanNewActivity.class);
				startActivityForResult(intent, requestNew);
			}
		});

		((ImageView) findViewById(R.id.btn_left)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		((ImageView) findViewById(R.id.btn_right)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WorkPlanListActivity.this, WorkPlanNewActivity.class);
				startActivityForResult(intent, requestNew);
			}
		});
		listView = (ListView) findViewById(R.id.work_log_list);
		listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> adapterview, View view, int position, long id) {
				try {
					// The plan is handed over through a static field, not the intent; an index out
					// of range is caught and ignored.
					WorkPlanNewActivity.editingPlan = plans.get(position);

					Intent intent = new Intent(WorkPlanListActivity.this, WorkPlanNewActivity.class);
					intent.putExtra("isEdit", true);
					startActivityForResult(intent, requestEdit);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// load the next page once the list has stopped at its last item
				if(scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition()==(view.getCount()-1)) {
					loadNextPage();
				}
			}
		
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}
	
	public void loadNextPage() {
		try {
			// Worked example: with TotalItem 45 and pageSize 20, pageIndex 2 gives 40 < 45, so
			// page 3 is requested. After that, pageIndex 3 gives 60, and no further page is
			// fetched. The loading flag blocks a second request while one is pending.
			if((pageIndex * pageSize) < totalCount && !loading) {
				loading = true;
				fetchPlans(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void fetchPlans(final boolean refresh) {
		// Any fetch started later makes this one stale, which is how a refresh after a new report
		// overrides a pending next-page load.
		final int generation = ++fetchGeneration;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// pageIndex is read on the worker thread when the URL is built. The first
					// request asks for page 1.
					final String response = HttpHelper.getAppApi("PlanningReport/GetPlanningReportList?uid=" + AccountManager.getCurrentAccount().getUserId() + "&page=" + (pageIndex+1) + "&size=" + pageSize);
					if(!TextUtils.isEmpty(response)) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A newer fetch owns the list and the loading flag, so a stale
								// response changes neither.
								if(generation != fetchGeneration) {
									return;
								}
								try {
									JSONObject jsonObject = new JSONObject(response);
									// Paging state is taken from the response, not counted
									// locally, so the server's numbers decide whether more pages
									// are requested.
									pageIndex = jsonObject.optInt("PageIndex");
									totalCount = jsonObject.optInt("TotalItem");
									// Clearing only once the new page has arrived keeps the old
									// rows on screen until then.
									if(refresh) {
										plans.clear();
									}
									
									JSONArray listObject = jsonObject.optJSONArray("list");
									if(listObject != null) {
										for(int i=0;i<listObject.length();i++) {
											JSONObject childObject = listObject.getJSONObject(i);
											WorkPlan plan = new WorkPlan();
											plan.setId(childObject.optString("ID"));
											plan.setContent(childObject.optString("Content"));
											plan.setIcid(childObject.optString("InCompanyID"));
											plan.setInCompanyName(childObject.optString("InCompanyName"));
											plan.setOcid(childObject.optString("OutCompanyID"));
											plan.setOutCompanyName(childObject.optString("OutCompanyName"));
											plan.setSubdate(childObject.optString("SubmitDate"));
											plan.setTitle(childObject.optString("Title"));
											plan.parseAttachments(childObject.optString("Urls"));
											plan.setRemark(childObject.optString("UserID"));
											plan.setMemo(childObject.optString("UserName"));
											plan.setPlanType(childObject.optInt("Point"));
											plan.setSelfRecommend(childObject.optInt("MyRecommend"));
											plans.add(plan);
										}
									}
									
									updateList();
								} catch (Exception e) {
									e.printStackTrace();
								}
								// Reset even when parsing failed, so a later scroll can retry.
								loading = false;
							}
						});
						// The UI callback resets loading, so the fallback below is skipped.
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached on an empty response or a request error. Only the current generation
				// clears the flag, so a stale failure cannot unblock a newer fetch that is still
				// pending.
				if(generation == fetchGeneration) {
					loading = false;
				}
			}
		}).start();
	}
	
	/**
	 * Builds the adapter over the plans list on the first call and afterwards only notifies it, so
	 * the adapter keeps reading the same list that fetchPlans fills. The empty image shows
	 * whenever plans is empty.
	 */
	private void updateList() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if(plans.size()==0) {
						emptyView.setVisibility(View.VISIBLE);
					} else {
						emptyView.setVisibility(View.GONE);
					}
					
					if(adapter==null) {
						adapter = new WorkPlanAdapter(WorkPlanListActivity.this, plans);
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
		// A cancelled or failed child screen changes nothing.
		if (resultCode != RESULT_OK)
			return;
		switch (requestCode) {
		// Restarts paging from the first page with refresh, so the list is replaced. loading is
		// set here because fetchPlans is called without loadNextPage's guard. RESULT_OK is also
		// passed on to this screen's caller.
		case requestNew:
			pageIndex = 0;
			totalCount = 1000;
			loading = true;
			fetchPlans(true);
			setResult(RESULT_OK);
			break;
		// An edit only reports success upward; the list is not refetched here.
		case requestEdit:
			setResult(RESULT_OK);
			break;
		default:
			break;
		}
	}
}
