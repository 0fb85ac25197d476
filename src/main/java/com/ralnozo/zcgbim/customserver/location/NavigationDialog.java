/*
 * Shows a two-button dialog that hands a driving route, from a start coordinate to an end
 * coordinate, to the Baidu Map app. The caller passes both points to the constructor. The left
 * button calls openBaiduMap and then dismisses the dialog, while the right button only dismisses
 * it. When the route call throws, a separate AlertDialog offers to fetch the latest Baidu Map app
 * instead.
 */
package com.ralnozo.zcgbim.customserver.location;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.OpenClientUtil;
import com.baidu.mapapi.utils.route.BaiduMapRoutePlan;
import com.baidu.mapapi.utils.route.RouteParaOption;
import com.ralnozo.zcgbim.R;

public class NavigationDialog extends Dialog {

	/**
	 * Kept for the route call and the install prompt, both of which run after construction.
	 */
	private Context context;
	double startLatitude = 0;
	double startLongitude = 0;
	double endLatitude = 0;
	double endLongitude = 0;
	public Handler handler = new Handler();
	
	public NavigationDialog(Context context,double startLatitude,double startLongitude,double endLatitude,double endLongitude) {
		super(context, R.style.LoginCompanyDialog);
		this.context = context;
		this.startLatitude = startLatitude;
		this.startLongitude = startLongitude;
		this.endLatitude = endLatitude;
		this.endLongitude = endLongitude;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_navigation);
		final Button left = (Button)findViewById(R.id.dialog_left_btn);
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The install prompt is built on the stored context rather than on this dialog, so
				// the dismiss that follows does not close it.
				openBaiduMap();
				dismiss();
			}
		});
		final Button right = (Button)findViewById(R.id.dialog_right_btn);
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * 打开百度地图客户端进行路线规划
	 */
	public void openBaiduMap(){
		LatLng startPoint=new LatLng(startLatitude,startLongitude);
		LatLng endPoint=new LatLng(endLatitude,endLongitude);
		
		// Only the start and end points are set, and the coordinates are passed on exactly as
		// given, with no check for zero.
		RouteParaOption para = new RouteParaOption()
		.startPoint(startPoint)
		.endPoint(endPoint);
		try {
			// Any exception from the route call is treated as the map app being missing or too
			// old, and leads to the install prompt.
			BaiduMapRoutePlan.openBaiduMapDrivingRoute(para, context);
		} catch (Exception e) {
			e.printStackTrace();

			showInstallDialog();
		}
	}

	/**
	 * 百度地图客户端未安装或版本过低
	 */
	public void showInstallDialog(){
		// 创建Dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// 设置消息
		builder.setMessage("您尚未安装百度地图app或app版本过低，点击确认安装？");
		// 设置标题
		builder.setTitle("提示");
		// 设置确定按钮
		builder.setPositiveButton("确认", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				//唤醒百度地图app进行版本更新
				OpenClientUtil.getLatestBaiduMapApp(context);
			}
		});
		// 设置取消按钮
		builder.setNegativeButton("取消", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// 创建对话框
		builder.create().show();
	}

}
