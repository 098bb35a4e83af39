/*
 * Launcher activity that does one thing on creation, starting the Alert service, and sets no
 * layout of its own.
 */
package com.fw.aitracker.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fw.aitracker.service.Alert;

public class Main extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, Alert.class));
    }
}
