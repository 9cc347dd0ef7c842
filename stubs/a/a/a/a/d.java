// Stand-in for the barcode scanner library's display helper (not served here).
package a.a.a.a;

import android.content.Context;

public class d {
    // The screen orientation: 1 portrait, 2 landscape.
    public static int a(Context context) {
        return context.getResources().getConfiguration().orientation;
    }
}
