// Stand-in for Fabric's logger (not served here): does nothing.
package io.fabric.sdk.android;

public class DefaultLogger {
    /**
     * logLevel is ignored; the real logger writes to Logcat at that level and above.
     */
    public DefaultLogger(int logLevel) {
    }
}
