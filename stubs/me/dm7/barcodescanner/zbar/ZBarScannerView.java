// Stand-in for the barcode scanner library's camera view base (not served here): a FrameLayout
// that opens android.hardware.Camera and hands preview frames to its subclass, which decodes them.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.hardware.Camera;
import android.widget.FrameLayout;

import java.util.Arrays;
import java.util.Collection;

public abstract class ZBarScannerView extends FrameLayout implements Camera.PreviewCallback {
    private Camera camera;

    public ZBarScannerView(Context context) {
        super(context);
        setupScanner();
    }

    // Setup hook, called from the constructor: the subclass builds its scanner here.
    public abstract void setupScanner();

    // Starts the camera and asks for one preview frame.
    public void startCamera() {
        // Opens the camera synchronously and shows no preview surface; the real view opens it on a
        // background thread and draws the preview.
        camera = Camera.open();
        if (camera != null) {
            camera.startPreview();
            camera.setOneShotPreviewCallback(this);
        }
    }

    // Stops and releases the camera.
    public void stopCamera() {
        if (camera != null) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    // The formats the scanner stand-in decodes.
    public Collection<BarcodeFormat> getFormats() {
        return Arrays.asList(BarcodeFormat.values());
    }

    // Receives scan results.
    public interface ResultHandler {
        void handleResult(Result result);
    }
}
