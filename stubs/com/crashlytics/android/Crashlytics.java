// Stand-in for the Crashlytics kit (not served here): reports nothing.
package com.crashlytics.android;

/**
 * Has no members and no Kit superclass, unlike the real Crashlytics kit.
 */
public class Crashlytics {
}
