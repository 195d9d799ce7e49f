/*
 * Drives the activity's Google billing provider against the stub store, whose answers are posted
 * to the main looper and arrive only when storeAnswers idles it. Results are read from the shared
 * GSPurchaseTable rows and from the messages the game receives, which are recorded under the
 * GameState tag. Some tests call the provider's store listeners directly to feed answers the stub
 * never gives, such as an error or an owned purchase.
 */
package com.welbelia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.welbelia.common.GSPlayerActivity;
import com.welbelia.common.GSPurchaseTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class GoogleBillingInAppPurchaseTest {
    /**
     * The message the game gets when purchase data has arrived; InAppPurchaseDataNotAvailable is
     * its failure counterpart.
     */
    private static final String RECEIVED = "InAppPurchaseDataReceived";

    private ActivityController<GSPlayerActivity> _controller;
    private GoogleBillingInAppPurchase _iap;

    @Before
    public void startPlayer() {
        _controller = Robolectric.buildActivity(GSPlayerActivity.class).setup();
        _iap = (GoogleBillingInAppPurchase) GSPlayerActivity.Instance.getIAPProvider();
    }

    private static void storeAnswers() {
        // Runs every answer the stub store has posted so far, along with any calls those answers
        // post in turn.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> logOf(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static int row(String itemId) {
        return GSPurchaseTable.GetRowForItemId(itemId);
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    /**
     * Builds one owned purchase of the item, with state 1 and quantity 1, a token made from the
     * id, and a fixed signature that verification rejects, as
     * purchaseThatFailsVerificationLeavesItsRowAsItWas shows.
     */
    private static List<Purchase> purchased(String itemId) throws Exception {
        return Collections.singletonList(new Purchase("{\"productIds\":[\"" + itemId + "\"],\"purchaseState\":1,\"purchaseToken\":\"token-"
                + itemId + "\",\"quantity\":1}", "c2lnbmF0dXJl"));
    }

    @Test
    public void purchaseDataFillsTheTableFromTheStoreAndTellsTheGame() {
        // Three ids are sent, and two queries answer, one per product type: coins_100 and
        // vip_monthly are in the stub catalogue, while egg_pack is in neither type.
        _iap.requestPurchaseData(new String[] {"coins_100", "vip_monthly", "egg_pack"});
        storeAnswers();

        assertEquals("100 Coins", GSPurchaseTable.GetItemName(row("coins_100")));
        assertEquals("$0.99", GSPurchaseTable.GetItemPrice(row("coins_100")));
        assertEquals("VIP Monthly", GSPurchaseTable.GetItemName(row("vip_monthly")));
        assertEquals("$1.99", GSPurchaseTable.GetItemPrice(row("vip_monthly")));
        // the store does not sell egg_pack: its row stays as it was
        assertEquals("Egg Pack", GSPurchaseTable.GetItemName(row("egg_pack")));
        // Its price keeps the table's placeholder, a dash.
        assertEquals("-", GSPurchaseTable.GetItemPrice(row("egg_pack")));
        // one answer for the in-app query, one for the subscription query
        assertEquals(Arrays.asList(RECEIVED, RECEIVED), logOf("GameState"));
    }

    @Test
    public void requestBeforeTheStoreConnectsIsSentOnceItConnects() {
        // This provider is its own, not the activity's, so its connection has been posted but has
        // not yet run.
        GoogleBillingInAppPurchase connecting = new GoogleBillingInAppPurchase();
        // Asked before the connection, so the request waits and nothing is sent to the game yet.
        connecting.requestPurchaseData(new String[] {"unlock_all"});
        assertFalse(connecting.getIsInitialized());
        assertTrue(logOf("GameState").isEmpty());

        // Idling first connects, then sends the waiting request, and both of its queries answer
        // within the same idle.
        storeAnswers();

        assertTrue(connecting.getIsInitialized());
        assertEquals("Unlock All Eggs", GSPurchaseTable.GetItemName(row("unlock_all")));
        assertEquals(Arrays.asList(RECEIVED, RECEIVED), logOf("GameState"));
    }

    @Test
    public void failedQueryTellsTheGameDataIsNotAvailable() {
        // Fed straight to the listener: an error with no list tells the game once and leaves the
        // table's default name, Coins, where the store would give 100 Coins.
        _iap.onSkuDetailsResponse(result(BillingClient.BillingResponseCode.ERROR), null);

        assertEquals(Collections.singletonList("InAppPurchaseDataNotAvailable"), logOf("GameState"));
        assertEquals("Coins", GSPurchaseTable.GetItemName(row("coins_100")));
    }

    @Test
    public void buyMarksThePurchasePendingAndTheUnpaidStoreResetsIt() {
        _iap.requestPurchaseData(new String[] {"coins_100"});
        storeAnswers();

        // The row turns pending at once, before the store answers.
        _iap.buyItem("coins_100");
        assertEquals("pending", GSPurchaseTable.GetItemState(row("coins_100")));

        // The stub store cancels every purchase flow, and the cancel resets the row.
        storeAnswers();
        assertEquals("unpurchased", GSPurchaseTable.GetItemState(row("coins_100")));
    }

    @Test
    public void buyOfAnItemWithoutDetailsLaunchesNoPurchase() {
        // A pending row on another item shows whether any cancel arrived.
        GSPurchaseTable.SetItemState(row("coins_100"), "pending");

        // No details were requested in this test, so egg_pack has none, no purchase flow is
        // launched, and its row stays unpurchased.
        _iap.buyItem("egg_pack");
        storeAnswers();

        assertEquals("unpurchased", GSPurchaseTable.GetItemState(row("egg_pack")));
        // no purchase flow ran, so no cancel arrived to reset the pending row
        assertEquals("pending", GSPurchaseTable.GetItemState(row("coins_100")));
    }

    @Test
    public void purchaseThatFailsVerificationLeavesItsRowAsItWas() throws Exception {
        GSPurchaseTable.SetItemState(row("unlock_all"), "pending");

        // An OK answer whose purchase fails signature verification changes nothing, so the row
        // stays pending.
        _iap.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), purchased("unlock_all"));

        assertEquals("pending", GSPurchaseTable.GetItemState(row("unlock_all")));
    }

    @Test
    public void otherErrorResetsOnlyTheRowsOfItsPurchases() throws Exception {
        GSPurchaseTable.SetItemState(row("unlock_all"), "pending");
        GSPurchaseTable.SetItemState(row("coins_100"), "pending");

        // With a list, an error resets only the rows of the listed purchases.
        _iap.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ERROR), purchased("unlock_all"));

        assertEquals("unpurchased", GSPurchaseTable.GetItemState(row("unlock_all")));
        assertEquals("pending", GSPurchaseTable.GetItemState(row("coins_100")));
    }

    @Test
    public void errorWithoutPurchasesResetsEveryPendingRow() {
        GSPurchaseTable.SetItemState(row("unlock_all"), "pending");

        // Without a list, every pending row goes back to unpurchased.
        _iap.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ERROR), null);

        assertEquals("unpurchased", GSPurchaseTable.GetItemState(row("unlock_all")));
    }

    @Test
    public void consumeOfAnItemNeverBoughtLogsAnErrorAndCallsNoStore() {
        ShadowLog.setLoggable("GSIAP", Log.DEBUG);

        // coins_100 was never bought, so the provider finds no unconsumed purchase to consume.
        _iap.consumeItem("coins_100");
        storeAnswers();

        assertTrue(logOf("GSIAP").contains("Could not find unconsumed purchase for coins_100"));
        // No onConsumeResponse line was logged, so no consume request reached the store.
        assertFalse(logOf("GSIAP").stream().anyMatch(message -> message.startsWith("onConsumeResponse")));
    }

    @Test
    public void restoreTellsTheGameAndIsRepeatedOnEachResume() {
        _iap.restorePurchases();
        assertEquals(Collections.singletonList(RECEIVED), logOf("GameState"));

        // The resume restores purchases again, so the game gets a second message.
        _controller.pause().resume();
        assertEquals(Arrays.asList(RECEIVED, RECEIVED), logOf("GameState"));
    }

    @Test
    public void restoreBeforeTheStoreConnectsTellsTheGameDataIsNotAvailable() {
        // A new provider has not connected yet, and the stub fails the owned-purchases query until
        // it does.
        new GoogleBillingInAppPurchase().restorePurchases();

        assertEquals(Collections.singletonList("InAppPurchaseDataNotAvailable"), logOf("GameState"));
    }
}
