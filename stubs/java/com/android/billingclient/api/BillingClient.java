/*
 * Reads the catalogue anew for each client in its constructor, skipping lines that start with #,
 * and posts every answer to a Handler on the main looper, so a caller under Robolectric sees an
 * answer only after the looper is idled.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Play Billing library and the store behind it, neither of which this host
 * has; only the members that the app calls. The store connects, supports subscriptions and serves
 * the products of billing_catalogue.tsv (product id, type, title, price, price micros, currency)
 * for the ids and the type asked. It answers unpaid: a purchase flow ends USER_CANCELED with no
 * purchases, and nothing is owned, so there is nothing to acknowledge or consume; before it has
 * connected, a query of owned purchases fails with no list. Like the store, it answers on the main
 * thread after the call has returned.
 */
public class BillingClient {
    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int FEATURE_NOT_SUPPORTED = -2;
        int ERROR = 6;
        int ITEM_NOT_OWNED = 8;
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final Handler _mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener _purchasesUpdatedListener;
    private final List<SkuDetails> _catalogue = new ArrayList<>();
    private boolean _connected = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        _purchasesUpdatedListener = listener;
        try (BufferedReader catalogue = new BufferedReader(new InputStreamReader(
                BillingClient.class.getClassLoader().getResourceAsStream("billing_catalogue.tsv"), StandardCharsets.UTF_8))) {
            for (String line = catalogue.readLine(); line != null; line = catalogue.readLine()) {
                String[] product = line.split("\t");
                if (!line.startsWith("#")) {
                    _catalogue.add(new SkuDetails(product[0], product[1], product[2], product[3], Long.parseLong(product[4]), product[5]));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("billing_catalogue.tsv unreadable", e);
        }
    }

    /**
     * The context is ignored here; the library's builder uses it to bind to the Play Store's
     * billing service.
     */
    public static Builder newBuilder(Context context) { return new Builder(); }

    public static class Builder {
        private PurchasesUpdatedListener _listener;

        public Builder enablePendingPurchases() { return this; }
        public Builder setListener(PurchasesUpdatedListener listener) { _listener = listener; return this; }
        /**
         * build checks nothing in this stub, while the library's build throws when no listener is
         * set or pending purchases were not enabled.
         */
        public BillingClient build() { return new BillingClient(_listener); }
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    public void startConnection(final BillingClientStateListener listener) {
        _mainHandler.post(() -> {
            _connected = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, "connected"));
        });
    }

    public boolean isReady() {
        return _connected;
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!_connected) return result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        return FeatureType.SUBSCRIPTIONS.equals(feature)
                ? result(BillingResponseCode.OK, feature)
                : result(BillingResponseCode.FEATURE_NOT_SUPPORTED, feature);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails product : _catalogue) {
            if (product.getType().equals(params.getSkuType()) && params.getSkusList().contains(product.getSku())) {
                found.add(product);
            }
        }
        _mainHandler.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK, found.size() + " found"), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String sku = params.getSkuDetails().getSku();
        _mainHandler.post(() -> _purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, sku + " not paid"), null));
        return result(BillingResponseCode.OK, "purchase flow for " + sku);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final String token = params.getPurchaseToken();
        _mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED, token)));
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.getPurchaseToken();
        _mainHandler.post(() -> listener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED, token), token));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!_connected) return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED, skuType), null);
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, skuType), new ArrayList<Purchase>());
    }
}
