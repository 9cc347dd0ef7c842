// Stand-in for Google Play's in-app billing service, which the billing library binds (not here):
// billing is supported and nothing is owned, so the app runs unpaid. Only a test's own call to
// addPurchase adds a purchase. A test registers it with Robolectric before the app binds it.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class InAppBillingService extends IInAppBillingService.Stub {
    private final ArrayList<String> productIds = new ArrayList<>();
    private final ArrayList<String> purchaseData = new ArrayList<>();
    private final ArrayList<String> signatures = new ArrayList<>();

    public void addPurchase(String productId, String data, String signature) {
        productIds.add(productId);
        purchaseData.add(data);
        signatures.add(signature);
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    // Owned in-app items; there are no subscriptions.
    private Bundle owned(String type) {
        boolean inApp = "inapp".equals(type);
        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", inApp ? productIds : new ArrayList<String>());
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", inApp ? purchaseData : new ArrayList<String>());
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", inApp ? signatures : new ArrayList<String>());
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Every argument is ignored here; Google Play answers according to the API version and
        // item type.
        return 0;
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return 0;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return 0;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        // skusBundle is ignored and DETAILS_LIST is always empty, whereas Google Play returns
        // details for the requested SKUs.
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        return owned(type);
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return owned(type);
    }

    // Nothing can be bought or consumed here: 3 is "billing unavailable".
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return response(3);
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        return response(3);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return response(3);
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return 3;
    }
}
