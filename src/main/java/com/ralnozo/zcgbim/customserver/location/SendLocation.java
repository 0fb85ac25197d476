/*
 * Lets the user pick a location on a map and sends it back together with a map screenshot. The
 * first location fix centres the map, caches the position in shared preferences and
 * reverse-geocodes it. Each reverse-geocode result fills `poiList` with nearby places behind a
 * synthesized address entry, which is selected by default. Dragging the map, tapping the
 * my-location button, or returning from `SearchLocation` triggers a new reverse geocode.
 * Confirming takes a snapshot, compresses it to a JPEG file and returns its path with the selected
 * place's coordinates, name and address.
 */
package com.ralnozo.zcgbim.customserver.location;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.utils.ImageUtils;
import com.ralnozo.zcgbim.support.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SendLocation extends BaseActivity {
    private ListView locationList;
    private PoiAdapter adapter;
    private PoiInfo selectedPoi;
    /**
     * Reassigned by each reverse-geocode result. Index 0 is always the synthesized address entry,
     * and the selected entry is the one with `isPano` set to true.
     */
    private List<PoiInfo> poiList = new ArrayList<PoiInfo>();
    private TextView confirmTextView;
	private LocationClient locationClient;
	private BitmapDescriptor centerMarker;
	private GeoCoder geoCoder;
	// 地图相关
	MapView mapView;
	BaiduMap baiduMap;
	/**
	 * Set only on the first fix, so the my-location button does nothing until a fix has arrived.
	 */
	LatLng currentLatLng = null;
	// 定位相关
	private MyLocationListener locationListener = new MyLocationListener();
	
    // 地理查询和检索
    private OnGetGeoCoderResultListener geoCoderListener = new OnGetGeoCoderResultListener() {

        @Override
        public void onGetGeoCodeResult(GeoCodeResult arg0) {

        }

		@Override
		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult arg0) {			
			try {
				if (arg0.error == SearchResult.ERRORNO.NO_ERROR) {					
					// The POI list comes from the SDK result and replaces the old list object,
					// which is why `refreshList(true)` runs below.
					poiList = arg0.getPoiList();
					for (int i = 0; i < poiList.size(); i++) {
						PoiInfo pi = poiList.get(i);
						pi.isPano = false;
					}
					
					PoiInfo cInfo = new PoiInfo();
					ReverseGeoCodeResult.AddressComponent address = arg0.getAddressDetail();
					// Builds a readable address from the components. For example, a district "X区",
					// street "Y路" and number "3号" give the name "X区Y路3号".
					cInfo.name = address.district + address.street +address.streetNumber;					
					cInfo.location = arg0.getLocation();
					cInfo.address = arg0.getAddress();
					cInfo.isPano = true;
					// The synthesized entry is put first and becomes the default selection, so
					// confirming without tapping a row sends this address point.
					poiList.add(0, cInfo);
					selectedPoi = cInfo;				
					refreshList(true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
    };
	/**
	 * Ensures only the first fix recentres the map, caches the position and reverse-geocodes.
	 * Later fixes just move the my-location marker.
	 */
	private boolean isFirstLocate = true;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_location);
		
		initLocation();
		initViews();
	}
	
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
				SendLocation.this.finish();
			}});	
		
		locationList = (ListView) findViewById(R.id.send_location_list);
		locationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
		    	try {
		    		// `isPano` serves as the selection mark: every entry is cleared, then only the
		    		// tapped one is set.
		    		for (int i = 0; i < poiList.size(); i++) {
						PoiInfo pi = poiList.get(i);
						pi.isPano = false;
					}
			    	selectedPoi = poiList.get(position);
			    	selectedPoi.isPano = true;
			    	// Clearing the flag keeps the animated move below from triggering a reverse
			    	// geocode, which would replace the list the user just picked from.
			    	userTouched = false;
			    	moveMapTo(selectedPoi.location);
			    	// The list object is unchanged here, so notifying the existing adapter is
			    	// enough.
			    	refreshList(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		confirmTextView = (TextView)this.findViewById(R.id.send_location_confirm_textview);
		confirmTextView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The snapshot is taken asynchronously. `snapshotCallback` writes the file and
				// then returns the result.
				baiduMap.snapshot(snapshotCallback);
			}
		});
		
		TextView titleTv = (TextView)this.findViewById(R.id.title_textview);
		titleTv.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				Intent intent = new Intent(SendLocation.this , SearchLocation.class);
				// Request code 1 matches the case handled in `onActivityResult`.
				startActivityForResult(intent, 1);	
			}
		});
		
		// 我的位置
		ImageView wopIv = (ImageView)this.findViewById(R.id.send_location_wo);
		wopIv.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// A reverse geocode is requested alongside the move, because the move is
				// programmatic and only triggers one on its own if `userTouched` is still true.
				if(currentLatLng != null){
				   reverseGeocode(currentLatLng);
				   moveMapTo(currentLatLng);
				}
			}
		});
	}
	
	private void onMapCenterChanged(double latitude,double longitude){
	}
	
	private void moveMapTo(LatLng ll){
		try {
            MapStatusUpdate ms = MapStatusUpdateFactory.newLatLng(ll);
            baiduMap.animateMapStatus(ms);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
    
	private void initLocation() {
        // 获取地理编码检索实例
        geoCoder = GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(geoCoderListener);
    	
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
		option.setScanSpan(1000);	
		locationClient.setLocOption(option);
		locationClient.start();
		
		// 地图
		mapView = (MapView) findViewById(R.id.bmapView);
		baiduMap = mapView.getMap();    
		// The touch listener sets `userTouched`, and the status-change listener uses it to decide
		// whether a finished move should trigger a reverse geocode.
		baiduMap.setOnMapStatusChangeListener(statusChangeListener);
		baiduMap.setOnMapTouchListener(touchListener);
		//enable my point
	    baiduMap.setMyLocationEnabled(true);
	    // Shows the device position layer in NORMAL mode with direction enabled, using
	    // `centerMarker` as the icon.
	    baiduMap.setMyLocationConfigeration(
	    new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, centerMarker));
	    
	    // 定位到以前的位置
	    SharedPreferences pref = this.getSharedPreferences("cenptWo", Context.MODE_PRIVATE);
	    String latStr = pref.getString("cenptWo_Lat", "");
	    String lonStr = pref.getString("cenptWo_Log", "");
	    if(!latStr.equals("") && !lonStr.equals("")){
	    	// The cached values were written with `String.valueOf`, so `Double.valueOf` reads them
	    	// back.
	    	LatLng currentLL = new LatLng(Double.valueOf(latStr), Double.valueOf(lonStr));
	    	MapStatus currentLatLng = new MapStatus.Builder().target(currentLL).zoom(12f).build();
	    	MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(currentLatLng);
            baiduMap.setMapStatus(mapStatusUpdate);
	    }
	}	
	
    // 地图的各种监听事件
    BaiduMap.OnMapTouchListener touchListener = new BaiduMap.OnMapTouchListener() {

		@Override
		public void onTouch(MotionEvent arg0) {
			try {
				// Any touch sets the flag. It stays true until a list row is tapped.
				userTouched = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}};
	private boolean userTouched = false;
		
	BaiduMap.OnMapStatusChangeListener statusChangeListener = new BaiduMap.OnMapStatusChangeListener() {
		@Override
		public void onMapStatusChangeFinish(MapStatus arg0) {
			// Only moves that follow a user touch trigger a reverse geocode. Moves made while the
			// flag is false, such as after a list tap, leave the list alone.
			if (userTouched) {
				reverseGeocode(arg0.target);
			}
		}
		@Override
		public void onMapStatusChange(MapStatus arg0) {	
		   onMapCenterChanged(arg0.target.latitude, arg0.target.longitude);
		}
		@Override
		public void onMapStatusChangeStart(MapStatus arg0) {		
        }
	};
	
	@Override
	protected void onDestroy(){
	   // The location client is stopped and the location layer disabled before the map view is
	   // destroyed. After that the null `mapView` makes the location listener ignore any late
	   // updates.
	   locationClient.stop();
	   baiduMap.setMyLocationEnabled(false);
       mapView.onDestroy();
       mapView = null;
       geoCoder.destroy();
	   super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data); 
		// `data` is null when `SearchLocation` is closed with its back button, because that path
		// sets no result. In that case nothing changes. The result code itself is not checked.
		if (data == null) {
			return;
		}
		switch (requestCode) {		
		case 1:
			// These keys match the extras `SearchLocation` puts; a missing extra would yield 0.0.
			double latitude = data.getDoubleExtra("lat", 0.0);
			double longitude = data.getDoubleExtra("lng", 0.0);
			LatLng ll = new LatLng(latitude,longitude);			   
			reverseGeocode(ll);
			moveMapTo(ll);
			break;
		}
	}
	
	private void reverseGeocode(LatLng ll) {
		try {
			geoCoder.reverseGeoCode(new ReverseGeoCodeOption()
					.location(ll));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	* 利用BDLocationListener获取地理位置刷新事件信息，按设置的间隔定时回调
	*/
	private class MyLocationListener implements BDLocationListener{
		@Override
		public void onReceiveLocation(BDLocation location) {
	  	    try {			  
			      if(location != null && mapView != null){		    	 
		    	          //mapView 销毁后不在处理新接收的位置
		    	          MyLocationData locData = new MyLocationData.Builder()
			              .accuracy(location.getRadius())
			              .direction(location.getDirection())
			              .latitude(location.getLatitude())
			              .longitude(location.getLongitude()).build();
			          // Every fix, not only the first, updates the accuracy circle, direction and
			          // position of the my-location marker.
			          baiduMap.setMyLocationData(locData);

			          if(isFirstLocate){
				          LatLng ll = new LatLng(location.getLatitude(),location.getLongitude());
				          MapStatus mapStatus = new MapStatus.Builder().target(ll).zoom(15f).build();
				          //当前的位置
				          currentLatLng = ll;
			  
					      //add to cache
					      SharedPreferences pref = SendLocation.this.getSharedPreferences("cenptWo", Context.MODE_PRIVATE);
					      SharedPreferences.Editor editor = pref.edit();
					      editor.putString("cenptWo_Lat", String.valueOf(location.getLatitude()));
					      editor.putString("cenptWo_Log", String.valueOf(location.getLongitude()));
					      // `commit` writes synchronously, so the cached position is stored before
					      // the map is moved.
					      editor.commit();
		                  MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mapStatus);
		                  baiduMap.setMapStatus(mapStatusUpdate);
			        		  
		                  // Reverse-geocoding the first fix fills the initial list and sets the
		                  // default `selectedPoi`.
		                  reverseGeocode(ll);
		                  
		                  isFirstLocate = false;
			          }
			      }
			}catch(Exception e){
				e.getMessage();
			}
		}
	}
	
	//截图 
    BaiduMap.SnapshotReadyCallback snapshotCallback = new BaiduMap.SnapshotReadyCallback(){
		@Override
		public void onSnapshotReady(Bitmap arg0) {
			try {
    	   	    // The current time in milliseconds makes each snapshot file name distinct.
    	   	    String fileName = ImageUtils.cacheDir + System.currentTimeMillis() + ".jpg1";
			    // Takes the directory part of the path, everything before the last '/', and
			    // creates it if it does not exist.
			    String fileP = fileName.substring(0, fileName.lastIndexOf('/'));
    	   	    new File(fileP).mkdirs();
	            ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Starts at quality 100. The loop below only recompresses if this output is over
				// 100 KB.
				arg0.compress(Bitmap.CompressFormat.JPEG, 100, baos);
     		    int options = 80;
                // 逐步降低质量，直到图片不超过100KB
                while(true){
                	  // Qualities tried are 100, then 80, 60, 40, 20 and 0. After quality 0,
                	  // `options` becomes -20 and the loop stops even if the image is still over
                	  // 100 KB.
                	  if ((baos.toByteArray().length / 1024) <= 100 || (options < 0)) {
                          break;
                      }
                      baos.reset();
                      arg0.compress(Bitmap.CompressFormat.JPEG, options, baos);
                      options -= 20;
	            } 
	            FileOutputStream fos = null; 
	            try {
		            fos = new FileOutputStream(fileName);
		   	        fos.write(baos.toByteArray()); 
		   	        localUrl = fileName;
		   	        // A result is returned only after the write succeeds. If writing throws, the
		   	        // error is printed and the activity stays open.
		   	        returnResult();
		   	    }
		        catch (Exception e) { 
		  	       e.printStackTrace(); 
		   	    } 
		        finally { 
		   	       try { 
		   	           fos.flush(); 
		   	           fos.close(); 
		   	       } catch (IOException e) { 
		   	           e.printStackTrace(); 
		   	       }
		        }   
        	}catch(Exception  e){  
                  e.printStackTrace();  
        	}
		}};
		
     private String localUrl = "";
	 /**
	  * Sends the coordinates under "lat" and "lon", plus "name" and "address". If no
	  * reverse-geocode result has arrived yet, `selectedPoi` is null, the exception is caught and
	  * printed, and the activity stays open.
	  */
	 private void returnResult(){
	    try {			
			Intent intent = new Intent();
			intent.putExtra("localUrl", localUrl);
			intent.putExtra("lat", selectedPoi.location.latitude);
			intent.putExtra("lon", selectedPoi.location.longitude);
			intent.putExtra("name", selectedPoi.name);
			intent.putExtra("address", selectedPoi.address);
			
			setResult(RESULT_OK, intent);
			finish();
	    } 
        catch (Exception e) {
		   e.printStackTrace();
		}
	 }   		   
}
