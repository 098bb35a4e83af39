/*
 * Robolectric tests of the Application instance the test runtime creates, of the device list it
 * caches alongside AppData's stored text, and of CrashHandler writing a crash down before handing
 * it on.
 */
package com.fw.gps.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fw.aitracker.Host;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    @Test
    public void startsFromManifestWithCrashHandler() {
        assertSame(RuntimeEnvironment.getApplication(), Application.getInstance());
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void deviceListIsCachedAndReadBackFromStoredText() throws Exception {
        Application app = Application.getInstance();
        JSONArray devices = new JSONObject(Host.DEVICE_LIST).getJSONArray("arr");
        app.SetDeviceListArray(devices, Host.DEVICE_LIST);
        // The same array object is expected back, while AppData keeps the raw text.
        assertSame(devices, Application.GetDeviceListArray());
        assertEquals(Host.DEVICE_LIST, AppData.GetInstance(app).getDeviceListArray());

        // With a null array, GetDeviceListArray is expected to rebuild the list from the stored
        // text, here giving the two devices.
        app.SetDeviceListArray(null, Host.DEVICE_LIST);
        JSONArray read = Application.GetDeviceListArray();
        assertEquals(2, read.length());
        assertEquals("Car B", read.getJSONObject(1).getString("name"));
    }

    @Test
    public void crashIsWrittenDownThenHandedOn() throws Exception {
        Throwable[] handedOn = new Throwable[1];
        // A recording handler becomes the earlier default, so init captures it and the hand-on can
        // be checked.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        CrashHandler.getInstance().init(Application.getInstance());

        Thread thread = new Thread(() -> {
            throw new IllegalStateException("tracker crash");
        });
        thread.start();
        // The handler runs on the dying thread before it ends, so after join both the handed-on
        // exception and the file are in place.
        thread.join();

        assertEquals("tracker crash", handedOn[0].getMessage());
        File[] reports = Application.getInstance().getFilesDir().listFiles();
        // Exactly one file is expected, so the files directory must hold no other report when this
        // test runs.
        assertEquals(1, reports.length);
        assertTrue(new String(Files.readAllBytes(reports[0].toPath()), "UTF-8").contains("IllegalStateException: tracker crash"));
    }
}
