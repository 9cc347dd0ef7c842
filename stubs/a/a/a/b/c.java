// Stand-in for the barcode scanner library's camera view base (not served here): a FrameLayout
// that opens android.hardware.Camera and hands preview frames to its subclass, which decodes them.
package a.a.a.b;

import android.content.Context;
import android.hardware.Camera;
import android.widget.FrameLayout;

import java.util.Arrays;
import java.util.Collection;

public abstract class c extends FrameLayout implements Camera.PreviewCallback {
    private Camera camera;

    public c(Context context) {
        super(context);
        a();
    }

    // Setup hook, called from the constructor: the subclass builds its scanner here.
    public abstract void a();

    // Starts the camera and asks for one preview frame.
    public void c() {
        camera = Camera.open();
        if (camera != null) {
            camera.startPreview();
            camera.setOneShotPreviewCallback(this);
        }
    }

    // Stops and releases the camera.
    public void d() {
        if (camera != null) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    // The formats the scanner stand-in decodes.
    public Collection<a.a.a.b.a_2> getFormats() {
        return Arrays.asList(a.a.a.b.a_2.values());
    }

    // Receives scan results.
    public interface a_2 {
        void a(b result);
    }
}
