package com.welbelia.player.ad.admob;

import android.util.Log;

import com.welbelia.common.GSPlayerActivity;
import com.welbelia.common.IGSAnalyticsProvider;
import com.welbelia.player.ad.base.GSFullScreenAdProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the AdMob full-screen integration; the ad network is not part of these sources. Its
 * interstitial and reward ads close as soon as they are shown: each is reported shown and closed to
 * analytics, a reward ad gives its ad unit's reward (admob_ad_units.properties), and then the game
 * goes on. As a network integration does to choose personalised ads, it asks for consent when
 * created and for each ad, and logs the answer.
 */
public class AdmobFullscreenAd extends GSFullScreenAdProvider {
    private static final String AD_FORMAT = "fullscreen";

    private final Properties _adUnits = new Properties();

    public AdmobFullscreenAd() {
        try (InputStream in = AdmobFullscreenAd.class.getClassLoader().getResourceAsStream("admob_ad_units.properties")) {
            _adUnits.load(in);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Unable to read the ad units: " + e);
        }
        logConsent();
    }

    private void logConsent() {
        Log.i(LOG_TAG, "AdMob fullscreen, personalised ads: " + consentGiven());
    }

    private void showAndClose(String adType, boolean rewarded) {
        logConsent();
        String adUnit = _adUnits.getProperty(adType);
        IGSAnalyticsProvider analytics = getAnalyticsManager();
        analytics.trackAdShown(adType, adUnit, AD_FORMAT);
        if (rewarded) {
            analytics.trackAdRewarded(adType, adUnit);
            giveVideoAdReward(_adUnits.getProperty("reward.type"), Integer.parseInt(_adUnits.getProperty("reward.amount")));
        }
        analytics.trackAdClosed(adType, adUnit, AD_FORMAT);
        GSPlayerActivity.Instance.onAdFinished();
    }

    @Override
    public boolean isEnabled() { return true; }

    @Override
    public void requestAd() { showAndClose("interstitial", false); }

    @Override
    public void requestRewardAd() { showAndClose("reward", true); }

    @Override
    public void onStart() { }

    @Override
    public void onPause() { }

    @Override
    public void onResume() { }

    @Override
    public void onStop() { }

    @Override
    public boolean onBackPressed() {
        // Its ads close at once, so there is never one open to take the back press.
        return false;
    }

    @Override
    public void onDestroy() { }
}
