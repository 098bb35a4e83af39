/*
 * Holds process-wide state: on startup it stores itself in a static field, installs the crash
 * handler and initialises the map SDK. The device list is kept in a static JSONArray, parsed
 * lazily from the string saved in AppData and replaced together with that string by
 * SetDeviceListArray.
 */
package com.fw.gps.util;

import android.content.Context;

import com.baidu.mapapi.SDKInitializer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Application extends android.app.Application {

    private Context context;

    public boolean m_bKeyRight = true;
    private static Application mInstance = null;
    private static JSONArray _deviceListArray = null;

    public static JSONArray GetDeviceListArray() {
        // Parsed only while the cache is empty, using mInstance, so it needs onCreate to have run.
        // A parse failure returns a fresh empty array without caching it, so the next call tries
        // again.
        if (_deviceListArray == null) {
            try {
                JSONObject deviceListJsonObject = new JSONObject(AppData.GetInstance(mInstance).getDeviceListArray());
                _deviceListArray = deviceListJsonObject.getJSONArray("arr");
            } catch (JSONException e) {
                e.printStackTrace();
                return new JSONArray();
            }
        }
        return _deviceListArray;
    }

    public void SetDeviceListArray(JSONArray deviceListArray, String deviceListString) {
        // The string must be a JSON object whose "arr" holds the same list as the array, since
        // GetDeviceListArray parses it that way once the memory copy is gone.
        _deviceListArray = deviceListArray;
        AppData.GetInstance(mInstance).setDeviceListArray(deviceListString);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        context = getApplicationContext();
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());
        SDKInitializer.initialize(getApplicationContext());
    }

    public Context getContext() {
        return context;
    }

    public static Application getInstance() {
        return mInstance;
    }
}
