package com.soldalix.sitesurvey;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for an IWC Bluetooth LE device, which can't be had here. Built on Robolectric's Bluetooth shadows:
 * it advertises to the scan callbacks the app registered, answers the app's connection with its GATT services,
 * keeps each characteristic's value (a read returns what is stored or was last written), and sends
 * notifications of the characteristics whose notifications the app enabled.
 */
public class IwcDevice {
    private static final UUID deviceInformationService = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID iwcService = UUID.fromString("5d1c0000-7a3e-4b8e-9f20-3c1a5e0b7d42");
    private static final int read = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    final BluetoothDevice device;
    final String macAddress;
    BluetoothGatt gatt;
    private final int rssi;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Map<DeviceCharacteristic, BluetoothGattCharacteristic> characteristics = new EnumMap<>(DeviceCharacteristic.class);

    public IwcDevice(String name, String macAddress, int rssi) {
        this.macAddress = macAddress;
        this.rssi = rssi;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connect);

        BluetoothGattService information = service(deviceInformationService);
        add(information, DeviceCharacteristic.model, read, "IWC-SS".getBytes(StandardCharsets.US_ASCII));
        add(information, DeviceCharacteristic.hardwareRevision, read, "B".getBytes(StandardCharsets.US_ASCII));
        add(information, DeviceCharacteristic.firmwareRevision, read, "1.0.2\0\0".getBytes(StandardCharsets.US_ASCII));
        add(service(DeviceService.batteryService.uuid), DeviceCharacteristic.batteryLevel, read | notify, new byte[]{87});
        BluetoothGattService iwc = service(iwcService);
        add(iwc, DeviceCharacteristic.lowBattery, read | notify, new byte[]{0});
        add(iwc, DeviceCharacteristic.txid, read | write, new byte[]{0, 0, 0});
        add(iwc, DeviceCharacteristic.region, read | write, new byte[]{0});
        add(iwc, DeviceCharacteristic.rssi, notify, new byte[]{0});
    }

    private BluetoothGattService service(UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    private void add(BluetoothGattService service, DeviceCharacteristic deviceCharacteristic, int properties, byte[] value) {
        int permissions = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(deviceCharacteristic.uuid, properties, permissions);
        characteristic.setValue(value);
        if ((properties & notify) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(DeviceDescriptor.batteryCharCongif.uuid, permissions));
        }
        service.addCharacteristic(characteristic);
        characteristics.put(deviceCharacteristic, characteristic);
    }

    private void connect(BluetoothGatt gatt) {
        this.gatt = gatt;
        services.forEach(shadowOf(gatt)::addDiscoverableService);
        characteristics.values().forEach(shadowOf(gatt)::allowCharacteristicNotification);
        shadowOf(gatt).notifyConnection(macAddress);
    }

    /** One advertisement to every scan the app has running; false when none is. */
    public boolean advertise() {
        List<BluetoothAdapter.LeScanCallback> scans = new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks());
        scans.forEach(callback -> callback.onLeScan(device, rssi, new byte[0]));
        return !scans.isEmpty();
    }

    public byte[] value(DeviceCharacteristic characteristic) {
        return characteristics.get(characteristic).getValue();
    }

    /** Stores a new value and, while connected to the app that enabled its notifications, notifies the app of it. */
    public void notify(DeviceCharacteristic deviceCharacteristic, int value) {
        BluetoothGattCharacteristic characteristic = characteristics.get(deviceCharacteristic);
        characteristic.setValue(new byte[]{(byte) value});
        if (gatt != null && shadowOf(gatt).isConnected() && notifying(deviceCharacteristic)) {
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        }
    }

    /** Whether the app has written its client characteristic configuration to enable notifications. */
    public boolean notifying(DeviceCharacteristic characteristic) {
        byte[] configuration = characteristics.get(characteristic).getDescriptor(DeviceDescriptor.batteryCharCongif.uuid).getValue();
        return Arrays.equals(configuration, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }
}
