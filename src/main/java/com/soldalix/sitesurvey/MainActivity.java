/*
 * Ties the bundled web page to InovonicsBluetooth. onCreate registers the bridge as the page's
 * Android object and loads the page. It then sends the start-scan message at once before Android
 * 6.0, and otherwise only after the location permission comes back granted. Messages posted to the
 * Handler come back to handleMessage.
 */
package com.soldalix.sitesurvey;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;

import com.soldalix.androidbridge.AndroidBridge;
import com.soldalix.inovonicsbluetooth.InovonicsBluetooth;

/**
 * Shows the web UI and joins it to the device: page calls go through AndroidBridge, and the Handler hands
 * each JSON message of InovonicsBluetooth to the page's receive().
 */
public class MainActivity extends Activity implements Handler.Callback {
    private WebView webView;
    private InovonicsBluetooth inovonicsBluetooth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Handler(this) binds to the main looper, as onCreate runs there, so handleMessage may
        // touch the WebView.
        inovonicsBluetooth = new InovonicsBluetooth(this, new Handler(this));
        AndroidBridge androidBridge = new AndroidBridge();
        androidBridge.setInovonicsBluetooth(inovonicsBluetooth);
        webView.addJavascriptInterface(androidBridge, "Android");
        webView.loadUrl("file:///android_asset/index.html");
        setContentView(webView);
        // Scanning needs the location permission from Android 6.0 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            inovonicsBluetooth.sendUIStartScanMessage();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is empty if the request is cancelled; in that case, or on a denial, no
        // start-scan message is sent.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            inovonicsBluetooth.sendUIStartScanMessage();
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        // The string goes in as raw JavaScript, so it must be a valid expression:
        // {"type":"startScanning"} becomes javascript:receive({"type":"startScanning"}).
        webView.loadUrl("javascript:receive(" + message.getData().getString("message") + ")");
        return true;
    }
}
