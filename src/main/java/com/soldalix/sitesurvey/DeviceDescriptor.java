/*
 * One GATT descriptor UUID, parsed once; IwcDevice attaches it to every notifiable characteristic.
 */
package com.soldalix.sitesurvey;

import java.util.UUID;

public enum DeviceDescriptor {
    batteryCharCongif("00002902-0000-1000-8000-00805f9b34fb");

    public final UUID uuid;

    DeviceDescriptor(String uuid) {
        this.uuid = UUID.fromString(uuid);
    }
}
