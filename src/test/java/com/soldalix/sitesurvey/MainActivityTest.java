package com.soldalix.sitesurvey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.soldalix.androidbridge.AndroidBridge;
import com.soldalix.globals.Globals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Every job of the page, from MainActivity through the bridge and the real RxAndroidBle to the IWC device stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class MainActivityTest {
    /**
     * TXID 1234567 as three big-endian bytes: 1234567 = 0x12D687.
     */
    private static final byte[] txid1234567 = {0x12, (byte) 0xD6, (byte) 0x87};
    private IwcDevice device;
    private Page page;
    private AndroidBridge android;

    @Before
    public void start() {
        device = new IwcDevice("IWC-100", "00:11:22:33:44:55", -60);
        page = StartApp.start();
        // This is the object MainActivity registered as Android, so calls on it reach the
        // activity's own InovonicsBluetooth.
        android = (AndroidBridge) page.getJavascriptInterface("Android");
    }

    /**
     * Returns only once the page has the connectedDevice message and the device holds txid
     * 1234567, region 1 and battery notifications; later steps rely on that state.
     */
    private void connect(IwcDevice iwc) {
        String device = "{\"name\":\"" + iwc.device.getName() + "\",\"macAddress\":\"" + iwc.macAddress + "\"}";
        android.connectToDevice("{\"device\":" + device + ",\"txid\":\"1234567\",\"region\":\"AU\"}");
        // substring(1) drops the device object's opening brace, so the expected text is
        // receive({"type":"connectedDevice","name":"IWC-100","macAddress":"00:11:22:33:44:55"}).
        assertNotNull(page.await("receive({\"type\":\"connectedDevice\"," + device.substring(1) + ")"));
        // Page calls made before the settings are written would race with them
        assertTrue(Page.until(10000, () -> Arrays.equals(txid1234567, iwc.value(DeviceCharacteristic.txid))
                && iwc.value(DeviceCharacteristic.region)[0] == 1 && iwc.notifying(DeviceCharacteristic.batteryLevel)));
    }

    /**
     * Exact match against any message logged so far under Globals.logTag, so a message logged by
     * an earlier call still counts.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag(Globals.logTag).stream().anyMatch(log -> log.msg.equals(message));
    }

    /**
     * Counts recorded scripts containing the fragment, the loaded page URL included; used where a
     * message must appear a set number of times.
     */
    private long count(String fragment) {
        return page.scripts.stream().filter(script -> script.contains(fragment)).count();
    }

    @Test
    public void startShowsThePageWithTheBridgeAndAsksItToScan() {
        // The first loadUrl is the page itself, before any receive script.
        assertEquals("file:///android_asset/index.html", page.scripts.get(0));
        assertNotNull(android);
        assertNotNull(page.await("javascript:receive({\"type\":\"startScanning\"})"));
    }

    @Test
    public void scanReportsIwcDevicesOnlyAndNothingWithBluetoothOff() {
        IwcDevice other = new IwcDevice("Headset", "66:77:88:99:AA:BB", -70);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        android.scanForDevices();
        assertTrue(Page.until(10000, () -> logged("Enable bluetooth and try again")));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        android.scanForDevices();
        // The non-short-circuit & makes both devices advertise on every poll, even while the first
        // returns false.
        assertTrue(Page.until(10000, () -> other.advertise() & device.advertise()));
        assertEquals("javascript:receive({\"type\":\"newDevice\",\"name\":\"IWC-100\",\"macAddress\":\"00:11:22:33:44:55\",\"rssi\":-60})",
                page.await("newDevice"));
        // The Headset advertised to the same scan, so no script naming it shows the app left it
        // out.
        assertEquals(0, count("Headset"));
    }

    @Test
    public void stopScanningEndsTheScan() {
        android.scanForDevices();
        // advertise returns true only once a scan callback is registered, so this waits for the
        // scan to start.
        assertTrue(Page.until(10000, device::advertise));
        android.stopScanning();
        assertTrue(Page.until(10000, () -> !device.advertise()));
    }

    @Test
    public void connectReadsTheDeviceWritesItsSettingsAndForwardsNotifications() {
        connect(device);
        // The read values arrive as strings, and the firmware stored as "1.0.2\0\0" must reach the
        // page without its trailing zero bytes.
        for (String message : new String[]{"{\"type\":\"model\",\"model\":\"IWC-SS\"}", "{\"type\":\"lowBattery\",\"lowBattery\":\"0\"}",
                "{\"type\":\"hardwareRevision\",\"hardwareRevision\":\"B\"}", "{\"type\":\"firmwareRevision\",\"firmwareRevision\":\"1.0.2\"}",
                "{\"type\":\"batteryLevel\",\"batteryLevel\":\"87\"}"}) {
            assertNotNull(message, page.await(message));
        }
        // The steps run on every poll, so the rssi notification repeats until the app, having
        // enabled rssi notifications, forwards it.
        assertNotNull(page.await("{\"type\":\"newSignalStrength\",\"level\":42}", () -> device.notify(DeviceCharacteristic.rssi, 42)));
        // A notified lowBattery arrives as the number 1, unlike the string "0" read at connect.
        assertNotNull(page.await("{\"type\":\"lowBattery\",\"lowBattery\":1}", () -> device.notify(DeviceCharacteristic.lowBattery, 1)));
    }

    @Test
    public void connectingAgainKeepsTheDeviceAndAnotherDropsIt() {
        connect(device);
        // Reconnecting the same device must not drop it; only switching to the second sends one
        // disconnectFromDevice, for the first address.
        connect(device);
        IwcDevice second = new IwcDevice("IWC-200", "00:11:22:33:44:66", -50);
        connect(second);
        assertNotNull(page.await("{\"type\":\"disconnectFromDevice\",\"macAddress\":\"00:11:22:33:44:55\"}"));
        assertEquals(1, count("disconnectFromDevice"));
        // One GATT on the first device shows that the repeat connect opened no second connection.
        assertEquals(1, shadowOf(device.device).getBluetoothGatts().size());
    }

    @Test
    public void setTxidWritesNumbersOnly() {
        connect(device);
        android.setTxid("7654321");
        // 7654321 = 0x74CBB1, big-endian.
        byte[] txid7654321 = {0x74, (byte) 0xCB, (byte) 0xB1};
        assertTrue(Page.until(10000, () -> Arrays.equals(txid7654321, device.value(DeviceCharacteristic.txid)) && logged("Value of txid is 7654321")));

        // Empty and non-digit TXIDs must leave the stored value alone; the region write after them
        // is waited on so that these calls have had their turn.
        android.setTxid("");
        android.setTxid("12ab");
        android.setRegion("NZ");
        assertTrue(Page.until(10000, () -> device.value(DeviceCharacteristic.region)[0] == 2));
        assertArrayEquals(txid7654321, device.value(DeviceCharacteristic.txid));
        // The message ends at the colon, so this exact match comes from the empty TXID.
        assertTrue(logged("Not setting TXID. Invalid TXID supplied: "));
    }

    @Test
    public void setRegionWritesOneForAuTwoForNzAndZeroForOthers() {
        connect(device);
        for (String region : new String[]{"NZ", "US", "AU"}) {
            android.setRegion(region);
            // Expected byte is the index in US, AU, NZ: US 0, AU 1, NZ 2. Since connect left AU's
            // 1, starting with NZ means every step changes the value.
            int expected = Arrays.asList("US", "AU", "NZ").indexOf(region);
            assertTrue(region, Page.until(10000, () -> device.value(DeviceCharacteristic.region)[0] == expected && logged("Value of region is " + expected)));
        }
    }

    @Test
    public void disconnectClosesTheConnectionAndTellsThePage() {
        connect(device);
        android.disconnectFromDevice();
        assertNotNull(page.await("{\"type\":\"disconnectFromDevice\",\"macAddress\":\"00:11:22:33:44:55\"}"));
        // device.gatt is the GATT the app opened, captured by IwcDevice's connection interceptor;
        // it must end closed, not just disconnected.
        assertTrue(Page.until(10000, () -> shadowOf(device.gatt).isClosed()));

        // A dropped link tells the page too, and the device can be connected again
        connect(device);
        // The count includes the first connectedDevice, so 2 means the reconnect was reported.
        assertTrue(Page.until(10000, () -> count("connectedDevice") == 2));
        // The device drops the link with no page call behind it.
        shadowOf(device.gatt).notifyDisconnection(device.macAddress);
        // Two counts the disconnect from disconnectFromDevice above plus this drop.
        assertTrue(Page.until(10000, () -> count("disconnectFromDevice") == 2));
        connect(device);
        assertTrue(Page.until(10000, () -> count("connectedDevice") == 3));
    }
}
