/*
 * Shows, moves and hides banners through the activity's banner manager and reads the result from
 * the root RelativeLayout, where the banner is the only child. Consent is checked in two places:
 * the activity's preferences and the banner provider's log line.
 */
package com.welbelia.player.ad.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.MelraVia.ToyEggSurpriseGoogle.R;
import com.welbelia.common.GSIBannerAdManager;
import com.welbelia.common.GSPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GSBannerAdManagerTest {
    private GSPlayerActivity _activity;
    private GSIBannerAdManager _banners;
    private RelativeLayout _root;

    @Before
    public void startPlayer() {
        _activity = Robolectric.buildActivity(GSPlayerActivity.class).setup().get();
        _banners = _activity.getBannerAdManager();
        _root = _activity.findViewById(R.id.rootViewGroup);
    }

    /**
     * Returns the rule at the given verb on the banner's layout params: RelativeLayout.TRUE when
     * the rule is set, 0 when it is not.
     */
    private int bannerRule(int verb) {
        return ((RelativeLayout.LayoutParams) _root.getChildAt(0).getLayoutParams()).getRules()[verb];
    }

    @Test
    public void bannerIsShownAtTheBottomOrTopReplacedAndHidden() {
        _banners.showBanner(GSBannerAdProvider.GSShowBannerFormat320x50Bottom);
        assertEquals(1, _root.getChildCount());
        assertEquals(RelativeLayout.TRUE, bannerRule(RelativeLayout.ALIGN_PARENT_BOTTOM));

        // A second show replaces the banner: there is still one child, now aligned to the top, and
        // the bottom rule is gone.
        _banners.showBanner(GSBannerAdProvider.GSShowBannerFormat468x60Top);
        assertEquals(1, _root.getChildCount());
        assertEquals(RelativeLayout.TRUE, bannerRule(RelativeLayout.ALIGN_PARENT_TOP));
        assertEquals(0, bannerRule(RelativeLayout.ALIGN_PARENT_BOTTOM));

        _banners.hideBanner();
        assertEquals(0, _root.getChildCount());
    }

    @Test
    public void formatOutsideZeroToFifteenIsRefused() {
        // Both values just outside the range are refused; only the message for 16 is checked.
        _banners.showBanner(16);
        _banners.showBanner(-1);

        assertEquals(0, _root.getChildCount());
        assertTrue(ShadowLog.getLogsForTag("GSAds").stream().anyMatch(item -> item.msg.equals("GSBannerAdManager. Can not show banner format 16")));
    }

    @Test
    public void consentReachesTheBannerProviderAndIsSaved() {
        // Consent is given before the banner is shown, so the provider made for it is
        // personalised.
        _banners.updateConsentState(1);
        _banners.showBanner(GSBannerAdProvider.GSShowBannerFormat320x50Top);

        // Saved in the activity's preferences under GSConsentState; the default of -2 would show
        // that nothing was saved.
        assertEquals(1, _activity.getPreferences(Activity.MODE_PRIVATE).getInt("GSConsentState", -2));
        assertTrue(ShadowLog.getLogsForTag("GSAds_Banner").stream().anyMatch(item -> item.msg.equals("Viewer banner, personalised ads: true")));
    }
}
