/*
 * Plain stand-in for the map SDK's SDKInitializer: the SDK is not served here and its native
 * map engine cannot load on the JVM. initialize() only records that it was called.
 */
package com.baidu.mapapi;

import android.content.Context;
import android.util.Log;

public class SDKInitializer {

    public static void initialize(Context context) {
        Log.i("SDKInitializer", "map SDK stand-in initialized for " + context.getPackageName());
    }
}
