/*
 * Runs as a foreground service that polls the server every 20 seconds for new warnings and posts
 * each one as a notification. onCreate sets up a repeating-alarm broadcast and registers a
 * receiver for it; the receiver posts to mhandler, which sends a GetNewWarn request through
 * WebService with this service as the listener. onWebServiceReceive then parses the JSON reply and
 * builds the notification. alarmId is the state shared by both ends: it is sent as LastID and
 * updated from each reply's id. onStartCommand creates the four notification channels and starts
 * the alarm, and onDestroy cancels the alarm and unregisters the receiver.
 */
package com.fw.aitracker.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.fw.aitracker.R;
import com.fw.aitracker.activity.DeviceMessage;
import com.fw.aitracker.activity.Home;
import com.fw.aitracker.activity.Main;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebService;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.O)
public class Alert extends Service implements WebService.WebServiceListener {
    /**
     * Request id passed to WebService and checked in onWebServiceReceive to pick which reply is
     * being handled.
     */
    private static int _GetNewWarn = 0;
    private static int _Login = 100;

    AlarmManager alarm;
    PendingIntent pi;

    /**
     * Id of the latest warning recorded, 0 for a new service instance; sent as LastID and reused,
     * offset by 100000, as both notification id and PendingIntent request code.
     */
    private int alarmId;

    private Thread getThread = null;

    private NotificationManager notificationManager;
    private Notification.Builder builder = null;

    /**
     * onWebServiceReceive builds a channel id by appending "_Sound" and then "_Vibration" to
     * channel_Id, so these four strings must stay in step with that suffix order.
     */
    private String channel_Id = "Notification";
    private String channel_Sound_Id = "Notification_Sound";
    private String channel_Vibration_Id = "Notification_Vibration";
    private String channel_Sound_Vibration_Id = "Notification_Sound_Vibration";

    @Override
    public IBinder onBind(Intent arg0) {
        // Started service only; binding is not supported, so null is returned.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The action is specific to this package, so the alarm's broadcast matches the filter
        // registered below.
        String action = getPackageName() + ".MService";
        Intent intent = new Intent();
        intent.setAction(action);
        pi = PendingIntent.getBroadcast(this, 0, intent, 0);
        IntentFilter filter = new IntentFilter();
        filter.addAction(action);
        // Registered here and unregistered in onDestroy; the two calls must stay paired, or
        // unregisterReceiver throws or the receiver leaks.
        registerReceiver(serverBroadcastReceive, filter);
        Intent _intent = new Intent();
        if (AppData.GetInstance(Alert.this).getLoginType() == 0)
            _intent.setClass(Alert.this, Main.class);
        else
            _intent.setClass(Alert.this, Home.class);
        _intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        if (getThread != null)
            try {
                getThread.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        if (alarm != null) {
            // First fire is immediate, then every 20 * 1000 = 20000 ms; RTC_WAKEUP wakes the
            // device. Setting an alarm again with the same PendingIntent replaces the earlier
            // schedule instead of adding a second one.
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 20 * 1000, pi);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 前台服务通知栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+ sound and vibration are fixed per channel, not per notification, so one
            // channel is made for each combination; this one is silent and carries the foreground
            // notification. Creating a channel that already exists does not change its sound or
            // vibration settings.
            NotificationChannel channel = new NotificationChannel(channel_Id, channel_Id, NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(false);
            channel.setShowBadge(false);
            channel.enableVibration(false);
            channel.setSound(null, null);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);

            // No setSound call, so this channel keeps the default notification sound but does not
            // vibrate.
            NotificationChannel channel_Sound = new NotificationChannel(channel_Sound_Id, channel_Sound_Id, NotificationManager.IMPORTANCE_DEFAULT);
            channel_Sound.enableLights(false);
            channel_Sound.setShowBadge(false);
            channel_Sound.enableVibration(false);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel_Sound);

            // Vibration on, sound cleared.
            NotificationChannel channel_Vibration = new NotificationChannel(channel_Vibration_Id, channel_Vibration_Id, NotificationManager.IMPORTANCE_DEFAULT);
            channel_Vibration.enableLights(false);
            channel_Vibration.setShowBadge(false);
            channel_Vibration.enableVibration(true);
            channel_Vibration.setSound(null, null);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel_Vibration);

