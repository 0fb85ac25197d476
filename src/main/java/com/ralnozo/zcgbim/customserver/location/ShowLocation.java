/*
 * Shows a received location on a Baidu map and offers navigation to it from the device's own
 * position. onCreate reads the target's lat, lon, name and address from the Intent. It then starts
 * a LocationClient that reports every second and places a marker on the target. Each fix received
 * by LocationListener moves the my-location dot and stores the current coordinates. The navigation
 * button passes those coordinates, together with the target, to NavigationDialog, and onDestroy
 * stops the client and releases the map view.
 */
package com.ralnozo.zcgbim.customserver.location;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.support.BaseActivity;

public class ShowLocation extends BaseActivity {

	// 定位相关
	private MapView mapView;
	/**
	 * Loaded in onCreate before initViews, because showMarker uses it for the target marker.
	 */
	BitmapDescriptor markerIcon;
	private BaiduMap baiduMap;
	private BitmapDescriptor customIcon;
	private Marker marker;
	private TextView nameView;
	private TextView addressView;

	/**
	 * These are the target coordinates; each is 0 when the Intent carries no value, which the
	 * navigation button treats as unknown.
	 */
	private double latitude;
	private double longitude;
	/**
	 * Written by LocationListener on each fix, and 0 until the first fix arrives.
	 */
	private double myLatitude;
	private double myLongitude;
	private String placeName;
	private String placeAddress;


	private LocationClient locationClient;
	private LocationListener locationListener = new LocationListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_location);

		Intent data = getIntent();

		latitude=data.getDoubleExtra("lat", 0);
		longitude=data.getDoubleExtra("lon", 0);
		placeName=data.getStringExtra("name");
		placeAddress=data.getStringExtra("address");

		markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.send_location_center_image);
		// initLocation must run before initViews, because it assigns baiduMap, which showMarker
		// draws on.
		initLocation();
		initViews();
	}


	private void initViews(){
		ImageView back=(ImageView) findViewById(R.id.left_bnt);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		nameView=(TextView) findViewById(R.id.show_location_name);
		addressView=(TextView) findViewById(R.id.show_location_address);
		// With no address, the name line shows a generic location label and the place name moves
		// down to the address line.
		if(TextUtils.isEmpty(placeAddress)){
			//无地址信息
			nameView.setText("[位置]");
			addressView.setText(placeName);
		}else{
			nameView.setText(placeName);
			addressView.setText(placeAddress);
		}
		showMarker(latitude, longitude);

		//导航
		ImageView navigation=(ImageView) findViewById(R.id.show_location_navigation);
		navigation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Any coordinate equal to 0 counts as unknown. For example, a press before the
					// first fix, while myLatitude is still 0, only shows a toast.
					if(myLongitude==0||myLatitude==0||longitude==0||latitude==0){
						Toast.makeText(ShowLocation.this, "暂未获取到位置!", Toast.LENGTH_SHORT).show();
					}else{
						// The device's own position is the route start and the shown place is the
						// end.
						new NavigationDialog(ShowLocation.this, myLatitude, myLongitude, latitude, longitude).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * 初始化定位
	 */
	private void initLocation(){
		locationClient = new LocationClient(this);     //声明LocationClient类
		locationClient.registerLocationListener(locationListener);    //注册监听函数
		LocationClientOption option = new LocationClientOption();

		option.setIsNeedAddress(true);
		//可选，设置是否需要地址信息
		option.setNeedDeviceDirect(true);
		//可选，设置是否需要设备方向结果

		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy); //设置定位模式为高精度

		option.setOpenGps(true);

		// Fixes are requested as bd09ll latitude/longitude, which is passed straight into
		// MyLocationData and NavigationDialog without conversion.
		option.setCoorType("bd09ll");
		// A 1000 ms span makes the client keep reporting, so myLatitude and myLongitude track the
		// device until onDestroy stops it.
		option.setScanSpan(1000);   //可选，设置发起定位请求的间隔，int类型，单位ms

		locationClient.setLocOption(option);
		//需将配置好的LocationClientOption对象，通过setLocOption方法传递给LocationClient对象使用
		locationClient.start();
		//调用LocationClient的start()方法，便可发起定位请求

		mapView = (MapView) findViewById(R.id.bmapView);
		baiduMap = mapView.getMap();
		baiduMap.setMyLocationEnabled(true);
		baiduMap.setMyLocationConfigeration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, customIcon));
	}


	/**
	 * 显示位置
	 * @param lat 纬度
	 * @param lon 经度
	 */
	private void showMarker(double lat,double lon){
		try {
			// Removing the earlier marker keeps at most one target marker on the map across calls.
			if(marker!=null){
				marker.remove();
			}
			// add marker overlay
			LatLng llA = new LatLng(lat, lon);
			OverlayOptions ooA = new MarkerOptions().position(llA).icon(markerIcon).zIndex(9).draggable(true);
			marker = (Marker) (baiduMap.addOverlay(ooA));

			// Centres the map on the target at zoom level 15.
			MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(
					new MapStatus.Builder().target(llA).zoom(15).build());
			baiduMap.setMapStatus(mMapStatusUpdate);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private class LocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			try {
				// The mapView check ignores fixes that arrive after onDestroy has set it to null.
				if (location != null && mapView != null) {
					MyLocationData data = new MyLocationData.Builder()
					.accuracy(location.getRadius())
							// 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(location.getDirection()).latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
					baiduMap.setMyLocationData(data);
					// These fields are what the navigation button's click handler reads.
					myLatitude=location.getLatitude();
					myLongitude=location.getLongitude();
				}
			}catch(Exception e){
				e.getMessage();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The client is stopped before the map is torn down, so no new fix is requested against a
		// destroyed map.
		locationClient.stop();
		baiduMap.setMyLocationEnabled(false);
		mapView.onDestroy();
		mapView = null;
		super.onDestroy();
	}


}
