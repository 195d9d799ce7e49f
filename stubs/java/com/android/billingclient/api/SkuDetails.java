/*
 * Fields come from a package-private constructor, unlike the library's public one, which parses
 * the product's JSON.
 */
package com.android.billingclient.api;

/** Stand-in for the Google Play Billing library (see BillingClient): a product of the store's catalogue. */
public class SkuDetails {
    private final String _sku, _type, _title, _price, _priceCurrencyCode;
    private final long _priceAmountMicros;

    SkuDetails(String sku, String type, String title, String price, long priceAmountMicros, String priceCurrencyCode) {
        _sku = sku;
        _type = type;
        _title = title;
        _price = price;
        _priceAmountMicros = priceAmountMicros;
        _priceCurrencyCode = priceCurrencyCode;
    }

    public String getSku() { return _sku; }
    public String getType() { return _type; }
    public String getTitle() { return _title; }
    public String getPrice() { return _price; }
    public long getPriceAmountMicros() { return _priceAmountMicros; }
    public String getPriceCurrencyCode() { return _priceCurrencyCode; }
}
