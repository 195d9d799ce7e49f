package com.welbelia.common;

/**
 * Full-screen ads as the game asks for them: interstitial (type 1) or reward (type 2) ads, the end
 * of an ad, the back press and consent.
 */
public interface GSIFullScreenAdManager {
    void showAd(int showAdType, String providerName);
    void showAd(int showAdType, boolean startOfGame);
    void onAdFinished();
    /**
     * True when the ad took the back press, so the activity must not handle it too.
     */
    boolean onBackPressed();
    void updateConsentState(int state);

    void onStart();
    void onPause();
    void onResume();
    void onStop();
    void onDestroy();
}
