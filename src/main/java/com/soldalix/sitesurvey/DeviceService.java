/*
 * One GATT service UUID, parsed once; IwcDevice places the batteryLevel characteristic under it.
 */
package com.soldalix.sitesurvey;

import java.util.UUID;

public enum DeviceService {
    batteryService("0000180f-0000-1000-8000-00805f9b34fb");

    public final UUID uuid;

    DeviceService(String uuid) {
        this.uuid = UUID.fromString(uuid);
    }
}
