/*
 * A runnable entry rather than a check: it asserts nothing itself and prints one line per alarm
 * tick with the notification's title, text, channel, target screen and deviceId. Login values and
 * the tick count come from system properties, defaulting to user 7, device 201 and two ticks.
 */
package com.fw.aitracker;

import android.app.Notification;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The app's start in its host: mvn -B test -Dtest=RunApp [-DloginType=0 -DuserId=7 -DselectedDevice=201 -Dticks=2]
 * Starts the tracker server stand-in, logs in, launches Main, and fires the Alert service's alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        HttpServer server = Host.startServer();
        try {
            Host.login(Integer.getInteger("loginType", 0), Integer.getInteger("userId", 7),
                    Integer.getInteger("selectedDevice", 201), System.getProperty("deviceList", Host.DEVICE_LIST));
            Host.launch();
            // Each tick waits up to 5 seconds. A missing notification is reported and the loop
            // goes on.
            for (int i = 1; i <= Integer.getInteger("ticks", 2); i++) {
                Notification n = Host.tick(5000);
                if (n == null) {
                    System.out.println("tick " + i + ": no notification");
                    continue;
                }
                Intent opens = Shadows.shadowOf(n.contentIntent).getSavedIntent();
                System.out.println("tick " + i + ": title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " channel=" + n.getChannelId()
                        + " opens=" + opens.getComponent().getShortClassName() + " deviceId=" + opens.getIntExtra("deviceId", -1));
            }
        } finally {
            // Stopped in finally so that a failure does not leave port 5588 bound.
            server.stop(0);
        }
    }
}
