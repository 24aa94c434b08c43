package com.soldalix.sitesurvey;

import java.util.UUID;

/**
 * The IWC device's characteristics. name is the JSON key the web UI gets, type says how the value is coded.
 */
public enum DeviceCharacteristic {
    model("00002a24-0000-1000-8000-00805f9b34fb", "string"),
    firmwareRevision("00002a26-0000-1000-8000-00805f9b34fb", "string"),
    hardwareRevision("00002a27-0000-1000-8000-00805f9b34fb", "string"),
    batteryLevel("00002a19-0000-1000-8000-00805f9b34fb", "uint8"),
    lowBattery("5d1c0001-7a3e-4b8e-9f20-3c1a5e0b7d42", "uint8"),
    txid("5d1c0002-7a3e-4b8e-9f20-3c1a5e0b7d42", "uint24"),
    region("5d1c0003-7a3e-4b8e-9f20-3c1a5e0b7d42", "uint8"),
    rssi("5d1c0004-7a3e-4b8e-9f20-3c1a5e0b7d42", "uint8");

    public final UUID uuid;
    public final String name;
    public final String type;

    DeviceCharacteristic(String uuid, String type) {
        this.uuid = UUID.fromString(uuid);
        this.name = name();
        this.type = type;
    }
}
