package com.fw.aitracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.fw.aitracker.activity.DeviceMessage;
import com.fw.aitracker.activity.Main;
import com.fw.aitracker.service.Alert;
import com.fw.gps.util.Application;
import com.sun.net.httpserver.HttpServer;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AlertTest {

    private HttpServer server;
    private NotificationManager nm;
    /**
     * Captured at construction, before setUp changes it, so that tearDown can restore the
     * machine's own zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
        nm = Application.getInstance().getSystemService(NotificationManager.class);
        // With this zone, AppData.getTimeZone defaults to +08:00 (480 minutes, so 8 hours and 0
        // minutes) whatever machine runs the tests.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        server.stop(0);
    }

    /**
     * The intent that the notification's PendingIntent would start, as Robolectric's shadow saved
     * it.
     */
    private static Intent opens(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void startMakesChannelsForegroundNotificationAndAlarm() throws Exception {
        // User login (type 0) as user 7 with no selected device, over the two-device list.
        Host.login(0, 7, 0, Host.DEVICE_LIST);
        ServiceController<Alert> service = Host.launch();

        // Four channels are expected, among them the one for sound plus vibration. The foreground
        // notification, id 1, opens Main, and the alarm repeats every 20 seconds as an RTC wakeup.
        assertEquals(4, nm.getNotificationChannels().size());
        assertNotNull(nm.getNotificationChannel("Notification_Sound_Vibration"));
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(Main.class.getName(), opens(shadowOf(service.get()).getLastForegroundNotification()).getComponent().getClassName());
        ScheduledAlarm alarm = shadowOf(Application.getInstance().getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(20 * 1000, alarm.interval);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
    }

    @Test
    public void tickPostsUserWarningTitledWithDeviceName() throws Exception {
        Host.login(0, 7, 0, Host.DEVICE_LIST);
        Host.launch();

        Notification n = Host.tick(5000);
        // The expected title starts with "Car A", the name DEVICE_LIST gives device 101, with
        // nothing between it and the rest.
        assertEquals("Car AOverspeed", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("2026-12-01 16:00:00", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Notification_Sound_Vibration", n.getChannelId());
        assertEquals(DeviceMessage.class.getName(), opens(n).getComponent().getClassName());
        assertEquals(101, opens(n).getIntExtra("deviceId", -1));
    }

    @Test
    public void deviceLoginGetsSelectedDeviceWarningThenNothingNewer() throws Exception {
        // Device login (type 1) for device 201 with user id 0. Turning AlertSound off is expected
        // to move the warning to the vibration-only channel.
        Host.login(1, 0, 201, Host.DEVICE_LIST);
        Host.preferences().putBoolean("AlertSound", false).commit();
        Host.launch();

        Notification n = Host.tick(5000);
        assertEquals("SOS", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Notification_Vibration", n.getChannelId());
        assertEquals(DeviceMessage.class.getName(), opens(n).getComponent().getClassName());
        // A second tick must post nothing, since no newer warning is expected after the one
        // already shown.
        assertNull(Host.tick(1500));
    }

    @Test
    public void tickWithAlarmAlertOffPostsNothing() throws Exception {
        Host.login(0, 7, 0, Host.DEVICE_LIST);
        Host.preferences().putBoolean("AlarmAlert", false).commit();
        Host.launch();

        // 1.5 seconds is only the wait for a notification that should never come.
        assertNull(Host.tick(1500));
    }

    @Test
    public void destroyCancelsNotificationsAndUnregistersReceiver() throws Exception {
        Host.login(0, 7, 0, Host.DEVICE_LIST);
        ServiceController<Alert> service = Host.launch();
        Host.tick(5000);
        // Two active notifications: the foreground one and the warning.
        assertEquals(2, nm.getActiveNotifications().length);

        service.destroy();
        assertEquals(0, nm.getActiveNotifications().length);
        assertEquals(0, shadowOf(Application.getInstance()).getRegisteredReceivers().size());
    }
}
