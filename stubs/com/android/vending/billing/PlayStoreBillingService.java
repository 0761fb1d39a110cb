/*
 * Stand-in for the Play Store's in-app billing service (a billing service, not rebuilt here). The
 * host serves it to the billing bind intent. It answers as for a user who has bought nothing:
 * billing is supported, radio_no_ads is known and not owned, and every purchase is refused.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class PlayStoreBillingService extends IInAppBillingService.Stub {
    private static final String ITEM_ID = "radio_no_ads";
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ERROR = 6;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" is supported here, so "subs" gives billing unavailable, whereas the Play
        // Store supports subscriptions on devices that have them.
        return "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return isBillingSupported(apiVersion, packageName, type);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        List<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if ("inapp".equals(type) && skus != null && skus.contains(ITEM_ID)) {
            // The details are one fixed JSON entry, whereas the Play Store returns the product as
            // it is configured for the app.
            details.add("{\"productId\":\"" + ITEM_ID + "\",\"type\":\"inapp\",\"price\":\"$0.99\","
                    + "\"price_amount_micros\":990000,\"price_currency_code\":\"USD\","
                    + "\"title\":\"No ads\",\"description\":\"Removes the ads\"}");
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    /** Nothing is owned. */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return result;
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return getPurchases(apiVersion, packageName, type, continuationToken);
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return response(RESULT_ERROR);
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        return response(RESULT_ERROR);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return response(RESULT_ERROR);
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return RESULT_ITEM_NOT_OWNED;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return RESULT_BILLING_UNAVAILABLE;
    }

    private static Bundle response(int code) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", code);
        return result;
    }
}
