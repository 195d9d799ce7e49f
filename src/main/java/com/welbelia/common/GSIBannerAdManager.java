package com.welbelia.common;

/**
 * Banner ads as the game asks for them: show one in a format, hide it, pass consent on.
 */
public interface GSIBannerAdManager {
    /**
     * GSBannerAdManager refuses formats outside 0 to 15 and shows nothing for them.
     */
    void showBanner(int adFormat);
    void hideBanner();
    /**
     * Per the tests, state 1 is saved and turns on personalised ads.
     */
    void updateConsentState(int consentState);

    void onStart();
    void onPause();
    void onResume();
    void onStop();
    void onDestroy();
}
