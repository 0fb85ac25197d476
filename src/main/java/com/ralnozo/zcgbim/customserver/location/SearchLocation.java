/*
 * Lets the user search places by keyword within their current city and returns the chosen place's
 * coordinates to the caller. A location client reports a fix every second and keeps `city` up to
 * date. `doSearch` starts a city POI search only once text is entered and a city is known.
 * `onGetPoiResult` replaces `poiList` and rebuilds the list adapter. Tapping an item puts its
 * latitude and longitude in the result intent under "lat" and "lng" and finishes the activity.
 */
package com.ralnozo.zcgbim.customserver.location;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.search.core.CityInfo;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.support.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class SearchLocation extends BaseActivity implements OnGetPoiSearchResultListener {
    private EditText searchEditText;
    private ListView locationList;
    private PoiAdapter adapter;
    private PoiInfo selectedPoi;
    /**
     * Replaced by a new list object on every successful search, so the adapter must be rebuilt
     * after each search rather than just notified.
     */
    private List<PoiInfo> poiList = new ArrayList<PoiInfo>();
	private PoiSearch poiSearch = null;
	LocationClient locationClient;
    public CityLocationListener locationListener = new CityLocationListener();
	/**
	 * Stays null until the first fix arrives; `doSearch` refuses to search while it is null or
	 * empty.
	 */
	String city;
	TextView confirmTextView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_location);
		initLocation();
		initViews();
	}
	
	private void initLocation(){
        //获取地理位置管理器
		locationClient = new LocationClient(this);
		locationClient.registerLocationListener(locationListener);
		//定位参数
		LocationClientOption option = new LocationClientOption();
		option.setIsNeedAddress(true);
		option.setNeedDeviceDirect(true);
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// A 1000 ms scan span makes the listener fire about every second, so `city` follows the
		// device until `onDestroy` stops the client.
		option.setScanSpan(1000);	
		locationClient.setLocOption(option);
		locationClient.start();
		
		//地图
		poiSearch = PoiSearch.newInstance();
	    // Search results come back asynchronously to this activity's `onGetPoiResult`, not as the
	    // return value of `searchInCity`.
	    poiSearch.setOnGetPoiSearchResultListener(this);
	}
	/**
	 * Passing true always builds a new adapter over the current `poiList`. This is needed after
	 * `poiList` is reassigned, because `notifyDataSetChanged` would only redraw the old list
	 * object the existing adapter holds.
	 */
	private void refreshList(boolean isInit) {
		try {
			if(isInit){
		        adapter = new PoiAdapter(this, poiList);
				locationList.setAdapter(adapter);			
			}
			else{
				if(adapter == null){
			        adapter = new PoiAdapter(this, poiList);
					locationList.setAdapter(adapter);			
				}
				else{
					adapter.notifyDataSetChanged();
				}
				
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void initViews() {
		ImageView backBnt = (ImageView)findViewById(R.id.left_bnt);
		backBnt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SearchLocation.this.finish();
			}});		
		locationList = (ListView) findViewById(R.id.send_location_list);
		locationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
		    	try {
			    	// The position indexes `poiList` directly, which matches the rows because the
			    	// adapter was built over this same list object.
			    	selectedPoi = poiList.get(position);
			    	Intent intent = new Intent();
			    	intent.putExtra("lat", selectedPoi.location.latitude);
			    	intent.putExtra("lng", selectedPoi.location.longitude);
			    	// Uses result code 1 rather than RESULT_OK. The caller reads the extras
			    	// whenever the intent is non-null.
			    	setResult(1, intent);
			    	SearchLocation.this.finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		searchEditText = (EditText) findViewById(R.id.friend_add_search_edittext);
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Handles both the keyboard's search action and a hardware Enter key; for
				// soft-keyboard actions the event may be null, hence the null check.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					doSearch();
					return true;
				} else {
					return false;
				}
			}
		});
		confirmTextView = (TextView)this.findViewById(R.id.send_location_confirm_textview);
		confirmTextView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				doSearch();
			}
		});
		ImageView cancelIv = (ImageView)this.findViewById(R.id.send_image_Cancel);
		cancelIv.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
              try {
            	  searchEditText.setText("");
			} catch (Exception e) {
				e.printStackTrace();
			}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		poiSearch.destroy();
		locationClient.stop();
		super.onDestroy();
	}
	
	private void doSearch(){
    	try {	    						
		    //发起检索请求
			if(searchEditText.getText().toString().length()>0){  
			    if(city != null && city.length()>0){
			    	//取消软键盘
					InputMethodManager imm = (InputMethodManager) getSystemService(SearchLocation.INPUT_METHOD_SERVICE);  
	                imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0); //强制隐藏键盘  
	                //搜索地点
				    poiSearch.searchInCity(new PoiCitySearchOption()
		    	    .city(city)
		    	    .keyword(searchEditText.getText().toString())
		    	    .pageNum(0));
				}else{
				    Toast.makeText(this, "没有定位到所在城市!", Toast.LENGTH_LONG).show();
				}
			}else{
				Toast.makeText(this, "请输入搜索内容!", Toast.LENGTH_LONG).show();
			}    									   						
	  	}catch (Exception e){
		    // Any exception while building or sending the request is reported to the user as "no
		    // result found".
		    Toast.makeText(this, "抱歉，未找到结果", Toast.LENGTH_SHORT).show();
	    }		
	}
	
	//得到地图定位检索结果
	@Override
	public void onGetPoiResult(PoiResult result) {
		// A null or not-found result shows a toast and leaves the current list on screen
		// unchanged.
		if (result == null
				|| result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
			Toast.makeText(SearchLocation.this, "未找到结果", Toast.LENGTH_LONG).show();
			return;
		}
		if (result.error == SearchResult.ERRORNO.NO_ERROR) {
			poiList = result.getAllPoi();
			for (int i = 0; i < poiList.size(); i++) {
				PoiInfo pi = poiList.get(i);
				// The `isPano` flag is cleared on every returned item before they are shown.
				pi.isPano = false;
			}
			this.refreshList(true);
		} else if (result.error == SearchResult.ERRORNO.AMBIGUOUS_KEYWORD) {
			// 当输入关键字在本市没有找到，但在其他城市找到时，返回包含该关键字信息的城市列表
			String strInfo = "在";
			// No list update happens for an ambiguous keyword. Instead a toast lists the suggested
			// cities; for cities A and B it reads "在A,B,找到结果".
			for (CityInfo cityInfo : result.getSuggestCityList()) {
				strInfo += cityInfo.city;
				strInfo += ",";
			}
			strInfo += "找到结果";
			Toast.makeText(SearchLocation.this, strInfo, Toast.LENGTH_LONG)
					.show();
		}
	}
	@Override
	public void onGetPoiIndoorResult(PoiIndoorResult arg0) {

	}

	@Override
	public void onGetPoiDetailResult(PoiDetailResult result) {
        if (result.error != SearchResult.ERRORNO.NO_ERROR) {
            Toast.makeText(SearchLocation.this, "抱歉，未找到结果", Toast.LENGTH_SHORT)
                    .show();
        } else {
            Toast.makeText(SearchLocation.this, result.getName() + ": " + result.getAddress(), Toast.LENGTH_SHORT)
            .show();
        }
	}	
	
	/**
	* 利用BDLocationListener获取地理位置刷新事件信息，按设置的间隔定时回调
	*/
	public class CityLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
		    try {
		    	if (location != null && location.getCity() != null && location.getCity().length() > 0){
		    		// Each fix with a city overwrites the city. A null location or a fix without a
		    		// city is ignored, so the last known city is kept.
		    		city = location.getCity();
		    	}
			} catch (Exception e) {
				e.getMessage();
			}
		}
	}
}
