package com.ralnozo.zcgbim.util;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class CallDurationTracker {

    public interface DurationCallback {
        void onTime(String formatedtime, long timeStamp);
    }

    public static void fetchServerTime(DurationCallback callback) {
        if (callback != null) {
            String timeString = "";
            long timeStamp = 0;
            try {
                String apiResult = com.ralnozo.zcgbim.support.HttpHelper.getAppApi("Home/GetServerDateTime");
                if (!TextUtils.isEmpty(apiResult)) {
                    JSONObject result = new JSONObject(apiResult);
                    timeString = result.optString("time");
                    timeStamp = result.optLong("timeStmp");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (TextUtils.isEmpty(timeString) || timeStamp == 0) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                timeString = simpleDateFormat.format(new Date());
                timeStamp = System.currentTimeMillis();
            }
            callback.onTime(timeString, timeStamp);
        }
    }


    //判断当前时间时间差是否超过5分钟
    public static boolean isTimestampValid(String timeStamp){
        boolean success = true;
        try{
            long ts=Long.parseLong(timeStamp);
            if(System.currentTimeMillis()-ts> 300*1000){
                success=false;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return success;
    }    //判断当前时间时间差是否超过5分钟

    public static boolean isTimestampValid(long timeStamp){
        boolean success = true;
        try{
            if(System.currentTimeMillis()-timeStamp> 300*1000){
                success=false;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return success;
    }

}
