package com.ralnozo.zcgbim.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ralnozo.zcgbim.support.HttpHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class DeviceSetup {

    /**
     * 判断是否为真机
     */
    public static Boolean isPhysicalDevice() {
        String info = readCpuInfo();
        if (info.contains("intel") ||
                info.contains("amd") ||
                info.contains("google_sdk") ||
                info.contains("sdk") ||
                info.contains("sdk_x86") ||
                info.contains("vbox86p")) {
            return false;
        } else if (hasEmulatorFile()) {
            return false;
        } else {
            return true;
        }
    }

    private static String readCpuInfo() {
        StringBuffer sb = new StringBuffer();
        String result = "";
        try {
            String[] args = { "/system/bin/cat", "/proc/cpuinfo" };
            ProcessBuilder cmd = new ProcessBuilder(args);

            Process process = cmd.start();
            String line = "";
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "utf-8"));
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            result = sb.toString().toLowerCase();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static List<String> emulatorFiles = new ArrayList<>();

    public static void setEmulatorFiles(List<String> emulatorFiles) {
        DeviceSetup.emulatorFiles = emulatorFiles;
    }

    private static boolean hasEmulatorFile() {
        boolean hasEmulatorFile = false;
        for (int i = 0; i < emulatorFiles.size(); i++) {
            String fileName = emulatorFiles.get(i);
            File file = new File(fileName);

            if (file.exists()) {
                hasEmulatorFile = true;
                break;
            }
        }
        return hasEmulatorFile;
    }


    public static void saveAppNames(String jsonString, Context context) {
        try {
            SharedPreferences preferences = context.getSharedPreferences("SimulatorVerification", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("appnames", jsonString);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadAppNames(Context context) {
        try {
            SharedPreferences preferences = context.getSharedPreferences("SimulatorVerification", Context.MODE_PRIVATE);
            String jsonString = preferences.getString("appnames", "");
            if (!TextUtils.isEmpty(jsonString)) {
                JSONArray jsonArray = new JSONArray(jsonString);

                for (int i = 0; i < jsonArray.length(); i++) {

                    emulatorFiles.add(jsonArray.getString(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void fetchSimulatorInfo(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String jsonString = HttpHelper.getAppApi("Home/GetSimulatorInfo");
                    if (!TextUtils.isEmpty(jsonString)) {
                        List<String> names = new ArrayList<>();
                        JSONArray arr = new JSONArray(jsonString);
                        for (int i = 0; i < arr.length(); i++) {
                            names.add(arr.getString(i));
                        }
                        setEmulatorFiles(names);
                        saveAppNames(jsonString,context);
                    } else {
                        loadAppNames(context);
                    }
                } catch (Exception e) {
                    loadAppNames(context);
                    e.printStackTrace();
                }
            }
        }).start();
    }

}