            // Keeps both the default sound and vibration.
            NotificationChannel channel_Sound_Vibration = new NotificationChannel(channel_Sound_Vibration_Id, channel_Sound_Vibration_Id, NotificationManager.IMPORTANCE_DEFAULT);
            channel_Sound_Vibration.enableLights(false);
            channel_Sound_Vibration.setShowBadge(false);
            channel_Sound_Vibration.enableVibration(true);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel_Sound_Vibration);
        }

        Intent notificationIntent = new Intent(this, Main.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notification = new Notification.Builder(this)
                    .setChannelId(channel_Id)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis())
                    .build();
        else
            notification = new Notification.Builder(this)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis())
                    .build();
        // defaults only takes effect below API 26; on newer versions the silent channel decides.
        notification.defaults = Notification.DEFAULT_VIBRATE;
        // Id 1 keeps the foreground notification apart from warning notifications, which use
        // alarmId + 100000.
        startForeground(1, notification);

        if (getThread != null)
            try {
                getThread.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        if (alarm != null) {
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 20 * 1000, pi);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Removes the foreground notification and every posted warning.
        nm.cancelAll();
        if (alarm != null)
            alarm.cancel(pi);
        if (getThread != null)
            getThread.interrupt();
        unregisterReceiver(serverBroadcastReceive);
        super.onDestroy();
    }

    private BroadcastReceiver serverBroadcastReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("Service.Alert", "BroadcastReceiver");
            // Hands the alarm tick to mhandler, which is bound to the thread that created the
            // service, so the request is set up there rather than inside the receiver.
            mhandler.sendEmptyMessage(0);
        }
    };

    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                // Polling is skipped while the alarm-alert setting is off, but the alarm keeps
                // firing.
                if (AppData.GetInstance(Alert.this).getAlarmAlert()) {
                    // false leaves WebService without a dialog text, so no loading dialog or error
                    // toast appears from this background service.
                    WebService ws = new WebService(Alert.this, _GetNewWarn, false, "GetNewWarn");
                    HashMap<String, Object> property = new HashMap<String, Object>();
                    // 按登录类型，ID为用户ID或设备ID
                    if (AppData.GetInstance(Alert.this).getLoginType() == 0)
                        property.put("ID", AppData.GetInstance(Alert.this).getUserId());
                    else
                        property.put("ID", AppData.GetInstance(Alert.this).getSelectedDevice());
                    // TypeID tells the server which kind of ID was sent: 0 for a user login, any
                    // other value for a device login.
                    property.put("TypeID", AppData.GetInstance(Alert.this).getLoginType());
                    // Id of the last warning this service recorded, 0 before the first one.
                    property.put("LastID", alarmId);
                    property.put("TimeZones", AppData.GetInstance(Alert.this).getTimeZone());
                    property.put("Language", Locale.getDefault().toString());
                    ws.addWebServiceListener(Alert.this);
                    // Returns at once; the request runs on a worker thread, and the reply comes
                    // back through onWebServiceReceive on this handler's thread.
                    ws.SyncGet(property);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onWebServiceReceive(String method, int id, String result) {
        JSONObject jsonObject = null;
        int state = -1;

        try {
            jsonObject = new JSONObject(result);

            // Only GetNewWarn replies are handled; replies with other ids are parsed and then
            // ignored.
            if (id == _GetNewWarn) {
                state = jsonObject.getInt("state");
                // 返回错误状态码时
                if (state != 0) {
                    if (state == 3001)
                        return;
                    try {
                        if (jsonObject.has("id"))
                            alarmId = jsonObject.getInt("id");
                    } catch (JSONException ee) {
                    }
                    return;
                }
                // After this point, a missing deviceID, warnTxt or warnTime throws JSONException
                // and the warning is dropped with no notification, although alarmId has already
                // advanced.
                alarmId = jsonObject.getInt("id");

                builder = new Notification.Builder(Alert.this);
                builder.setSmallIcon(R.drawable.icon).setWhen(System.currentTimeMillis()).setAutoCancel(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Example: with sound and vibration both on, "Notification" + "_Sound" +
                    // "_Vibration" = "Notification_Sound_Vibration", the channel created in
                    // onStartCommand; with both off, the silent base channel is used.
                    String channelId = channel_Id;
                    if (AppData.GetInstance(Alert.this).getAlertSound())
                        channelId += "_Sound";
                    if (AppData.GetInstance(Alert.this).getAlertVibration())
                        channelId += "_Vibration";
                    builder.setChannelId(channelId);
                }

                Intent _intent = new Intent();
                String deviceName = "";
                // For a user login the reply's deviceID goes into the intent and names the device;
                // for a device login no extra is added and the title has no name prefix.
                if (AppData.GetInstance(Alert.this).getLoginType() == 0) {
                    _intent.setClass(Alert.this, DeviceMessage.class);
                    _intent.putExtra("deviceId", jsonObject.getInt("deviceID"));
                    // Stops at the first list item whose id matches. If none match, deviceName
                    // stays empty; an item that fails to parse is skipped.
                    for (int i = 0; i < Application.GetDeviceListArray().length(); i++) {
                        try {
                            JSONObject item = Application.GetDeviceListArray().getJSONObject(i);
                            if (jsonObject.getInt("deviceID") == item.getInt("id")) {
                                deviceName = item.getString("name");
                                break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    _intent.setClass(Alert.this, DeviceMessage.class);
                }
                _intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // Request code alarmId + 100000 gives each warning its own PendingIntent, so
                // FLAG_UPDATE_CURRENT does not overwrite another warning's extras; for example, id
                // 42 gives 100042.
                PendingIntent contentIntent = PendingIntent.getActivity(Alert.this, alarmId + 100000, _intent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(contentIntent);

                // The device name is put directly in front of the warning text, with no separator.
                builder.setContentTitle(deviceName + jsonObject.getString("warnTxt"));
                builder.setContentText(jsonObject.getString("warnTime"));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Reuses the content PendingIntent as the full-screen intent, with the
                    // high-priority flag off.
                    builder.setFullScreenIntent(contentIntent, false);
                }

                Notification n = builder.getNotification();

                // Below API 26 there are no channels, so sound and vibration are set on the
                // notification from the same settings used to pick the channel above.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    if (AppData.GetInstance(Alert.this).getAlertVibration())
                        n.defaults |= Notification.DEFAULT_VIBRATE;
                    if (AppData.GetInstance(Alert.this).getAlertSound())
                        n.defaults |= Notification.DEFAULT_SOUND;
                }

                if (notificationManager != null)
                    notificationManager.notify(alarmId + 100000, n);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
