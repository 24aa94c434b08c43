/*
 * Exposes Bluetooth controls to JavaScript in a WebView through @JavascriptInterface methods, each
 * forwarding its arguments unchanged to one InovonicsBluetooth instance. setInovonicsBluetooth
 * must run before any script call, or the field is still null and the call throws.
 */
package com.soldalix.androidbridge;

import android.webkit.JavascriptInterface;

import com.soldalix.inovonicsbluetooth.InovonicsBluetooth;

public class AndroidBridge {
    private InovonicsBluetooth inovonicsBluetooth;

    public void setInovonicsBluetooth ( InovonicsBluetooth inovonicsBluetooth ) {
        this.inovonicsBluetooth = inovonicsBluetooth;
    }

    @JavascriptInterface
    public void setTxid (String txid) {
        this.inovonicsBluetooth.setTxid(txid);
    }

    @JavascriptInterface
    public void setRegion (String region) {
        this.inovonicsBluetooth.setRegion(region);
    }

    @JavascriptInterface
    public void scanForDevices() {
        this.inovonicsBluetooth.scanForDevices();
    }

    @JavascriptInterface
    public void stopScanning() {
        this.inovonicsBluetooth.stopScanning();
    }

    @JavascriptInterface
    public void connectToDevice(String settings) {
        this.inovonicsBluetooth.connectToDevice(settings);
    }

    @JavascriptInterface
    public void disconnectFromDevice() {
        this.inovonicsBluetooth.disconnectFromDevice();
    }

}
