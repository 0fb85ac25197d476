package com.ralnozo.zcgbim.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.push.PushPacketBuilder;
import com.ralnozo.zcgbim.utils.ActivityCollector;

import java.util.ArrayList;

/**
 * 界面基类：登记打开中的界面，任意线程弹出提示，保存/恢复登录时取得的企业配置
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityCollector.addActivity(this);
	}

	@Override
	protected void onDestroy() {
		ActivityCollector.removeActivity(this);
		super.onDestroy();
	}

	/**
	 * 弹出提示，可在后台线程调用
	 */
	public void showToastOnActivity(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BaseActivity.this, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static boolean isExistActivity(Class<?> cls) {
		for (Activity activity : ActivityCollector.activities) {
			if (activity.getClass().equals(cls) && !activity.isFinishing()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 关闭所有界面
	 */
	public static void clearAllActivitys() {
		for (Activity activity : new ArrayList<Activity>(ActivityCollector.activities)) {
			activity.finish();
		}
		ActivityCollector.activities.clear();
	}

	/**
	 * 关闭与 activity 同类的其它界面
	 */
	public static void clearSameActivity(Activity activity) {
		for (Activity other : new ArrayList<Activity>(ActivityCollector.activities)) {
			if (other != activity && other.getClass().equals(activity.getClass())) {
				other.finish();
			}
		}
	}

	/**
	 * 关闭该类的界面
	 */
	public static void finishTheActivity(Class<?> cls) {
		for (Activity activity : new ArrayList<Activity>(ActivityCollector.activities)) {
			if (activity.getClass().equals(cls)) {
				activity.finish();
			}
		}
	}

	/**
	 * 所有界面退到后台
	 */
	public static void moveTaskToBackAllActivitys() {
		for (Activity activity : new ArrayList<Activity>(ActivityCollector.activities)) {
			activity.moveTaskToBack(true);
		}
	}

	/**
	 * 清除账号资料，关闭所有界面，回到登录
	 */
	public static void clearAllData(Context context) {
		AccountManager.clearAccount(context);
		clearAllActivitys();
		Intent intent = new Intent();
		intent.setClassName(context, "com.ralnozo.zcgbim.accounts.Login");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	/**
	 * 账号在别处登录：清除资料，回到登录
	 */
	public static void kickOut(Context context) {
		clearAllData(context);
	}

	/**
	 * 保存登录时取得的企业配置
	 */
	public static void setLoginCompanyData(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("companyData", Context.MODE_PRIVATE).edit();
		editor.putString("serverIp", PushPacketBuilder.serverIp);
		editor.putInt("serverPort", PushPacketBuilder.serverPort);
		editor.putString("baseUrl", AppUtils.BASE_URL);
		editor.putString("enterpriseId", AppUtils.enterpriseId);
		editor.putInt("maxRetryCount", AppUtils.maxRetryCount);
		editor.commit();
	}

	/**
	 * 恢复保存的企业配置（进程重启后）
	 */
	public static void getLoginCompanyData(Context context) {
		SharedPreferences shp = context.getSharedPreferences("companyData", Context.MODE_PRIVATE);
		PushPacketBuilder.serverIp = shp.getString("serverIp", PushPacketBuilder.serverIp);
		PushPacketBuilder.serverPort = shp.getInt("serverPort", PushPacketBuilder.serverPort);
		AppUtils.BASE_URL = shp.getString("baseUrl", AppUtils.BASE_URL);
		AppUtils.enterpriseId = shp.getString("enterpriseId", AppUtils.enterpriseId);
		AppUtils.maxRetryCount = shp.getInt("maxRetryCount", AppUtils.maxRetryCount);
	}
}
