package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Google Play Billing library (see BillingClient): the product ids and type asked for. */
public class SkuDetailsParams {
    private List<String> _skus = new ArrayList<>();
    private String _skuType;

    public List<String> getSkusList() { return _skus; }
    public String getSkuType() { return _skuType; }

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private final SkuDetailsParams _params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skus) { _params._skus = new ArrayList<>(skus); return this; }
        public Builder setType(String skuType) { _params._skuType = skuType; return this; }
        public SkuDetailsParams build() { return _params; }
    }
}
