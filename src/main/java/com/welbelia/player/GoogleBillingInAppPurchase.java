/*
 * Connects the game's in-app purchase interface to the Play Billing Library. The constructor reads
 * a signing key and a subscription flag from app resources and starts a connection; when setup
 * reports OK, an item-details request that arrived earlier is replayed. Item details arrive
 * asynchronously into a SKU-keyed map, and buyItem needs that map before it can launch a purchase
 * flow. Purchase results, from a flow or a restore, are signature-checked and written as row
 * states into the shared purchase table, while unacknowledged consumables are held by SKU until
 * consumeItem spends their token. Every edit to the purchase table and every analytics call is
 * queued on the renderer through threadSafeRaiseEvent rather than run directly in the billing
 * callback.
 */
package com.welbelia.player;

import android.content.Intent;
import android.content.res.Resources;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.welbelia.common.GSPlayerActivity;
import com.welbelia.common.GSPurchaseTable;
import com.welbelia.common.GameRenderer;
import com.welbelia.common.IGSAnalyticsProvider;
import com.welbelia.common.IGSIAPProvider;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves as its own listener for each billing callback, so every async call below passes this and
 * its result comes back to the matching on... method of the same object.
 */
public class GoogleBillingInAppPurchase implements IGSIAPProvider, PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener, AcknowledgePurchaseResponseListener, ConsumeResponseListener
{

    // Debug tag, for logging
    private static final String LOG_TAG = "GSIAP";

    /**
     * Built once in the constructor; every query, flow, acknowledge and consume goes through it,
     * and getIsInitialized also requires isReady on it.
     */
    private BillingClient _billingClient;
    private BillingClientStateListener _connectListener;
    private PurchasesUpdatedListener  _purchaseUpdateListener;

    /**
     * Set true only by a successful onBillingSetupFinished; while it is false, requestPurchaseData
     * parks its ids in _pendingPurchaseDataRequest instead of querying.
     */
    private boolean _isInitialized = false;
    private int _connectLimit = 5;
    /**
     * Overwritten in the constructor from the IAPHasSubscriptions boolean resource; together with
     * _subsSupported it gates both SUBS queries.
     */
    private boolean _hasSubscriptions = true;
    /**
     * Whether the connected billing service supports subscriptions, learned once setup succeeds;
     * it stays false before that, so no SUBS query runs early.
     */
    private boolean _subsSupported = false;
    /**
     * Base64 text of an X.509 RSA public key from the IAPKey string resource; verifyPurchase
     * decodes it again on each call.
     */
    private String _googleLicenseKey = null;
    /**
     * Once restorePurchases has run, each onResume on a ready client repeats the restore so the
     * table is rebuilt from the client's current purchases.
     */
    private boolean _restoreCalled = false;
    /**
     * Holds the item list asked for before setup finished; a second early request replaces the
     * first, and setup replays it once and then clears it.
     */
    private String[] _pendingPurchaseDataRequest = null;


    /**
     * Item details keyed by SKU, filled by onSkuDetailsResponse; buyItem returns silently for a
     * SKU not in here, and analytics read price and currency from it.
     */
    private Map<String,SkuDetails> _skuDetailMap = new ConcurrentHashMap<>();
    /**
     * Unacknowledged consumable purchases keyed by SKU, added in handlePurchases and looked up by
     * consumeItem for their token; both maps are read and written from billing callbacks and from
     * renderer-queued code, hence the concurrent maps.
     */
    private Map<String,Purchase> _purchaseMap = new ConcurrentHashMap<>();


