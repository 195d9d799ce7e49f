package com.android.billingclient.api;

/** Stand-in for the Google Play Billing library (see BillingClient): how the store answers. */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
