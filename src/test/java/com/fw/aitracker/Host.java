package com.fw.aitracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.fw.aitracker.activity.Main;
import com.fw.aitracker.service.Alert;
import com.fw.gps.util.Application;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import tracker.TrackerServer;

/** Plays the host's part for the tests and the start: server stand-in, login data, launcher, service host, alarm. */
public class Host {

    public static final String DEVICE_LIST = "{\"arr\":[{\"id\":101,\"name\":\"Car A\"},{\"id\":102,\"name\":\"Car B\"}]}";

    public static HttpServer startServer() throws Exception {
        return TrackerServer.start(Paths.get("stubs/server/warnings.txt"));
    }

    /** AppData's preferences, as the login and settings screens outside this program write them. */
    public static android.content.SharedPreferences.Editor preferences() {
        return Application.getInstance().getSharedPreferences("AppData", Context.MODE_PRIVATE).edit();
    }

    public static void login(int loginType, int userId, int selectedDevice, String deviceList) throws Exception {
        preferences().putInt("LoginType", loginType).putInt("UserId", userId).putInt("SelectedDevice", selectedDevice).commit();
        Application.getInstance().SetDeviceListArray(new JSONObject(deviceList).getJSONArray("arr"), deviceList);
    }

    /** Launches Main as the launcher does, then creates and starts the service that it asked for. */
    public static ServiceController<Alert> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(Main.class, launcher).setup();
        Intent started = shadowOf(Application.getInstance()).getNextStartedService();
        assertNotNull("Main starts a service", started);
        assertEquals(Alert.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(Alert.class, started).create().startCommand(0, 1);
    }

    /** Fires the service's alarm once; gives the notification that the poll posts, or null when none comes in time. */
    public static Notification tick(long millis) throws Exception {
        NotificationManager nm = Application.getInstance().getSystemService(NotificationManager.class);
        List<Notification> before = shadowOf(nm).getAllNotifications();
        shadowOf(Application.getInstance().getSystemService(AlarmManager.class)).peekNextScheduledAlarm().operation.send();
        Notification[] posted = new Notification[1];
        idleUntil(() -> {
            for (Notification n : shadowOf(nm).getAllNotifications())
                if (!before.contains(n))
                    posted[0] = n;
            return posted[0] != null;
        }, millis);
        return posted[0];
    }

    /** Runs the main looper until done, at most millis long. */
    public static boolean idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(10);
        }
    }
}
