// Stand-in for the barcode scanner library's display helper (not served here).
package me.dm7.barcodescanner.core;

import android.content.Context;

public class DisplayUtils {
    // The screen orientation: 1 portrait, 2 landscape.
    public static int getScreenOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }
}
