/*
 * Main clock-in screen. It keeps a live device position from the Baidu LocationClient and, on a
 * worker thread, fetches the user's assigned clock position from the server. A tap on the clock
 * button then decides how attendance is recorded. LocationReceiver writes address and
 * currentLatLng, loadClockPosition writes the target fields and then the volatile
 * clockPositionLoaded flag, and clockIn reads all of them on the UI thread. clockIn runs a fixed
 * chain of checks (mock location, GPS, permissions, a fix, a loaded target) before
 * submitAttendance posts the record and shows the outcome. The other buttons only open
 * WorkSignRemarkActivity with a type extra, or WorkSignMoreActivity.
 */
package com.ralnozo.zcgbim.work.worksign;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.AppOpsManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.support.HttpHelper2;
import com.ralnozo.zcgbim.util.dialog.ConfirmDialog;
import com.ralnozo.zcgbim.util.dialog.ResultDialog;
import com.ralnozo.zcgbim.work.GpsDisabledDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class WorkSignActivity extends BaseActivity {
    private LocationClient locationClient;

    /**
     * Last accepted fix, written by LocationReceiver in the same step as address, so a non-empty
     * address means this is non-null.
     */
    public LatLng currentLatLng = null;
    /**
     * Address text of the last accepted fix; it starts empty, and clockIn treats empty as still
     * locating.
     */
    public String address = "";
    private LocationReceiver locationReceiver = new LocationReceiver();

    /**
     * Radius taken from the server's range field and compared against the DistanceUtil result. It
     * stays 0 until a code-0 reply arrives, and no distance is below 0.
     */
    private int allowedRange;

    private double targetLatitude;
    private double targetLongitude;
    private String targetAddress = "";
    /**
     * Written after the target fields in loadClockPosition. Because it is volatile, a UI-thread
     * read that sees true also sees those earlier writes.
     */
    private volatile boolean clockPositionLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work_sign_activty);
        // Location updates start before the position request so a fix can arrive while the request
        // is in flight; loadClockPosition returns at once because its work runs on a new thread.
        initLocation();
        loadClockPosition();
        bindClickListeners();
    }

    private void loadClockPosition() {
        // Runs on its own thread so the UI thread never waits on the request; clockIn calls this
        // again to retry.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = "AttendanceInfo/ClockPosition?uid=" + AccountManager.getCurrentAccount().getUserId();
                    String content = HttpHelper.getAppApi(url);
                    // An empty reply leaves clockPositionLoaded false, so the next clock tap
                    // restarts the request.
                    if (!TextUtils.isEmpty(content)) {
                        JSONObject json = new JSONObject(content);
                        // Only code 0 updates the target. Missing keys give 0 from optInt and NaN
                        // from optDouble, and a missing code counts as -1.
                        if (json.optInt("code", -1) == 0) {
                            allowedRange = json.optInt("range");
                            targetLatitude = json.optDouble("addrlat");
                            targetLongitude = json.optDouble("addrlng");
                            targetAddress = json.optString("address");
                        }
                        // Set for any non-empty reply that parses, even when code is not 0; the
                        // target then keeps its defaults and clockIn compares against range 0. A
                        // reply that fails to parse throws before this line, leaving the flag
                        // false.
                        clockPositionLoaded = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void initLocation() {
        locationClient = new LocationClient(this);
        // The receiver is registered before start so it gets the first fix. The 2000 ms scan span
        // with the cache off keeps address and currentLatLng updating while the screen is open.
        locationClient.registerLocationListener(locationReceiver);
        LocationClientOption option = new LocationClientOption();
        option.setIsNeedAddress(true);
        option.setNeedDeviceDirect(true);
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        option.setScanSpan(2000);
        option.disableCache(true);
        option.setIsNeedAltitude(true);
        option.setNeedDeviceDirect(true);
        option.setIsNeedLocationDescribe(true);
        locationClient.setLocOption(option);
        locationClient.start();
    }

    private void bindClickListeners() {
        findViewById(R.id.btn_left).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        ((ImageView) findViewById(R.id.work_main_clock)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any exception from clockIn is printed and dropped here, so a failed tap leaves
                // the screen as it was.
                try {
                    clockIn();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        //补签及请假
        ((ImageView) findViewById(R.id.work_main_mend_clock)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // WorkSignRemarkActivity reads this extra: 2 selects its business-trip title, and
                // the number itself is posted as the attendance type.
                Intent intent = new Intent(WorkSignActivity.this, WorkSignRemarkActivity.class);
                intent.putExtra("type", 2);
                startActivity(intent);
            }
        });
        ((ImageView) findViewById(R.id.work_main_leave)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 1 selects the leave title in WorkSignRemarkActivity and is posted as the
                // attendance type.
                Intent intent = new Intent(WorkSignActivity.this, WorkSignRemarkActivity.class);
                intent.putExtra("type", 1);
                startActivity(intent);
            }
        });

        ((ImageView) findViewById(R.id.work_sign_more)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WorkSignActivity.this, WorkSignMoreActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * 点击签到
     */
    private void clockIn() {
        // Below Android M, a nonzero ALLOW_MOCK_LOCATION secure setting blocks clocking and offers
        // to open developer settings. From M on this check is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M &&
                Settings.Secure.getInt(WorkSignActivity.this.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 0) != 0) {
            final ConfirmDialog confirmDialog = new ConfirmDialog(WorkSignActivity.this,
                    "您的模拟位置已打开，无法打卡，请先关闭，点击确定进行设置!",
                    "取消", "确定");
            confirmDialog.setCanceledOnTouchOutside(false);
            confirmDialog.setRightClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    try {
                        // This tries the developer-settings screen directly. If starting it
                        // throws, the general settings screen opens instead, and the dialog closes
                        // either way.
                        ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.DevelopmentSettings");
                        Intent intent = new Intent();
                        intent.setComponent(comp);
                        intent.setAction("android.intent.action.View");
                        startActivity(intent);
                    } catch (Exception e) {
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        startActivity(intent);
                    }
                    confirmDialog.dismiss();
                }
            });
            confirmDialog.show();
        } else if (!isGpsEnabled()) {
            GpsDisabledDialog dialog = new GpsDisabledDialog(this);
            dialog.show();
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 &&
                !checkPermissions(Arrays.asList(android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION))) {
            showToastOnActivity("请打开定位权限");
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        } else if (!TextUtils.isEmpty(address)) {
            // A tap before the target arrives restarts the request and returns; the user has to
            // tap again once it has loaded.
            if (!clockPositionLoaded) {
                showToastOnActivity("正在获取打卡位置，请稍后重试");
                loadClockPosition();
                return;
            }
            // Only a distance strictly below the range counts as inside. With range 300, a
            // distance of 299.5 submits type 0 with the target address, while exactly 300 opens
            // the remark dialog.
            boolean isInArea =
                    DistanceUtil.getDistance(new LatLng(targetLatitude, targetLongitude), currentLatLng) < allowedRange;
            if (isInArea) {
                submitAttendance("0", targetAddress, "");
            } else {
                // Outside the range the user must enter a remark. It is posted as type 5 with the
                // device's own address instead of the target's.
                final RemarkDialog dialog = new RemarkDialog(this, address, new RemarkDialog.RemarkListener() {
                    @Override
                    public void onRemarkSubmitted(String remark) {
                        submitAttendance("5", address, remark);
                    }
                });
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        } else {
            showToastOnActivity("正在定位，请稍后再试");
        }
    }

    /**
     * Both conditions must hold: LOCATION_PROVIDERS_ALLOWED must list gps, and LocationManager
     * must report the GPS provider enabled. A null setting makes contains throw, which is caught
     * and yields false.
     */
    private boolean isGpsEnabled() {
        try {
            String locationMode = Settings.Secure.getString(this.getContentResolver(),
                    android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (locationMode.contains("gps")) {
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Posts the record from a new thread. Type, address and remarks come from clockIn, while lng
     * and lat are read from currentLatLng when the thread runs, so a fix arriving in between
     * changes the posted position.
     */
    private void submitAttendance(final String type, final String address, final String remarks) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("uid", AccountManager.getCurrentAccount().getUserId()));
                    params.add(new BasicNameValuePair("type", type));
                    params.add(new BasicNameValuePair("lng", currentLatLng.longitude + ""));
                    params.add(new BasicNameValuePair("lat", currentLatLng.latitude + ""));
                    params.add(new BasicNameValuePair("address", address));
                    params.add(new BasicNameValuePair("remarks", remarks));
                    String content = HttpHelper2.postForm("AttendanceInfo/DoAttendanceInfo", params);
                    if (!TextUtils.isEmpty(content)) {
                        final JSONObject json = new JSONObject(content);
                        // Only a code-0 reply shows the ResultDialog, built on the UI thread
                        // through runOnUiThread. The boolean tells it the out-of-range type 5 path
                        // was used.
                        if (json.optInt("code", -1) == 0) {
                            WorkSignActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        boolean remark = type.equals("5");
                                        ResultDialog dialog = new ResultDialog(WorkSignActivity.this, address, remark);
                                        dialog.setCanceledOnTouchOutside(false);
                                        dialog.show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            // An error reply with an empty msg shows nothing to the user.
                            String msg = json.optString("msg");
                            if (!TextUtils.isEmpty(msg)) {
                                showToastOnActivity(msg);
                            }
                        }
                    } else {
                        // An empty reply and any exception, including a failed JSON parse, give
                        // the same retry toast.
                        showToastOnActivity("提交失败，请重试");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToastOnActivity("提交失败，请重试");
                }
            }
        }).start();
    }

    /**
     * Each permission must pass both the app-op check and the runtime grant; one with no mapped
     * app op skips both. An empty list or an exception partway through returns true.
     */
    private boolean checkPermissions(List<String> perms) {
        try {
            for (String perm : perms) {
                String op = AppOpsManagerCompat.permissionToOp(perm);
                if (TextUtils.isEmpty(op)) continue;
                // MODE_IGNORED means the op is blocked for this package even when the permission
                // itself is granted, which checkSelfPermission alone would not show.
                int result = AppOpsManagerCompat.noteProxyOp(this, op, getPackageName());
                if (result == AppOpsManagerCompat.MODE_IGNORED) {
                    return false;
                }
                result = ContextCompat.checkSelfPermission(this, perm);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void finish() {
        super.finish();
        if (locationClient != null) {
            locationClient.stop();
        }
    }

    @Override
    protected void onDestroy() {
        if (locationClient != null) {
            locationClient.unRegisterLocationListener(locationReceiver);
            locationClient.stop();
        }
        super.onDestroy();
    }

    /**
     * Called for each scan. Only network and GPS fix types update the fields, so any other result
     * type leaves the previous position and address in place.
     */
    private class LocationReceiver implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation locData) {
            try {
                if (locData != null &&
                        (locData.getLocType() == BDLocation.TypeNetWorkLocation ||
                                locData.getLocType() == BDLocation.TypeGpsLocation)) {
                    address = locData.getAddrStr();
                    currentLatLng = new LatLng(locData.getLatitude(), locData.getLongitude());
                }
            } catch (Exception e) {
                e.getMessage();
            }
        }
    }
}
