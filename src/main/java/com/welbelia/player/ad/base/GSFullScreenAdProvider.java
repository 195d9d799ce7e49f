/*
 * Abstract base that each full-screen ad adapter extends: the manager calls isEnabled, requestAd
 * and requestRewardAd to show ads and passes activity lifecycle callbacks to the abstract
 * lifecycle methods. Subclasses get a lazily cached analytics provider and a helper that passes a
 * granted video reward to Lua.
 */
package com.welbelia.player.ad.base;

import android.util.Log;

import com.welbelia.common.GSPlayerActivity;
import com.welbelia.common.GameState;
import com.welbelia.common.IGSAnalyticsProvider;

public abstract class GSFullScreenAdProvider extends GSAdConsentChecker {
    public static final String LOG_TAG = "GSAds_Fullscreen";

    protected IGSAnalyticsProvider mTracker = null;

    /**
     * Fetched from the activity on first use and cached; a later call tries again while it is
     * still null.
     */
    protected IGSAnalyticsProvider getAnalyticsManager() {
        if (mTracker == null) {
            mTracker = GSPlayerActivity.Instance.getAnalyticsManager();
        }
        return mTracker;
    }

    public abstract boolean isEnabled();
    public abstract void requestAd();
    public abstract void requestRewardAd();


    public abstract void onStart();
    public abstract void onPause();
    public abstract void onResume();
    public abstract void onStop();
    public abstract boolean onBackPressed();
    public abstract void onDestroy();

    /**
     * Sends the ad reward to lua with the provided values.
     *
     * @param rewardType   payload type/currency being given.
     * @param rewardAmount int amount to give reward
     */
    protected void giveVideoAdReward(String rewardType, int rewardAmount) {
        // Sent as two strings, the type and then the amount as decimal text; any exception is
        // logged and the reward is not delivered, rather than thrown.
        String[] eventInfo = {rewardType, Integer.toString(rewardAmount)};
        try {
            GameState.RaiseExternalEvent(GSPlayerActivity.getLuaState(), "GiveAdReward", eventInfo, 2);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Unable to send video ad reward to lua: " + ex.toString());
        }
    }

}
