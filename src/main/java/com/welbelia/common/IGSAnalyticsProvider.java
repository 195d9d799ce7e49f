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
    void onCreate(Context activity);
    /**
     * Every lifecycle hook takes a Context under the parameter name activity, so a caller may pass
     * any Context and an implementation should not assume an Activity without checking.
     */
    void onStart(Context activity);
    void onResume(Context activity);
    void onPause(Context activity);
    void onStop(Context activity);
    void onDestroy(Context activity);

    /**
     * Tracking methods
     */
    void trackSinkConsumable(String product_id, int amount, String currency, String flow);
    /**
     * Mint and sink are paired counterparts, each taking a product, an integer amount, a currency
     * and a flow.
     */
    void trackMintConsumable(String product_id, int amount, String currency, String flow);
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
     * The purchase amount is an int, while level and coins arrive as strings.
     */
    void trackPurchase(String itemType, String productId, String currency, int purchaseAmount, String receipt, String level, String coins, String category);
    void trackUpdateAchievement(String achievement_id, String increment, int fullyUnlocked);
    void trackEvent(String category, String event_name);
    /**
     * Consent is reported as an integer error code, not a boolean.
     */
    void updateConsentState(int consentError);
}
