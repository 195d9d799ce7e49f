package com.android.billingclient.api;

/** Stand-in for the Google Play Billing library (see BillingClient): the purchase token to act on. */
public final class ConsumeParams {
    private String _purchaseToken;

    public String getPurchaseToken() { return _purchaseToken; }

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private final ConsumeParams _params = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken) { _params._purchaseToken = purchaseToken; return this; }
        public ConsumeParams build() { return _params; }
    }
}
