/*
 * Test application that, before RMCApp.onCreate runs, makes the package manager know the Play
 * billing service and makes binding to its bind intent connect to this app's billingService
 * object. The registration comes first and super.onCreate last, so the service already resolves
 * when RMCApp's own startup runs.
 */
package com.dravora.cwt;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.vending.billing.InAppBillingService;

/**
 * The app as it starts on a device with Google Play: the billing service stand-in is registered
 * before RMCApp.onCreate runs. Use with @Config(application = BillingApp.class).
 */
public class BillingApp extends RMCApp {
    /**
     * Public so tests can reach the object the app binds to.
     */
    public final InAppBillingService billingService = new InAppBillingService();

    @Override
    public void onCreate() {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ComponentName service = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        // Adding the service with an intent filter for the bind action lets the bind intent
        // resolve to it.
        shadowOf(getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(getPackageManager()).addIntentFilterForService(service, new IntentFilter(bind.getAction()));
        // bindService with this intent then connects to billingService.
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(bind, service, billingService);
        super.onCreate();
    }
}
