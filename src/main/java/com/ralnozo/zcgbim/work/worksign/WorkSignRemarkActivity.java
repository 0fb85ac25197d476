/*
 * Submits a leave or business-trip entry with a typed remark, posting the type from the intent
 * together with the device's current position. Like the clock screen, it keeps a Baidu location
 * fix in address and currentLatLng through LocationReceiver. The commit button runs submitRemark,
 * which checks the remark, mock location, GPS, permissions and the fix, in that order, before
 * posting on a worker thread. A code-0 reply sets RESULT_OK and closes the screen.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper2;
import com.ralnozo.zcgbim.utils.KeyboardUtil;
import com.ralnozo.zcgbim.util.dialog.ConfirmDialog;
import com.ralnozo.zcgbim.work.GpsDisabledDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class WorkSignRemarkActivity extends BaseActivity {
    private TextView titleText;
    private EditText contentEdit;

    /**
     * Read from the type extra, defaulting to 1; it selects the title and is posted as the
     * attendance type.
     */
    private int signType = 1;
    private LocationClient locationClient;
    /**
     * Set together with address in LocationReceiver, so a non-empty address means this is
     * non-null.
     */
    public LatLng currentLatLng = null;
    public String address = "";
    private LocationReceiver locationReceiver = new LocationReceiver();

    /**
     * Set before the request thread starts and cleared when it ends, so taps while a post is in
     * flight do nothing.
     */
    private boolean submitting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work_sign_remark_activity);
        // Read before setTitleByType, which needs both this value and the titleText that bindViews
        // looks up.
        signType = getIntent().getIntExtra("type", 1);
        bindViews();
        setTitleByType();
        initLocation();
    }

    private void initLocation() {
        locationClient = new LocationClient(this);
        locationClient.registerLocationListener(locationReceiver);
        LocationClientOption option = new LocationClientOption();
        option.setIsNeedAddress(true);
        option.setNeedDeviceDirect(true);
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        // Asks for a fresh fix every 2000 ms with the cache off, so address follows the device
        // while the remark is typed.
        option.setScanSpan(2000);
        option.disableCache(true);
        option.setIsNeedAltitude(true);
        option.setNeedDeviceDirect(true);
        option.setIsNeedLocationDescribe(true);
        locationClient.setLocOption(option);
        locationClient.start();
    }

    private void setTitleByType() {
        switch (signType) {
            case 1:
                titleText.setText("请假");
                break;
            case 2:
                titleText.setText("出差");
                break;
            // Any other type keeps whatever title the layout sets.
            default:
                break;
        }
    }

    private void bindViews() {
        ((ImageView) findViewById(R.id.btn_left)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleText = (TextView) findViewById(R.id.tv_title);
        contentEdit = (EditText) findViewById(R.id.work_sign_content_editText);
        ((TextView) findViewById(R.id.work_commit_text)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRemark();
            }
        });
    }

    private void submitRemark() {
        // Trimmed, so a remark made only of spaces counts as empty and is rejected.
        final String remark = contentEdit.getText().toString().trim();
        if (TextUtils.isEmpty(remark)) {
            showToastOnActivity("备注内容不能为空");
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M &&
                Settings.Secure.getInt(WorkSignRemarkActivity.this.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 0) != 0) {
            final ConfirmDialog confirmDialog = new ConfirmDialog(WorkSignRemarkActivity.this,
                    "您的模拟位置已打开，无法打卡，请先关闭，点击确定进行设置!",
                    "取消", "确定");
            confirmDialog.setCanceledOnTouchOutside(false);
            confirmDialog.setRightClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    try {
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
        } else if (TextUtils.isEmpty(address)) {
            showToastOnActivity("正在定位，请稍后再试");
        } else if (!submitting) {
            submitting = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add(new BasicNameValuePair("uid", AccountManager.getCurrentAccount().getUserId()));
                        params.add(new BasicNameValuePair("type", signType + ""));
                        params.add(new BasicNameValuePair("lng", currentLatLng.longitude + ""));
                        params.add(new BasicNameValuePair("lat", currentLatLng.latitude + ""));
                        params.add(new BasicNameValuePair("address", address));
                        params.add(new BasicNameValuePair("remarks", remark));
                        // Same endpoint and fields as the clock screen, with signType as the type
                        // and the typed remark.
                        String content = HttpHelper2.postForm("AttendanceInfo/DoAttendanceInfo", params);
                        if (!TextUtils.isEmpty(content)) {
                            final JSONObject json = new JSONObject(content);
                            // The server's msg is shown whenever present, on success and error
                            // alike.
                            final String msg = json.optString("msg");
                            if (!TextUtils.isEmpty(msg)) {
                                showToastOnActivity(msg);
                            }
                            if (json.optInt("code", -1) == 0) {
                                // RESULT_OK only reaches a caller that used
                                // startActivityForResult; WorkSignActivity opens this screen with
                                // startActivity, so it gets no result.
                                setResult(RESULT_OK);
                                finish();
                            }
                        } else {
                            showToastOnActivity("提交失败，请重试");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showToastOnActivity("提交失败，请重试");
                    }
                    // Reached after success, an error reply or a caught exception, so the button
                    // works again for the next attempt.
                    submitting = false;
                }
            }).start();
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
     * Each permission must pass both the app-op check and the runtime grant; one with no mapped
     * app op skips both. An empty list or an exception returns true.
     */
    private boolean checkPermissions(List<String> perms) {
        try {
            for (String perm : perms) {
                String op = AppOpsManagerCompat.permissionToOp(perm);
                if (TextUtils.isEmpty(op)) continue;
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
        // Hides the soft keyboard opened for contentEdit as the screen closes, including the close
        // after a successful post.
        KeyboardUtil.hideKeyboard(this, contentEdit);
    }

    /**
     * Called for each scan. Only network and GPS fix types update the fields, so other result
     * types leave the last accepted position in place.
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

    @Override
    protected void onDestroy() {
        // Stops the periodic fixes started in initLocation.
        super.onDestroy();
        if (locationClient != null) {
            locationClient.stop();
        }
    }
}
