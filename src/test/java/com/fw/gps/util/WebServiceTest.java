package com.fw.gps.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.fw.aitracker.Host;
import com.fw.aitracker.R;
import com.fw.aitracker.activity.Home;
import com.sun.net.httpserver.HttpServer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

    private HttpServer server;
    private Activity activity;
    /**
     * Holds name#id, the result and the delivering thread; the listener writes them and idleUntil
     * polls them.
     */
    private final Object[] received = new Object[3];

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
        activity = Robolectric.buildActivity(Home.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private HashMap<String, Object> newWarnOfUser7() {
        // Parameters as TrackerServer reads them. TypeID 0 selects user 7's devices, LastID 0
        // admits any warning id above 0, and TimeZones sets the offset of warnTime.
        return new HashMap<String, Object>(Map.of("ID", 7, "TypeID", 0, "LastID", 0, "TimeZones", "+08:00", "Language", "en_US"));
    }

    private void listen(WebService ws) {
        ws.addWebServiceListener((name, id, result) -> {
            received[0] = name + "#" + id;
            received[1] = result;
            received[2] = Thread.currentThread();
        });
    }

    private static boolean dialogDismissed() {
        // True only after a dialog was shown and then closed; if no dialog was ever shown, it
        // stays false.
        return ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing();
    }

    @Test
    public void syncGetHandsResultOnMainThreadBehindLoadingDialog() throws Exception {
        WebService ws = new WebService(activity, 5, "Checking warnings", "GetNewWarn");
        listen(ws);
        ws.SyncGet(newWarnOfUser7());
        // Both the delivery and the dialog's dismissal must happen within 5 seconds.
        assertTrue(Host.idleUntil(() -> received[2] != null && dialogDismissed(), 5000));

        assertEquals("GetNewWarn#5", received[0]);
        JSONObject warn = new JSONObject((String) received[1]);
        assertEquals(1, warn.getInt("id"));
        assertEquals("2026-12-01 16:00:00", warn.getString("warnTime"));
        assertSame(Looper.getMainLooper().getThread(), received[2]);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Checking warnings", ((TextView) dialog.findViewById(R.id.tipTextView)).getText().toString());
    }

    @Test
    public void syncGetReturnByThreadHandsResultOnWorker() throws Exception {
        WebService ws = new WebService(activity, 1, false, "GetNewWarn");
        listen(ws);
        ws.SyncGetReturnByThread(newWarnOfUser7());
        assertTrue(Host.idleUntil(() -> received[2] != null, 5000));

        assertEquals(0, new JSONObject((String) received[1]).getInt("state"));
        assertNotSame(Looper.getMainLooper().getThread(), received[2]);
        assertNull(ShadowDialog.getLatestDialog());
        ((Thread) received[2]).join(5000);
        assertFalse("the worker ends once the result is handed on", ((Thread) received[2]).isAlive());
    }

    @Test
    public void serverDownGivesNullAndToastsInternetError() throws Exception {
        server.stop(0);
        WebService ws = new WebService(activity, 2, true, "GetNewWarn");
        listen(ws);
        ws.SyncGet(newWarnOfUser7());
        assertTrue(Host.idleUntil(() -> received[2] != null && ShadowToast.getLatestToast() != null && dialogDismissed(), 5000));

        assertNull(received[1]);
        assertEquals(activity.getString(R.string.waring_internet_error), ShadowToast.getTextOfLatestToast());
    }
}
