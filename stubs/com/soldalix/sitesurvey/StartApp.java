package com.soldalix.sitesurvey;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import com.soldalix.globals.Globals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command (see README): starts the app under Robolectric as Android would, on a phone with Bluetooth on
 * whose user grants the location permission, with an IWC device stand-in and another device in range. Then it
 * stands in for the page: it makes the page calls read from the file named by -Dcalls, one a line (a method of
 * the object registered as Android, then its argument if it takes one), and prints every script the activity
 * hands to the page, after the app's own log lines.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class StartApp {

    /** Starts MainActivity and grants the location permission it asks for; returns its page. */
    public static Page start() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        return Shadow.extract(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test
    public void run() throws Exception {
        IwcDevice iwc = new IwcDevice("IWC-100", "00:11:22:33:44:55", -60);
        IwcDevice other = new IwcDevice("Headset", "66:77:88:99:AA:BB", -70);
        Page page = start();
        Object android = page.getJavascriptInterface("Android");
        int printed = 0;
        int logged = 0;
        int signal = 40;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] call = line.trim().split(" ", 2);
            if (call[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            if (call.length == 1) {
                android.getClass().getMethod(call[0]).invoke(android);
            } else {
                android.getClass().getMethod(call[0], String.class).invoke(android, call[1]);
            }
            Page.until(1000, () -> false);
            iwc.advertise();
            other.advertise();
            iwc.notify(DeviceCharacteristic.rssi, signal++);
            iwc.notify(DeviceCharacteristic.lowBattery, 0);
            Page.until(1000, () -> false);
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(Globals.logTag);
            for (; logged < logs.size(); logged++) {
                System.out.println("log: " + logs.get(logged).msg);
            }
            for (; printed < page.scripts.size(); printed++) {
                System.out.println(page.scripts.get(printed));
            }
        }
    }
}
