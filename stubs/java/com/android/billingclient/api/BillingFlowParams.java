package com.android.billingclient.api;

/** Stand-in for the Google Play Billing library (see BillingClient): the product a purchase flow is for. */
public class BillingFlowParams {
    private SkuDetails _skuDetails;

    public SkuDetails getSkuDetails() { return _skuDetails; }

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private final BillingFlowParams _params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) { _params._skuDetails = skuDetails; return this; }
        public BillingFlowParams build() { return _params; }
    }
}
