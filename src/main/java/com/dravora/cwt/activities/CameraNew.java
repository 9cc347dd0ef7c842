/*
 * Scans a barcode with the camera and, when the decoded text contains AppConstants.appName and has
 * at least three space-separated fields, turns it into a NetworkConfig that it returns to the
 * calling activity. onCreate builds the scanner view only when camera permission is already held;
 * otherwise the permission request is started and onRequestPermissionsResult builds the view once
 * permission is granted. onResume creates the view if it is still missing and starts the camera,
 * and onPause stops it. An accepted scan flows from handleResult to handleScanResult, which parses
 * the fields, and then to returnConfig, which stops ConnectionManager, attaches the config to a
 * RESULT_OK intent and finishes.
 */
package com.dravora.cwt.activities;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import com.dravora.cwt.R;
import com.dravora.cwt.SettingsDatabase;
import com.dravora.cwt.network.AppConstants;
import com.dravora.cwt.network.ConnectionManager;
import com.dravora.cwt.network.Endpoint;
import com.dravora.cwt.network.NetworkConfig;
import com.dravora.cwt.views.BarcodeScannerView;

public class CameraNew extends AppCompatActivity implements ZBarScannerView.ResultHandler, ActivityCompat.OnRequestPermissionsResultCallback {

    private BarcodeScannerView scanner;
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult, so the two uses must
     * stay the same value.
     */
    private final int requestCode = 1337;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);


        if (checkCameraPermission()) {
            setupScanner();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // scanner is still null here when permission was missing in onCreate, so the view is built
        // now so that setResultHandler and startCamera have something to act on.
        if (scanner == null) {
            setupScanner();
        }
        scanner.setResultHandler(this); // Register ourselves as a handler for scan results.
        scanner.startCamera(); // Start camera on resume
    }

    @Override
    public void onPause() {
        super.onPause();
        scanner.stopCamera(); // Stop camera on pause
    }



    @Override
    public void handleResult(Result result) {
        // Only results containing AppConstants.appName and at least a host and a port are acted
        // on; anything else is dropped here.
        if (result.getContents().contains(AppConstants.appName) && result.getContents().split(" ").length > 2) {
            handleScanResult(result.getContents());
            // Only an accepted result stops the camera; returnConfig has already called finish by
            // this point.
            scanner.stopCamera();
        }
    }

    /**
     * Returns true only when camera permission is already held. Otherwise it starts the request
     * and returns false, and setup continues in onRequestPermissionsResult.
     */
    private boolean checkCameraPermission() {
        boolean retval = false;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                // No explanation is shown; the permission is requested again.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, requestCode);
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        requestCode);

                // requestCode is an app-defined int constant. The callback method gets
                // the result of the request.
            }
        } else {
            retval = true;
        }
        return retval;
    }

    @Override
    public void onRequestPermissionsResult(int code,
                                           String permissions[], int[] grantResults) {
        switch (code) {
            // This compiles as a case label because requestCode is a final int initialised with a
            // constant.
            case requestCode: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setupScanner();
                }
                return;
            }
        }
    }

    private void setupScanner() {
        // Each call replaces the whole content view and creates a new scanner view, so when both
        // the permission callback and onResume call it, the later view is the one kept in scanner.
        setContentView(R.layout.codescanner);

        ViewGroup contentFrame = (ViewGroup) findViewById(R.id.content_frame);
        scanner = new BarcodeScannerView(this);
        // When the layout has no content_frame, the scanner is created but never added to the
        // screen.
        if (contentFrame != null) {
            contentFrame.addView(scanner);
        }
    }

    public void handleScanResult(String result) {
        if (result.contains(AppConstants.appName)) {
            String[] param = result.split(" ");
            String title = param.length > 3 ? param[3] : "";
            String sniHost = param.length > 4 ? param[4] : "";
            returnConfig(new Endpoint(param[1], SettingsDatabase.parseIntOrDefault(param[2], 9050)), title, sniHost);
        }
    }

    /**
     * Returns the SSID of the connected Wi-Fi network, or an empty string when Wi-Fi is not
     * connected or the reported SSID is empty.
     */
    public String getWifiSsid() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo.isConnected()) {
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();

            if (connectionInfo != null && !connectionInfo.getSSID().isEmpty()) {
                return connectionInfo.getSSID();
            }
        }
        return "";
    }

    protected void returnConfig(Endpoint endpoint, String label, String sniHost) {
        // Stops the current connection before the new config is handed back.
        ConnectionManager.stop();

        // The config name is built by generateUniqueName from the config_newpc string. The current
        // Wi-Fi SSID is stored with the config.
        NetworkConfig config = new NetworkConfig(
                SettingsDatabase.generateUniqueName(getString(R.string.config_newpc), getApplicationContext()),
                endpoint,
                label,
                false,
                true,
                sniHost,
                getWifiSsid());


        Intent data = new Intent();
        // The caller reads the config under this key. Passing it here requires NetworkConfig to be
        // Serializable or Parcelable.
        data.putExtra("CameraNew.EXTRA_CONFIG", config);
        setResult(Activity.RESULT_OK, data);

        finish();
    }
}
