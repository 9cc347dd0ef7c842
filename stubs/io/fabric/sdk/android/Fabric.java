// Stand-in for the Fabric crash-reporting kit host (not served here): takes the calls RMCApp
// makes and does nothing else.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    /**
     * Returns its argument; the real with() also sets up the kits.
     */
    public static Fabric with(Fabric fabric) {
        return fabric;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder kits(Crashlytics... kits) {
            return this;
        }

        public Builder logger(DefaultLogger logger) {
            return this;
        }

        public Fabric build() {
            return new Fabric();
        }
    }
}
