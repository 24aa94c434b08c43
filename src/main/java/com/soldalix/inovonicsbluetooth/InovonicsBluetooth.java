package com.soldalix.inovonicsbluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.soldalix.globals.Globals;
import com.soldalix.sitesurvey.DeviceCharacteristic;
import com.soldalix.sitesurvey.DeviceDescriptor;
import com.soldalix.sitesurvey.DeviceService;
import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.RxBleDeviceServices;
import com.polidea.rxandroidble.RxBleScanResult;
import com.polidea.rxandroidble.exceptions.BleCannotSetCharacteristicNotificationException;
import com.polidea.rxandroidble.exceptions.BleGattException;
import com.polidea.rxandroidble.exceptions.BleScanException;
import com.polidea.rxandroidble.internal.RxBleLog;

import java.math.BigInteger;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * This is the heavy lifting for communicating with the Inovonics device via Bluetooth through the web UI.
 *
 * To use -
 * Create an InovonicsBluetooth object, passing in an Activity and a Handler. The handler should know how to
 * communicate with the web UI.
 *
 * Scan for the device if necessary using scanForDevices().
 * Connect to the device using connectToDevice(), passing the device, txid and region settings as JSON.
 * Send writable data using setTxid() and setRegion().
 * Disconnect using disconnectFromDevice().
 */
public class InovonicsBluetooth {
    public static final String deviceNamePrefix = "IWC";
    private String deviceName;
    private String macAddress;
    private Activity activity;
    private Timer timer = new Timer();

    private Subscription rxScanSubscription;
    private Subscription connectionSubscription;

    private Handler handler;

    private RxBleClient rxBleClient;
    private RxBleDevice bleDevice;
    private RxBleConnection rxBleConnection;

    public InovonicsBluetooth(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
        rxBleClient = RxBleClient.create(this.activity);
        RxBleClient.setLogLevel(RxBleLog.ERROR);
    }

    //region New Device
    public String newDeviceToJSON(RxBleScanResult result) {
        String deviceName = result.getBleDevice().getName();
        String macAddress = result.getBleDevice().getMacAddress();
        int rssi = result.getRssi();
        try {
            JSONObject jsonResult = new JSONObject();
            jsonResult.put("type", "newDevice");
            jsonResult.put("name", deviceName);
            jsonResult.put("macAddress", macAddress);
            jsonResult.put("rssi", rssi);

            return jsonResult.toString();
        } catch (JSONException e){
            return "";
        }
    }
    //endregion

    //region Device UI Interface
    public void scanForDevices() {
        Log.d(Globals.logTag, "Scanning for devices...");
        this.rxScanSubscription = this.rxBleClient.scanBleDevices()
            .subscribe(result -> {
                    if (isOurDevice(result.getBleDevice().getName())) {
                        Message message = this.handler.obtainMessage();
                        Bundle bundle = new Bundle();
                        bundle.putString("message", newDeviceToJSON(result));
                        message.setData(bundle);
                        this.handler.sendMessage(message);
                    }
                },
                (e) -> {
                    handleException(e);
                }
            );
    }

    public void stopScanning() {
        if (this.rxScanSubscription != null) {
            Log.d(Globals.logTag, "Discontinuing scanning...");
            this.rxScanSubscription.unsubscribe();
            this.rxScanSubscription = null;
        }
    }

    public void sendUIStartScanMessage() {
        JSONObject message = new JSONObject();
        try {
            message.put("type", "startScanning");
        } catch (JSONException e) {
        }
        sendJson(message);
    }

