package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Play Billing library (see BillingClient): a purchase as the store signs
 * it, read from its JSON (productIds, purchaseState, purchaseToken, quantity, acknowledged,
 * autoRenewing). The store stand-in sells nothing, so only a caller that builds one has one.
 */
public class Purchase {
    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String _originalJson;
    private final String _signature;
    private final JSONObject _json;

    public Purchase(String originalJson, String signature) throws JSONException {
        _originalJson = originalJson;
        _signature = signature;
        _json = new JSONObject(originalJson);
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        JSONArray ids = _json.optJSONArray("productIds");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            skus.add(ids.optString(i));
        }
        return skus;
    }

    public int getPurchaseState() { return _json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE); }
    public String getPurchaseToken() { return _json.optString("purchaseToken"); }
    public int getQuantity() { return _json.optInt("quantity", 1); }
    public boolean isAcknowledged() { return _json.optBoolean("acknowledged"); }
    public boolean isAutoRenewing() { return _json.optBoolean("autoRenewing"); }
    public String getOriginalJson() { return _originalJson; }
    public String getSignature() { return _signature; }

    public static class PurchasesResult {
        private final List<Purchase> _purchases;

        /**
         * Drops billingResult, unlike the library, whose PurchasesResult keeps it for
         * getBillingResult().
         */
        public PurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
            _purchases = purchases;
        }

        public List<Purchase> getPurchasesList() { return _purchases; }
    }
}