    /**
     * Requires GSPlayerActivity.Instance to be set; getIdentifier returns 0 for a missing resource
     * and the following get then throws, so both IAPKey and IAPHasSubscriptions must exist.
     */
    public GoogleBillingInAppPurchase() {
        Resources resources = GSPlayerActivity.Instance.getResources();
        String packageName = GSPlayerActivity.Instance.getPackageName();
        _googleLicenseKey = resources.getString(resources.getIdentifier("IAPKey", "string", packageName));
        _hasSubscriptions = resources.getBoolean(resources.getIdentifier("IAPHasSubscriptions", "bool", packageName));

        // The library will not build a client without enablePendingPurchases, and
        // setListener(this) routes every purchase result to onPurchasesUpdated.
        _billingClient = BillingClient.newBuilder(GSPlayerActivity.Instance).enablePendingPurchases().setListener(this).build();
        // Asynchronous; the outcome arrives later in onBillingSetupFinished.
        _billingClient.startConnection(this);
    }

    /**
     * A client that is not ready is reconnected, and the restore then waits for a later resume or
     * call; a ready client re-runs restorePurchases only if the game has already asked for one.
     */
    public void onResume()
    {
        if(!_billingClient.isReady()){
            _billingClient.startConnection(this);
        }else if(_restoreCalled){
            this.restorePurchases();
        }
    }

    /**
     * Lifecycle hooks with no work; the client is not ended here.
     */
    public void    onPause() { };
    public void    onStop() { };
    public void    onDestroy() { };





    // PurchasesUpdatedListener implementation ---------------------------------------------------------------