    public void sendDisconnectMessage() {
        JSONObject message = new JSONObject();
        try {
            message.put("type", "disconnectFromDevice");
            message.put("macAddress", this.macAddress);
        } catch (JSONException e) {
        }
        sendJson(message);
    }
    public void connectToDevice(String settings) {
        Log.d(Globals.logTag, "Settings are: " + settings);
        JSONObject newDevice = null;
        String txid = "";
        String region = "";
        String localMacAddress = "";
        try {
            newDevice = new JSONObject(settings);
            try {
                localMacAddress = newDevice.getJSONObject("device").getString("macAddress");
                txid = newDevice.optString("txid");
                region = newDevice.optString("region");
            } catch (Exception e ) {
                handleException(e);
                return;
            }
        } catch (Exception e) {
            handleException(e);
            return;
        }
        Log.d(Globals.logTag, "MAC address: " + this.macAddress);
        Log.d(Globals.logTag, "LOCAL MAC address: " + localMacAddress);
        if (!localMacAddress.equals(this.macAddress)) {
            // Drop any existing connection before switching to the requested device
            if (isConnected()) {
                this.disconnectFromDevice();
            }
            this.bleDevice = this.rxBleClient.getBleDevice(localMacAddress);

            try {
                this.deviceName = newDevice.getJSONObject("device").getString("name");
            } catch (Exception e) {

            }
            Log.d(Globals.logTag, "Connecting to device with MAC address: " + localMacAddress);
            final String localMacAddressLambda = localMacAddress;
            final String lambdaTxid = txid;
            final String lambdaRegion = region;
            this.connectionSubscription = this.bleDevice.establishConnection(this.activity, false)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            (RxBleConnection connection) -> {
                                this.rxBleConnection = connection;

                                this.setMacAddress(localMacAddressLambda);
                                JSONObject deviceDetails = new JSONObject();
                                try {
                                    deviceDetails.put("type", "connectedDevice");
                                    deviceDetails.put("name", this.deviceName);
                                    deviceDetails.put("macAddress", localMacAddressLambda);
                                } catch (JSONException e) {
                                    Log.d(Globals.logTag, "JSONException");
                                }
                                Log.d(Globals.logTag, "Connected to device with MAC address: " + localMacAddressLambda);
                                this.sendJson(deviceDetails);
                                this.readCharacteristic(DeviceCharacteristic.model, true);
                                this.readCharacteristic(DeviceCharacteristic.lowBattery, true);
                                this.readCharacteristic(DeviceCharacteristic.hardwareRevision, true);
                                this.readCharacteristic(DeviceCharacteristic.firmwareRevision, true);
                                this.timer = new Timer();
                                this.timer.scheduleAtFixedRate(new TimerTask() {
                                    @Override
                                    public void run()
                                    {
                                        InovonicsBluetooth.this.readCharacteristic(DeviceCharacteristic.batteryLevel, true);
                                    }
                                },0, 30000);
                                this.setTxid(lambdaTxid);
                                this.setRegion(lambdaRegion);
                                this.subscribeToCharacteristic(DeviceCharacteristic.rssi);
                                this.subscribeToCharacteristic(DeviceCharacteristic.lowBattery);

                                rxBleConnection.writeDescriptor(DeviceService.batteryService.uuid, DeviceCharacteristic.batteryLevel.uuid, DeviceDescriptor.batteryCharCongif.uuid, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                                    .subscribe(
                                            (byte[] bytes) -> {
                                                Log.d(Globals.logTag, "WORKING!!!");
                                            },
                                            this::handleException);
                            },
                            this::onConnectionFailure);
        } else {
            Log.d(Globals.logTag, "NOT ATTEMPTING CONNECTION");
        }
    }

    public void disconnectFromDevice() {
        Log.d(Globals.logTag, "Attempting Disconnect...");
        timer.cancel();
        timer.purge();
        if (isConnected()) {
            Log.d(Globals.logTag, "Actually Disconnecting...");
            this.connectionSubscription.unsubscribe();
            this.bleDevice = null;
            this.sendDisconnectMessage();
            this.setMacAddress(null);
        }
    }

    private boolean isConnected() {
        return (this.bleDevice != null && this.bleDevice.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED);
    }

    private void onConnectionFailure(Throwable throwable) {
        this.timer.cancel();
        this.sendDisconnectMessage();
        this.setMacAddress(null);
        handleException(throwable);
    }

