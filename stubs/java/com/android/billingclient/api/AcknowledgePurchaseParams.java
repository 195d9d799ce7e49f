package com.android.billingclient.api;

/** Stand-in for the Google Play Billing library (see BillingClient): the purchase token to act on. */
public final class AcknowledgePurchaseParams {
    private String _purchaseToken;

    public String getPurchaseToken() { return _purchaseToken; }

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private final AcknowledgePurchaseParams _params = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) { _params._purchaseToken = purchaseToken; return this; }
        public AcknowledgePurchaseParams build() { return _params; }
    }
}
