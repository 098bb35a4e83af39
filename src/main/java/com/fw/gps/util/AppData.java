/*
 * Wraps the private "AppData" shared preferences in a singleton tied to the application context.
 * It reads login state, the selected device, the cached device list text, the time zone and three
 * alert switches, and writes only the device list. Every getter supplies a default when its key is
 * absent. With nothing stored, it reads as a user login with user and device 0, an empty device
 * array, the phone's current offset and all alerts on.
 */
package com.fw.gps.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.TimeZone;

/**
 * 应用保存的设置，存于SharedPreferences
 */
public class AppData {

    private static AppData mInstance = null;
    private Context context;
    private SharedPreferences sharedPreferences;

    private AppData(Context context) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences("AppData", Context.MODE_PRIVATE);
    }

    public static AppData GetInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        // Rebuilt whenever the application context differs, so the cached instance never reads
        // through an earlier context's preferences.
        if (mInstance == null || mInstance.context != applicationContext)
            mInstance = new AppData(applicationContext);
        return mInstance;
    }

    public String getDeviceListArray() {
        return sharedPreferences.getString("DeviceListArray", "{\"arr\":[]}");
    }

    public void setDeviceListArray(String deviceListArray) {
        sharedPreferences.edit().putString("DeviceListArray", deviceListArray).commit();
    }

    /**
     * 0 用户登录，1 设备登录
     */
    public int getLoginType() {
        return sharedPreferences.getInt("LoginType", 0);
    }

    public int getUserId() {
        return sharedPreferences.getInt("UserId", 0);
    }

    public int getSelectedDevice() {
        return sharedPreferences.getInt("SelectedDevice", 0);
    }

    /**
     * 默认为手机时区，如 +08:00
     */
    public String getTimeZone() {
        // The offset is taken for the current instant, so daylight saving is counted. For example,
        // -210 minutes gives "-03:30" and 330 gives "+05:30".
        int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        String offset = String.format(Locale.US, "%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
        return sharedPreferences.getString("TimeZone", offset);
    }

    public boolean getAlarmAlert() {
        return sharedPreferences.getBoolean("AlarmAlert", true);
    }

    public boolean getAlertSound() {
        return sharedPreferences.getBoolean("AlertSound", true);
    }

    public boolean getAlertVibration() {
        return sharedPreferences.getBoolean("AlertVibration", true);
    }
}