    public void setMacAddress(String newMacAddress) {
        this.macAddress = newMacAddress;
    }
    public void setTxid(String txid) {
        try {
            long txidValue = Long.valueOf(txid);
            Log.d(Globals.logTag, "Setting TXID to " + txid);
            writeCharacteristic(DeviceCharacteristic.txid, txidValue);
            readCharacteristic(DeviceCharacteristic.txid);
        } catch (Exception e) {
            Log.d(Globals.logTag, "Not setting TXID. Invalid TXID supplied: " + txid);
        }

    }

    public void setRegion(String region) {
        Log.d(Globals.logTag, "Setting region to " + region);
        long regionValue = 0;
        switch(region) {
            case "AU":
                regionValue = 1;
                break;
            case "NZ":
                regionValue = 2;
                break;
        }

        writeCharacteristic(DeviceCharacteristic.region, regionValue);
        readCharacteristic(DeviceCharacteristic.region);
    }

    private void sendJson(JSONObject json) {
        Message message = this.handler.obtainMessage();
        Bundle bundle = new Bundle();
        Log.d(Globals.logTag, json.toString());
        bundle.putString("message", json.toString());
        message.setData(bundle);
        this.handler.sendMessage(message);
    }

    private void listCharacteristics() {
        this.rxBleConnection.discoverServices()
                .subscribe(
                    (RxBleDeviceServices services) -> {
                        for (BluetoothGattService service: services.getBluetoothGattServices()) {
                            Log.d(Globals.logTag, "service uuid is " + service.getUuid());
                            for (BluetoothGattCharacteristic characteristic: service.getCharacteristics()) {
                                Log.d(Globals.logTag, "characteristic uuid is " + characteristic.getUuid());
                            }
                        }
                    });
    }

    private void subscribeToCharacteristic(final DeviceCharacteristic characteristic) {
        if (isConnected()) {
            this.rxBleConnection.setupNotification(characteristic.uuid)
                    .flatMap(notificationObservable -> notificationObservable) // Flattens the notification setup into the stream of notified values.
                    .subscribe(bytes -> {
                        switch (characteristic) {
                            case rssi:
                                handleNewRSSI(bytes);
                                break;
                            case lowBattery:
                                handleNewLowBattery(bytes);
                                break;
                        }
                    },
                            this::handleException);
        }
    }

    private void handleNewRSSI(byte[] bytes) {
        JSONObject message = new JSONObject();
        try {
            message.put("type", "newSignalStrength");
            message.put("level", new BigInteger(1, bytes).longValue());
        } catch (JSONException e) {
            Log.d(Globals.logTag, "RSSI JSON ERROR");
        }
        Log.d(Globals.logTag, "New Signal");
        sendJson(message);
    }

    private void handleNewLowBattery(byte[] bytes) {
        JSONObject message = new JSONObject();
        try {
            message.put("type", "lowBattery");
            message.put("lowBattery", new BigInteger(1, bytes).longValue());
        } catch (JSONException e) {
        }
        sendJson(message);
    }

    private void readCharacteristic(final DeviceCharacteristic characteristic) {
        readCharacteristic(characteristic, false);
    }
    private void readCharacteristic(final DeviceCharacteristic characteristic, final Boolean sendMessage) {
        if (this.rxBleClient.getBleDevice(macAddress).getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED) {
            this.rxBleConnection.readCharacteristic(characteristic.uuid)
                    .subscribe(bytes -> {
                        Log.d(Globals.logTag, "Value of " + characteristic.name + " is " + this.bytes2string(characteristic, bytes));
                        if (sendMessage) {
                            JSONObject message = new JSONObject();
                            try {
                                message.put("type", characteristic.name);
                                if (characteristic == DeviceCharacteristic.firmwareRevision) {
                                    message.put(characteristic.name, this.bytes2string(characteristic, bytes).replace("\u0000", ""));
                                } else {
                                    message.put(characteristic.name, this.bytes2string(characteristic, bytes));
                                }
                            } catch (JSONException e) {
                            }
                            sendJson(message);
                        }
                    },
                    this::handleException);

        }
    }