    public void onPurchasesUpdated(BillingResult purchaseResult, List<Purchase> purchases)
    {
        int responseCode = purchaseResult.getResponseCode();
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "onPurchaseUpdated: " + Integer.toString(responseCode) + ":" + purchaseResult.getDebugMessage());
        // An OK result with a list goes through the same path as a restore; an OK result with a
        // null list falls to the final branch and resets pending rows.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null)  {
            handlePurchases(purchases);
        }
        else if(responseCode == BillingClient.BillingResponseCode.USER_CANCELED){
            Log.d(LOG_TAG, "onPurchasesUpdated: 'User Cancelled'");
            // Table changes are queued on the renderer instead of being made in the billing
            // callback.
            GSPlayerActivity.Instance.getRenderer().threadSafeRaiseEvent(new Runnable() { public void run(){

                Log.d(LOG_TAG, "onPurchasesUpdated: Processing Cancellations" );

                // A cancel names no SKU, so every row marked pending is reset.
                resetPendingRows();
                // Called once after the state edits, as elsewhere in this class, so the table is
                // refreshed a single time.
                GSPurchaseTable.UpdatePurchaseTable();
            }});
        }
        else{
            Log.e(LOG_TAG, "onPurchasesUpdated Other:"+Integer.toString(purchaseResult.getResponseCode()));
            // On any other error, only the SKUs named in the returned purchases are reset; with no
            // list, every row left "pending" by buyItem is reset, as on a cancel.
            GSPlayerActivity.Instance.getRenderer().threadSafeRaiseEvent(new Runnable() { public void run(){
                if (purchases != null) {
                    Log.d(LOG_TAG, "onPurchasesUpdated: Processing Purchases: "+Integer.toString(purchases.size()) );
                    for (Purchase purchase : purchases) {
                        for (String sku : purchase.getSkus()) {
                            int row = GSPurchaseTable.GetRowForItemId(sku);
                            // Only rows for the returned SKUs change here; other pending rows keep
                            // their state.
                            if (row >= 0) GSPurchaseTable.SetItemState(row, "unpurchased");
                        }
                    } // next purchase
                } else {
                    resetPendingRows();
                }
                GSPurchaseTable.UpdatePurchaseTable();
            }});
        }
    }

    // BillingClientStateListener implementation -------------------------------------------------------------

    public void onBillingSetupFinished(BillingResult billingResult) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "onBillingSetupFinished: " + Integer.toString(billingResult.getResponseCode()));
        // A failed setup leaves _isInitialized false and any queued request still waiting; no
        // retry is made here.
        if(billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK){
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "onBillingSetupFinished: OK");
            // Subscription support is checked only after a good setup, because isFeatureSupported
            // needs a connected client.
            BillingResult subsSupportedResult = _billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "subsSupportedResult: "+Integer.toString(subsSupportedResult.getResponseCode())+":"+billingResult.getDebugMessage());
            _subsSupported = subsSupportedResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK;
            // Marked initialized before the replay, so requestPurchaseData sees getIsInitialized
            // as true and sends its queries instead of queuing the ids again.
            _isInitialized = true;
            if(_pendingPurchaseDataRequest !=null){
                requestPurchaseData(_pendingPurchaseDataRequest);
                // Cleared after the replay so a later reconnect does not send the same request
                // again.
                _pendingPurchaseDataRequest = null;
            }
        }
    }

    public void onBillingServiceDisconnected()
    {
        // Only logs; onResume is where a client that is no longer ready gets reconnected.
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "onBillingServiceDisconnected");
    }


    // SkuDetailsResponseListener implementation -------------------------------------------------------------

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, final List<SkuDetails> skuDetailsList) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)){
            Log.d(LOG_TAG, "onSkuDetailsResponse: " + Integer.toString(billingResult.getResponseCode()) + ":" + billingResult.getDebugMessage());
            Log.d(LOG_TAG, "Items Found: "+(skuDetailsList != null ? String.valueOf(skuDetailsList.size()) : "null"));
        }
        GameRenderer renderer  = GSPlayerActivity.Instance.getRenderer();

        // Runs once per query, so with subscriptions enabled one requestPurchaseData gives two
        // responses, each raising its own received or not-available event.
        if ((billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || (skuDetailsList == null))){
            Log.e(LOG_TAG, "requestPurchaseData: DATA NOT AVAILABLE");
            renderer.threadSafeRaiseEvent("InAppPurchaseDataNotAvailable", null, 0);
            return;
        }else{
            // The map and table updates are queued, and InAppPurchaseDataReceived is raised after
            // this runnable has been queued.
            renderer.threadSafeRaiseEvent(new Runnable() { public void run() {
                for (SkuDetails skuDetails : skuDetailsList ) {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "Updating Sku Details For: " + skuDetails.getSku());
                    _skuDetailMap.put(skuDetails.getSku(), skuDetails);
                    // Only SKUs with a table row get a name and price; the others are still stored
                    // so buyItem can find them.
                    int row = GSPurchaseTable.GetRowForItemId(skuDetails.getSku());
                    if (row >= 0) {
                        String  name = skuDetails.getTitle();
                        String  price = skuDetails.getPrice();
                        GSPurchaseTable.SetItemName(row, name);
                        GSPurchaseTable.SetItemPrice(row, price);
                    }
                } // next skuDetails
                GSPurchaseTable.UpdatePurchaseTable();
            }});
            renderer.threadSafeRaiseEvent("InAppPurchaseDataReceived", null, 0);
        }
    }

    // AcknowledgePurchaseResponseListener implementation -----------------------------------------------------------

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        Log.i(LOG_TAG, "onAcknowledgePurchaseResponse");
    }

    // ConsumeResponseListener implementation -----------------------------------------------------------------------

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "onConsumeResponse: " + Integer.toString(billingResult.getResponseCode()) + ":" + billingResult.getDebugMessage());
        // A failed consume only logs; the entry stays in _purchaseMap, so consumeItem can be
        // called again with the same token.
        if(billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK){
            // consume successful, remove all items that used this token and throw the appropriate events for analytics
            final ArrayList<String> consumedSkus = new ArrayList<String>();
            // Parallel lists, one entry per consumed SKU at the same index, copied now because the
            // purchase leaves the map before the queued runnable reads them.
            final ArrayList<Integer> consumedQtys = new ArrayList<Integer>();
            final ArrayList<String> consumedReceipt = new ArrayList<String>();
            final ArrayList<String> consumedSig = new ArrayList<String>();
            final ArrayList<String> consumedCurrency = new ArrayList<String>();
            final ArrayList<Integer> consumedPrice = new ArrayList<Integer>();
            // Matches by token because the callback reports only the token; a purchase with
            // several SKUs adds one entry for each of them.
            for(Purchase purchase : _purchaseMap.values()){
                if(purchase.getPurchaseToken().equals(purchaseToken)){
                    // skus is a list, collect every entry of it.
                    for(String sku : purchase.getSkus()){
                        // copy all the values we will need to raise the purchase analytics after the item consumes.
                        consumedSkus.add(sku);
                        consumedQtys.add(purchase.getQuantity());
                        consumedReceipt.add(purchase.getOriginalJson());
                        consumedSig.add(purchase.getSignature());
                        SkuDetails skuDetails = _skuDetailMap.get(sku);
                        consumedCurrency.add(skuDetails != null ? skuDetails.getPriceCurrencyCode() : null);
                        // Micros divided by 10000 give hundredths of the currency unit: 990000
                        // micros for a price of 0.99 becomes 99. Without details the price is 0
                        // and the currency null.
                        int price = skuDetails != null ? (int)(skuDetails.getPriceAmountMicros() / 10000) : 0;
                        consumedPrice.add(price);
                    } //next sku
                }

            } // next purchase

            final GameRenderer renderer  = GSPlayerActivity.Instance.getRenderer();

            if(consumedSkus.size() > 0 ){
                // Removal is by SKU, the same key handlePurchases stored the purchase under.
                for(String sku : consumedSkus){
                    // remove from the purchase map, the relevant items are now consumed.
                    _purchaseMap.remove(sku);
                }
                // reset each consumed item and throw the analytics for it.
                renderer.threadSafeRaiseEvent(new Runnable() { public void run() {
                    IGSAnalyticsProvider analytics  = GSPlayerActivity.Instance.getAnalyticsManager();
                    for(int i = 0; i< consumedSkus.size(); i++){
                        // item successfully consumed.
                        String sku = consumedSkus.get(i);
                        int row = GSPurchaseTable.GetRowForItemId(sku);
                        // A SKU with no table row has already left the map but raises no
                        // analytics.
                        if (row >= 0) {
                            // The consumed item goes back to unpurchased, and the table is
                            // refreshed for each consumed SKU.
                            GSPurchaseTable.SetItemState(row, "unpurchased");
                            GSPurchaseTable.UpdatePurchaseTable();
                            Integer qty = consumedQtys.get(i);
                            String receipt = consumedReceipt.get(i);
                            String signature = consumedSig.get(i);
                            String currency = consumedCurrency.get(i);
                            int price = consumedPrice.get(i);
                            String itemType = GSPurchaseTable.ItemType(row);

                            // Without the item's details there is no price to report, as in handlePurchases.
                            if (currency != null) analytics.trackPurchase( itemType, sku, currency, price, "IAP", "google_play", receipt, signature);
                            // The minted amount is the row's per-item quantity times the purchase
                            // quantity: a per-item quantity of 100 with a purchase quantity of 2
                            // reports 200. This call is made even when the purchase event above is
                            // skipped.
                            analytics.trackMintConsumable( GSPurchaseTable.ItemConsumableType(row), GSPurchaseTable.ItemConsumableQty(row) * qty, itemType, sku);
                        }
                    } // next itemSku
                }});
            }
        }else{
            Log.e(LOG_TAG, "Consume failed: "+billingResult.getDebugMessage());
        }
    }

    // onActivityResult
    // --------------------------------------------------------------------------------------------

    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The billing library delivers results through onPurchasesUpdated, so this only logs and
        // returns true whatever it is given.
        Log.i(LOG_TAG, "onActivityResult called. no longer in use.");
        return true;

    }

  

    // IGSIAPProvider implementation -------------------------------------------------------------------

    public boolean getIsInitialized() {
        // Needs both a completed setup and a client that is ready now, so it turns false whenever
        // isReady does, even though _isInitialized stays set.
        if(_isInitialized && _billingClient != null && _billingClient.isReady()){
            return true;
        }
        return false;
    }

    public void buyItem(final String itemId) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "buyItem:"+itemId);


        // First get the SkuDetails for the item.
        final SkuDetails itemSkuDetails = _skuDetailMap.get(itemId);
        // Without details no flow can be launched, so an unknown or not-yet-loaded SKU is ignored
        // and no event is raised; a successful requestPurchaseData must come first.
        if(itemSkuDetails == null) return;
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "Sku Item Found for "+itemId);
        // Both the table edit and launchBillingFlow run inside the queued runnable.
        GSPlayerActivity.Instance.getRenderer().threadSafeRaiseEvent(new Runnable() { public void run()
        {
            // flag the item as pending
            int row = GSPurchaseTable.GetRowForItemId(itemId);
            if (row >= 0) {
                // Pending is set before the flow so that a later cancel or error callback can find
                // the row through resetPendingRows.
                GSPurchaseTable.SetItemState(row, "pending");
                GSPurchaseTable.UpdatePurchaseTable();
            }
            BillingFlowParams.Builder billingBuilder = BillingFlowParams.newBuilder().setSkuDetails(itemSkuDetails);
            BillingResult result = _billingClient.launchBillingFlow(GSPlayerActivity.Instance, billingBuilder.build());
            int responseCode = result.getResponseCode();
            // A launch that fails is undone here directly, restoring the row to unpurchased.
            if (responseCode != BillingClient.BillingResponseCode.OK){
                Log.e(LOG_TAG, "Error in launchBillingFlow:"+Integer.toString(responseCode));
                // flag the item back as unpurchased
                if (row >= 0) {
                    GSPurchaseTable.SetItemState(row, "unpurchased");
                    GSPurchaseTable.UpdatePurchaseTable();
                }
            }
        }});
    }

    public void consumeItem(String itemId) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "consumeItem:"+itemId);
        // find the item in the purchase map
        Purchase purchase = _purchaseMap.get(itemId);
        // Only purchases stored by handlePurchases as unacknowledged consumables are found here;
        // the row keeps its state until onConsumeResponse succeeds.
        if(purchase != null){
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "asyncConsume:"+itemId);
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            _billingClient.consumeAsync(consumeParams, this);
        } else{
            // log an error, item should have been in the purchase map.
            Log.e(LOG_TAG, "Could not find unconsumed purchase for "+itemId);
            return;
        }
    }

    public void requestPurchaseData(String[] itemIds)
    {
        // itemIds must not be null, because its length is read before the ready check.
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "requestPurchaseData: "+Integer.toString(itemIds.length));

        // Before the client is ready the ids are stored and replayed by onBillingSetupFinished;
        // only the last such call is kept.
        if(getIsInitialized()){
            // first load all the inapp stuff.
            List<String> skuList = new ArrayList<String> ();
            for(String entry :itemIds){
                skuList.add(entry);
            }
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "requestPurchaseData: IAP");
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            // Every id is first looked up as a one-time product.
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            _billingClient.querySkuDetailsAsync(params.build(), this);

            // then load all the subscription stuff (if supported on this api, and the app is configured to use it)
            if(_hasSubscriptions && _subsSupported) {
                // The same id list is sent again as subscriptions, so each id is looked up under
                // both types and each query gets its own response.
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "requestPurchaseData: SUBS");
                SkuDetailsParams.Builder subParams = SkuDetailsParams.newBuilder();
                subParams.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
                _billingClient.querySkuDetailsAsync(subParams.build(), this);
            }
        }
        else{
            _pendingPurchaseDataRequest = itemIds;
        }
    }
    public void restorePurchases() {
        // Set first, so later resumes repeat the restore even when this run gets no data.
        _restoreCalled = true;
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "restorePurchases");

        // Only the one-time product query decides which event is raised; a missing subscription
        // result just logs.
        boolean purchaseDataReceived = true;

        // This call is synchronous.
        Purchase.PurchasesResult inAppResult = _billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if(inAppResult == null || inAppResult.getPurchasesList() == null){
            Log.i(LOG_TAG, "restorePurchases: null purchase result");
            purchaseDataReceived = false;
        }else{
            Log.i(LOG_TAG, "INAPP list found.");
            // An empty list returns early in handlePurchases and leaves every row's state as it
            // was.
            handlePurchases(inAppResult.getPurchasesList());
        }

        // _subsSupported is true only after a good setup, so before that only one-time products
        // are restored.
        if(_hasSubscriptions && _subsSupported){
            // This call is synchronous.
            Purchase.PurchasesResult subsResult = _billingClient.queryPurchases(BillingClient.SkuType.SUBS);

            if(subsResult == null || subsResult.getPurchasesList() == null){
                Log.i(LOG_TAG, "restorePurchases: null purchase result");

            }else{
                Log.i(LOG_TAG, "SUBS list found.");
                handlePurchases(subsResult.getPurchasesList());
            }
        }

        GameRenderer renderer  = GSPlayerActivity.Instance.getRenderer();
        if (purchaseDataReceived) {
            renderer.threadSafeRaiseEvent("InAppPurchaseDataReceived", null, 0);
        }
        else {
            renderer.threadSafeRaiseEvent("InAppPurchaseDataNotAvailable", null, 0);
        }
    }

    // private methods ------------------------------------------------------------------------------------------------------
    /** Sets every row left "pending" by buyItem back to "unpurchased"; runs on the renderer queue. */
    private void resetPendingRows() {
        int numItems = GSPurchaseTable.NumberOfRows();
        for (int row = 0; row < numItems; row++) {
            String rowState = GSPurchaseTable.GetItemState(row);
            // Assumes GetItemState gives a non-null state for each row below NumberOfRows, since
            // equals is called on it.
            if (rowState.equals("pending")) {
                GSPurchaseTable.SetItemState(row, "unpurchased");
            }
        }
    }

    private void handlePurchases(final List<Purchase> purchases) {
        // purchases must not be null, because its size is read at once.
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "handlePurchases: "+Integer.toString(purchases.size()) );

        // this  function is called for both restoring and purchases, and it will handle verification, acknowledgement, and the raising of the purchase event for analytics.
        if(purchases.size() < 1) return;

        // The whole list is handled in one queued runnable that ends with a single table update.
        GSPlayerActivity.Instance.getRenderer().threadSafeRaiseEvent(new Runnable() { public void run(){

            for(Purchase purchase : purchases ) {
                for(String sku : purchase.getSkus()){
                    int row;
                    int state;

                    row = GSPurchaseTable.GetRowForItemId(sku);
                    state = purchase.getPurchaseState();
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "handling SKU:"+sku+" / row:"+Integer.toString(row)+" / state: "+Integer.toString(state));
                    // A SKU with no row is skipped entirely: no verification, acknowledgement, map
                    // entry or state change.
                    if (row >= 0)  {
                     
                        // A purchase that fails the signature check leaves the row's state
                        // unchanged; the check runs once per SKU, so a purchase with several SKUs
                        // is verified once for each.
                        boolean purchaseValid = verifyPurchase(purchase.getOriginalJson(), purchase.getSignature());
                        if (purchaseValid) {
                            // A state value that matches none of the cases changes nothing.
                            switch (state) {
                                case Purchase.PurchaseState.PURCHASED: {
                                    IGSAnalyticsProvider analytics  = GSPlayerActivity.Instance.getAnalyticsManager();
                                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "Gettng sku details");
                                    // We always have to pull skuDetails, because we need the price currency info for analytics.
                                    SkuDetails skuDetails  = _skuDetailMap.get(sku);
                                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "marking purchased...");
                                    // Purchases that are already acknowledged skip straight to the
                                    // state update, so no acknowledge or analytics call is made
                                    // for them.
                                    if(!purchase.isAcknowledged()) {
                                        // Consumables are not acknowledged here; consumeAsync in
                                        // consumeItem settles them later.
                                        if(GSPurchaseTable.IsConsumable(row)){
                                            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "setting up for future consumption...");
                                            // do nothing here, the item will need to have consumeItem called before it actually gets purchased
                                            // we do however need to save the purchase so we can save the token needed to consume.
                                            _purchaseMap.put(sku, purchase);
                                        }else{
                                            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "acknowledging purchase...");
                                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                                    AcknowledgePurchaseParams.newBuilder()
                                                            .setPurchaseToken(purchase.getPurchaseToken())
                                                            .build();
                                            // onAcknowledgePurchaseResponse only logs; a purchase
                                            // still unacknowledged when a later restore sees it
                                            // goes through this branch again.
                                            _billingClient.acknowledgePurchase(acknowledgePurchaseParams, GoogleBillingInAppPurchase.this);
                                            // report the purchase to analytics, when its details
                                            // and so its price are known.
                                            if (analytics != null && skuDetails != null){
                                                String desc = GSPurchaseTable.ItemType(row);
                                                // Same hundredths conversion as in
                                                // onConsumeResponse: 4990000 micros becomes 499.
                                                int price = (int)(skuDetails.getPriceAmountMicros() / 10000);
                                                // Falls back to the store title when the row has no
                                                // item type.
                                                if (desc == null )desc = skuDetails.getTitle();

                                                analytics.trackPurchase( desc, sku, skuDetails.getPriceCurrencyCode(), price, "IAP", "google_play", purchase.getOriginalJson(), purchase.getSignature());
                                            }
                                        }
                                    }
                                    // A subscription that is no longer auto-renewing is still
                                    // owned but shown as "expiring" rather than "purchased";
                                    // without its details it is shown as "purchased".
                                    if(skuDetails != null && BillingClient.SkuType.SUBS.equals(skuDetails.getType()) && !purchase.isAutoRenewing()){
                                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "Setting as expiring");
                                        GSPurchaseTable.SetItemState(row, "expiring");
                                    }else{
                                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "Setting as purchased");
                                        GSPurchaseTable.SetItemState(row, "purchased");
                                    }
                                    break;
                                } // end PURCHASED

                                case Purchase.PurchaseState.PENDING: {
                                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "marking pending...");
                                    // The row is marked pending the same way buyItem marks it, so
                                    // resetPendingRows on a later cancel also resets it.
                                    GSPurchaseTable.SetItemState(row, "pending");
                                    break;
                                } // end PENDING

                                case Purchase.PurchaseState.UNSPECIFIED_STATE: {
                                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "Setting as unpurchased");
                                    GSPurchaseTable.SetItemState(row, "unpurchased");
                                    break;
                                }
                            } // end switch
                        } // end if (purchase valid)
                    } // end if (row)
                } //next purchase sku
            } // next purchase
            GSPurchaseTable.UpdatePurchaseTable();
        } });
    }

    /** Verifies that the purchase was signed correctly for this developer's public key.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "verifyPurchase");
        PublicKey key = null;
        try {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "Getting Public Key");
            // Decoded on every call; a key that fails to decode or parse makes every purchase fail
            // verification.
            byte[] keyBytes = Base64.decode(_googleLicenseKey, Base64.DEFAULT);
            // KeyFactory expects X.509 SubjectPublicKeyInfo bytes; any failure is caught below and
            // returns false instead of throwing.
            key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
        } catch (Exception e) {
            // log the key being incorrect
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "verifyPurchase: false");
            Log.e(LOG_TAG, e.toString());
            return false;
        }

        try {


            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "Checking Signature");
            // SHA1withRSA is the scheme the store uses to sign the purchase JSON.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // getBytes uses the platform default charset, UTF-8 on Android, so the bytes match the
            // JSON text that was signed.
            sig.update(signedData.getBytes());
            // A null or malformed signature throws inside this try and is reported as false.
            boolean verifyResult = sig.verify(Base64.decode(signature, Base64.DEFAULT));


            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "verifyPurchase: "+Boolean.toString(verifyResult));
            return verifyResult;
        } catch (Exception e) {
            Log.e(LOG_TAG, e.toString());

            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "verifyPurchase: false");
            return false;
        }
    }

}
