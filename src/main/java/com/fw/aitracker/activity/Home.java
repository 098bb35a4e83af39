/*
 * An empty activity that WebServiceTest uses to host its calls.
 */
package com.fw.aitracker.activity;

import android.app.Activity;

public class Home extends Activity {
}