    private void writeCharacteristic(final DeviceCharacteristic characteristic, final long value) {
        if (this.rxBleClient.getBleDevice(macAddress).getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED) {
            this.rxBleConnection.writeCharacteristic(characteristic.uuid, long2bytes(characteristic, value))
                    .subscribe(bytes -> {
                    },
                            this::handleException);

        }
    }

    private byte[] long2bytes(DeviceCharacteristic characteristic, long value) {
        switch (characteristic.type) {
            case "uint8":
                return new byte[]{
                        (byte) (value)
                };
            case "uint24":
                return new byte[]{
                        (byte) (value >>> 16), (byte) (value >>> 8), (byte) value
                };
        }

        return new byte[0];
    }

    private String bytes2string(DeviceCharacteristic characteristic, byte[] value) {
        switch (characteristic.type) {
            case "string":
                return new String(value);
        }

        return new BigInteger(1, value).toString();
    }

    //endregion

    //region Utility

    private String getServiceType(BluetoothGattService service) {
        return (service.getType() == BluetoothGattService.SERVICE_TYPE_PRIMARY) ? "primary" : "secondary";
    }

    private boolean isCharacteristicNotifiable(BluetoothGattCharacteristic characteristic) {
        return (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
    }

    private boolean isCharacteristicReadable(BluetoothGattCharacteristic characteristic) {
        return ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0);
    }

    private boolean isCharacteristicWriteable(BluetoothGattCharacteristic characteristic) {
        return ((characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0);
    }

    boolean isOurDevice(String deviceToCompare) {
        return ((deviceToCompare != null) && (Pattern.matches("^IWC.*", deviceToCompare)));
    }
    //endregion
    //region Exception Handling
    private void handleException(Throwable throwable) {

        Log.d(Globals.logTag, "Exception: " +
                throwable.getClass() + ": " +
                throwable.getMessage() + ": " +
                throwable.getCause() + "\n" +
                Log.getStackTraceString(throwable));

        switch (throwable.getClass().getName()) {

            case "com.polidea.rxandroidble.exceptions.BleScanException":
                handleBleScanException((BleScanException) throwable);
                break;

            case "com.polidea.rxandroidble.exceptions.BleGattException":
                handleBleGattException((BleGattException) throwable);
                break;

            case "com.polidea.rxandroidble.exceptions.BleCannotSetCharacteristicNotificationException":
                handleBleCannotSetCharacteristicNotificationException((BleCannotSetCharacteristicNotificationException) throwable);
                break;

        }
    }

    private void handleBleScanException(BleScanException bleScanException) {
        switch (bleScanException.getReason()) {
            case BleScanException.BLUETOOTH_NOT_AVAILABLE:
                Log.d(Globals.logTag, "Bluetooth is not available");
                break;

            case BleScanException.BLUETOOTH_DISABLED:
                Log.d(Globals.logTag, "Enable bluetooth and try again");
                break;

            case BleScanException.LOCATION_PERMISSION_MISSING:
                Log.d(Globals.logTag, "On Android 6.0 location permission is required.");
                break;

            case BleScanException.LOCATION_SERVICES_DISABLED:
                Log.d(Globals.logTag, "Location services needs to be enabled on Android 6.0");
                break;

            case BleScanException.BLUETOOTH_CANNOT_START:
            default:
                Log.d(Globals.logTag, "Unable to start scanning");
                break;
        }
    }

    private void handleBleGattException(BleGattException gattException) {
        Log.d(Globals.logTag, gattException.toString());
        Log.d(Globals.logTag, "Received BLE GATT exception code: 0x" + Integer.toHexString(gattException.getStatus())
                + ".\n Refer to the following URL for more information:\n" + "https://android.googlesource.com/platform/external/bluetooth/bluedroid/+/android-5.1.0_r1/stack/include/gatt_api.h");
    }

    private void handleBleCannotSetCharacteristicNotificationException(BleCannotSetCharacteristicNotificationException exception) {
        Log.d(Globals.logTag, exception.toString());
    }

    //endregion
}
