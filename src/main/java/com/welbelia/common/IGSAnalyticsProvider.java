package com.welbelia.common;

import android.content.Context;

/**
 * Interface that all Analytics flavors implement.
 */
public interface IGSAnalyticsProvider {
    /**
     * Lifecycle methods
     * These MUST be implemented by all providers
     */
    void onCreate(Context context);
    /**
     * Every lifecycle hook takes a Context, so a caller may pass any Context and an implementation
     * should not assume an Activity without checking.
     */
    void onStart(Context context);
    void onResume(Context context);
    void onPause(Context context);
    void onStop(Context context);
    void onDestroy(Context context);

    /**
     * Tracking methods
     */
    void trackSinkConsumable(String consumableType, int amount, String itemType, String productId);
    /**
     * Mint and sink are paired counterparts, each taking a consumable type, an integer amount, an
     * item type and a product.
     */
    void trackMintConsumable(String consumableType, int amount, String itemType, String productId);
    void trackPostScore(String board_id, String score, int tag);
    void trackSceneChange(String sceneName, String prevSceneName);
    void trackAdShown(String adType, String adId, String adFormat);
    void trackAdClicked(String adType, String adId, String adFormat);
    void trackAdRewarded(String adType, String adId);
    void trackAdClosed(String adType, String adId, String adFormat);
    void trackAdLoadFailed(String adType, String adId, String adFormat);
    void trackAdDisplayFailed(String adType, String adId, String adFormat);
    void trackError(String errorType);
    /**
     * The purchase amount is an int, while the receipt and its signature arrive as strings.
     */
    void trackPurchase(String itemType, String productId, String currency, int purchaseAmount, String purchaseType, String store, String receipt, String signature);
    void trackUpdateAchievement(String achievement_id, String increment, int fullyUnlocked);
    void trackEvent(String category, String event_name);
    /**
     * Consent is reported as an integer error code, not a boolean.
     */
    void updateConsentState(int consentError);
}
