/*
 * Exercises the app's ad and billing logic under Robolectric: whether ads are enabled, how billing
 * callbacks on RMCApp reload purchases, send ad-status refresh broadcasts or show error toasts,
 * and how purchase signatures are checked. Tests run either with the BillingApp application, whose
 * fake billing service can be seeded with purchases, or with the default one, where no billing
 * processor exists. refreshes() counts the refresh broadcasts sent so far, so most tests compare a
 * count taken before a callback with one taken after it.
 */
package com.dravora.cwt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.dravora.cwt.activities.ControlsActivity;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

public class BillingTest extends AppTest {
    private static final String AD_FREE = "com.dravora.cwt.ads.disable";
    /**
     * A purchase record for the ad-free product; the same text is what gets signed in the
     * signature test, so any change to it changes the data being verified.
     */
    private static final String PURCHASE = "{\"orderId\":\"1\",\"packageName\":\"com.dravora.cwt\",\"productId\":\""
            + AD_FREE + "\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"token\"}";

    /**
     * Counts every broadcast the app has sent so far with the ad-status refresh action; the count
     * only grows during a test, so checks compare it before and after a step.
     */
    private int refreshes() {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            count += intent.getAction().equals("BROADCAST_ACTION_REFRESH_AD_STATUS") ? 1 : 0;
        }
        return count;
    }

    private BillingProcessor initializedProcessor() throws Exception {
        // Blocks until the processor reports it is initialized, so that purchase lookups and
        // callbacks do not run against a processor that is not ready.
        BillingProcessor processor = RMCApp.getBillingProcessor();
        waitFor(processor::isInitialized);
        return processor;
    }

    @Test
    @Config(application = BillingApp.class)
    public void withBillingTheUnpaidAppShowsAds() throws Exception {
        // The app sends one refresh broadcast while starting, before any test step runs.
        assertEquals(1, refreshes());
        assertTrue(RMCApp.areAdsEnabled());
        initializedProcessor();
        connectTo("pw", "pw");
        AdView ad = Robolectric.buildActivity(ControlsActivity.class).setup().get().findViewById(R.id.adView);
        assertTrue(ad.getRequest().getKeywords().contains("board games"));
    }

    @Test
    public void withoutBillingAdsStayOffUntilTheStatusLoads() throws Exception {
        // Without BillingApp no processor is created and ads start disabled, so the ad view must
        // not load a request until the status arrives.
        assertNull(RMCApp.getBillingProcessor());
        assertFalse(RMCApp.areAdsEnabled());
        connectTo("pw", "pw");
        ActivityController<ControlsActivity> controls = Robolectric.buildActivity(ControlsActivity.class).setup();
        AdView ad = controls.get().findViewById(R.id.adView);
        assertNull(ad.getRequest());
        // Pausing, resuming and destroying the activity are passed on to the ad view.
        controls.pause();
        assertTrue(ad.isPaused());
        controls.resume();
        assertFalse(ad.isPaused());
        // A refresh before the purchase history is known hides the ad instead of showing it.
        UiHelper.broadcastAction(app, "BROADCAST_ACTION_REFRESH_AD_STATUS", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, ad.getVisibility());

        ((RMCApp) app).onPurchaseHistoryRestored();
        // Once the history is restored with no purchase in it, the same ad becomes visible and
        // gets a request.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertNotNull(ad.getRequest());
        controls.destroy();
        assertTrue(ad.isDestroyed());
    }

    @Test
    @Config(application = BillingApp.class)
    public void anUnverifiedPurchaseLeavesAdsOn() throws Exception {
        ((BillingApp) app).billingService.addPurchase(AD_FREE, PURCHASE, "c2lnbmF0dXJl");
        // The seeded purchase carries a signature that does not verify, so even after it loads,
        // ads stay enabled.
        BillingProcessor processor = initializedProcessor();
        waitFor(() -> processor.getPurchaseTransactionDetails(AD_FREE) != null);
        // Only a purchase of the ad-free product sends a refresh: the other product leaves the
        // count unchanged, and the ad-free one raises it by one.
        int before = refreshes();
        ((RMCApp) app).onProductPurchased("other.product", null);
        assertEquals(before, refreshes());
        ((RMCApp) app).onProductPurchased(AD_FREE, null);
        assertEquals(before + 1, refreshes());
        assertTrue(RMCApp.areAdsEnabled());
        // An empty purchase text with an unusable key also fails verification rather than passing.
        assertFalse(AppUtils.verifyPurchase("key", "", "c2lnbmF0dXJl"));
    }

    @Test
    @Config(application = BillingApp.class)
    public void billingCallbacksReloadPurchasesOrReportErrors() throws Exception {
        BillingProcessor processor = initializedProcessor();
        RMCApp rmcApp = (RMCApp) app;
        ((BillingApp) app).billingService.addPurchase(AD_FREE, PURCHASE, "c2lnbmF0dXJl");
        // An error callback with code 1 reloads the purchases, which is how the purchase added
        // just before becomes visible to the processor.
        rmcApp.onBillingError(1, null);
        assertNotNull(processor.getPurchaseTransactionDetails(AD_FREE));
        ((BillingApp) app).billingService.addPurchase("other.product", PURCHASE.replace(AD_FREE, "other.product"), "c2lnbmF0dXJl");
        // onBillingInitialized reloads as well, picking up the second product.
        rmcApp.onBillingInitialized();
        assertNotNull(processor.getPurchaseTransactionDetails("other.product"));

        int before = refreshes();
        rmcApp.onPurchaseHistoryRestored();
        assertEquals(before + 1, refreshes());

        // Code 5 without an exception shows no toast; the short sleep and looper idle give any
        // toast posted from another thread the chance to appear before the check.
        rmcApp.onBillingError(5, null);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        // With an exception, the toast carries its message after the fixed prefix.
        rmcApp.onBillingError(5, new RuntimeException("no store"));
        waitFor(() -> "Purchase failed: no store".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void signaturesVerifyOnlyForTheirDataAndKey() throws Exception {
        // A fresh RSA key pair signs the purchase text with SHA1withRSA, and both the signature
        // and the public key are Base64 encoded, the form verifyPurchase takes.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(PURCHASE.getBytes());
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        String key = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());

        assertTrue(AppUtils.verifyPurchase(key, PURCHASE, signature));
        // One trailing space in the data, or one changed first character of the signature, must
        // make verification fail; the first character is swapped to A or B so it always differs
        // from the original.
        assertFalse(AppUtils.verifyPurchase(key, PURCHASE + " ", signature));
        assertFalse(AppUtils.verifyPurchase(key, PURCHASE, (signature.startsWith("A") ? "B" : "A") + signature.substring(1)));
        // A string that is not an encoded public key yields null rather than an exception.
        assertNull(SignatureVerifier.decodePublicKey("bm90IGEga2V5"));
    }
}
