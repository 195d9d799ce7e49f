package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the Google Play Billing library (see BillingClient): how the store answers. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
