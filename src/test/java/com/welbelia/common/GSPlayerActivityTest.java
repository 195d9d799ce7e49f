/*
 * Starts the activity under Robolectric and checks what onCreate builds and where the back press
 * and activity results go. Each part's effect is read from the log that ShadowLog records, and the
 * checks match whole messages, so a change in any part's wording breaks them.
 */
package com.welbelia.common;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;
import android.widget.RelativeLayout;

import com.MelraVia.ToyEggSurpriseGoogle.R;
import com.welbelia.player.GoogleBillingInAppPurchase;
import com.welbelia.player.ad.base.GSBannerAdManager;
import com.welbelia.player.ad.base.GSFullScreenAdManager;
import com.welbelia.player.analytics.GSAnalyticsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GSPlayerActivityTest {

    /**
     * True when any message recorded under the tag equals the text exactly; a substring does not
     * count.
     */
    private static boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(message));
    }

    @Test
    public void startShowsTheRootViewGroupAndCreatesEachPart() {
        GSPlayerActivity activity = Robolectric.buildActivity(GSPlayerActivity.class).setup().get();

        assertSame(activity, GSPlayerActivity.Instance);
        assertTrue(activity.findViewById(R.id.rootViewGroup) instanceof RelativeLayout);
        assertNotNull(activity.getRenderer());
        assertTrue(activity.getAnalyticsManager() instanceof GSAnalyticsManager);
        assertTrue(activity.getIAPProvider() instanceof GoogleBillingInAppPurchase);
        // setup() lets the main looper run, so the stub store's posted connection has already
        // reached the provider.
        assertTrue("connected to the store", activity.getIAPProvider().getIsInitialized());
        assertTrue(activity.getBannerAdManager() instanceof GSBannerAdManager);
        assertTrue(activity.getFullScreenAdManager() instanceof GSFullScreenAdManager);
        // the ad providers named in the resources were created
        assertTrue(logged("GSAds_Banner", "Viewer banner, personalised ads: false"));
        // No consent has been given yet, so both ad providers start with personalised ads off.
        assertTrue(logged("GSAds_Fullscreen", "AdMob fullscreen, personalised ads: false"));
    }

    @Test
    public void backPressAndActivityResultsAreForwarded() {
        // Set before setup so DEBUG lines under this tag, such as the onBackPressed one checked
        // below, are recorded from the start.
        ShadowLog.setLoggable("GSAds_Fullscreen", Log.DEBUG);
        GSPlayerActivity activity = Robolectric.buildActivity(GSPlayerActivity.class).setup().get();

        activity.onBackPressed();
        // Request code 1 with a null intent; the IAP provider takes it and logs that it no longer
        // uses results.
        activity.onActivityResult(1, 0, null);

        assertTrue(logged("GSAds_Fullscreen", "onBackPressed"));
        assertTrue(logged("GSIAP", "onActivityResult called. no longer in use."));
    }
}
