/*
 * Drives the QR scanner screen CameraNew against Robolectric's shadow camera. SettingsActivity
 * starts the scanner for a result after an advice dialog, and fake preview frames holding QR codes
 * are fed to the camera's preview callback. The scanner's result is then handed back to the
 * settings screen to become a saved config. Frames are built to the camera's own preview size so
 * the scanner decodes them as it would real ones. The scanner must also wait for the camera
 * permission, ignore codes that are not the app's, and release the camera when it finishes or
 * pauses.
 */
package com.dravora.cwt.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dravora.cwt.AppTest;
import com.dravora.cwt.R;
import com.dravora.cwt.SettingsDatabase;
import com.dravora.cwt.network.NetworkConfig;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

public class CameraNewTest extends AppTest {

    // The camera the scanner view of the screen opened.
    private static Camera camera(Activity activity) {
        // Reads the private camera field of the first child of content_frame, which exists only
        // once the scanner view has been created.
        return ReflectionHelpers.getField(((ViewGroup) activity.findViewById(R.id.content_frame)).getChildAt(0), "camera");
    }

    // A Y800 preview frame of the camera's size, holding a QR code of the text (none when null).
    private static void showFrame(Camera camera, String text) throws Exception {
        // One byte per pixel, all set to 255 (white); the code is drawn black in a height by
        // height square at the top left, using width as the row stride, so the preview must be at
        // least as wide as it is high.
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height];
        java.util.Arrays.fill(frame, (byte) 255);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
            for (int y = 0; y < size.height; y++) {
                for (int x = 0; x < size.height; x++) {
                    frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }

    private static void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the click's handlers, including any activity start, run before
        // the test checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aScannedCodeBecomesASavedConfig() throws Exception {
        // The phone is on a Wi-Fi network named Home, whose SSID ends up in the saved config.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Home");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.scan).performClick();
        // The scan button first shows an advice dialog; only its OK starts the scanner for a
        // result.
        pressOk();
        Intent scan = shadowOf(settings).getNextStartedActivityForResult().intent;

        Activity scanner = Robolectric.buildActivity(CameraNew.class, scan).setup().get();
        Camera camera = camera(scanner);
        // A code is accepted when it starts with rmcapplication followed by host, port and two
        // more fields; the checks right after show the scanner has finished and released the
        // camera by the time invokePreviewCallback returns.
        showFrame(camera, "rmcapplication 127.0.0.1 9050 secret sni.example");
        assertTrue(scanner.isFinishing());
        assertTrue(shadowOf(camera).isReleased());
        // The result is passed back by hand, since Robolectric does not deliver it to the settings
        // screen on its own.
        shadowOf(settings).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

        // With no configs saved, the scanned one is stored under the generated name New PC; host
        // and port form the endpoint, the next two fields come back from getAddress and
        // getPassword in that order, and getSecret holds the connected SSID.
        NetworkConfig config = SettingsDatabase.getConfig("New PC", app);
        assertEquals("127.0.0.1:9050", config.getEndpoint().toString());
        assertEquals("secret", config.getAddress());
        assertEquals("sni.example", config.getPassword());
        assertEquals(wifi.getSSID(), config.getSecret());
        assertEquals("127.0.0.1:9050", ((EditText) settings.findViewById(R.id.endpoint)).getText().toString());
    }

    @Test
    public void withoutWifiTheAdviceOnlyCloses() {
        // On a mobile network the advice dialog's OK only closes it and starts nothing.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.scan).performClick();
        pressOk();
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void theScannerWaitsForPermissionAndForACodeOfTheApp() throws Exception {
        // Camera permission is denied with a rationale to show, so creating the scanner must
        // request it and build no scanner view yet.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        ActivityController<CameraNew> controller = Robolectric.buildActivity(CameraNew.class).create();
        CameraNew scanner = controller.get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(scanner.findViewById(R.id.content_frame));
        // Granting through the callback, then starting and resuming, opens the camera and starts
        // the preview.
        scanner.onRequestPermissionsResult(1337, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        controller.start().resume();
        Camera camera = camera(scanner);
        assertTrue(shadowOf(camera).isPreviewing());

        // A blank frame, a foreign code and an app code with too few fields are all ignored,
        // leaving the scanner open with the camera held.
        showFrame(camera, null);
        showFrame(camera, "some other code");
        showFrame(camera, "rmcapplication 127.0.0.1");
        assertFalse(scanner.isFinishing());
        assertFalse(shadowOf(camera).isReleased());
        // Pausing releases the camera even though no code was accepted.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
    }
}
