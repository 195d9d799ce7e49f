/*
 * Shows interstitial and reward ads through the activity's full-screen manager. Ad events are
 * counted in a recording analytics provider, and the game's go-ahead is counted as onAdFinished
 * lines under the provider's tag. Each ad starts a delay during which no further ad is shown, so
 * the clock is moved past it after setup and between shows. Asked on the main thread, the AdMob
 * provider here shows and closes an ad within the call.
 */
package com.welbelia.player.ad.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import com.welbelia.common.GSIFullScreenAdManager;
import com.welbelia.common.GSPlayerActivity;
import com.welbelia.common.RecordingAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GSFullScreenAdManagerTest {
    /**
     * Entries are in the recording provider's format: name, then method, then the arguments.
     */
    private static final String INTERSTITIAL_SHOWN = "analytics:trackAdShown[interstitial, interstitial-unit, fullscreen]";
    private static final String REWARD_SHOWN = "analytics:trackAdShown[reward, reward-unit, fullscreen]";

    private GSPlayerActivity _activity;
    private GSIFullScreenAdManager _ads;
    private List<String> _analytics;

    @Before
    public void startPlayer() {
        // Turned on before setup, so the provider's DEBUG lines, including onAdFinished, are
        // recorded.
        ShadowLog.setLoggable(GSFullScreenAdProvider.LOG_TAG, Log.DEBUG);
        _activity = Robolectric.buildActivity(GSPlayerActivity.class).setup().get();
        _ads = _activity.getFullScreenAdManager();
        _analytics = RecordingAnalytics.attach();
        // Moved on so the first ad of each test is not held back by the delay.
        pastTheAdDelay();
    }

    private static void pastTheAdDelay() {
        // InterstitialAdDelaySecs is 30
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
    }

    private long count(List<String> entries, String entry) {
        return entries.stream().filter(entry::equals).count();
    }

    /**
     * Counts onAdFinished lines, one for each time the game is told to go on, whether or not an ad
     * was shown.
     */
    private long gameLetGoOn() {
        return ShadowLog.getLogsForTag(GSFullScreenAdProvider.LOG_TAG).stream().filter(item -> item.msg.equals("onAdFinished")).count();
    }

    @Test
    public void interstitialIsShownAndClosedThroughBothForms() {
        // The provider-name form: the ad is shown and closed within the call, and the game goes
        // on.
        _ads.showAd(1, "admob");
        assertEquals(1, count(_analytics, INTERSTITIAL_SHOWN));
        assertEquals(1, count(_analytics, "analytics:trackAdClosed[interstitial, interstitial-unit, fullscreen]"));
        assertEquals(1, gameLetGoOn());

        pastTheAdDelay();
        // The start-of-game form, after another delay, shows the same interstitial.
        _ads.showAd(1, false);
        assertEquals(2, count(_analytics, INTERSTITIAL_SHOWN));
        assertEquals(2, gameLetGoOn());
    }

    @Test
    public void rewardAdGivesTheGameItsReward() {
        _ads.showAd(2, "admob");

        assertEquals(1, count(_analytics, REWARD_SHOWN));
        assertEquals(1, count(_analytics, "analytics:trackAdRewarded[reward, reward-unit]"));
        assertTrue(ShadowLog.getLogsForTag("GameState").stream().anyMatch(item -> item.msg.equals("GiveAdReward coins 25")));
    }

    @Test
    public void noAdWithinTheDelayOfTheLastOne() {
        // Trace: the first show starts the delay, so the next two, in either form, show nothing;
        // all three let the game go on, giving 3 lines.
        _ads.showAd(2, "admob");
        _ads.showAd(2, "admob");
        _ads.showAd(2, false);
        assertEquals(1, count(_analytics, REWARD_SHOWN));
        assertEquals("the game goes on each time", 3, gameLetGoOn());

        pastTheAdDelay();
        _ads.showAd(2, "admob");
        assertEquals(2, count(_analytics, REWARD_SHOWN));
    }

    @Test
    public void typeZeroOrAProviderNotLoadedShowsNoAdAndLetsTheGameGoOn() {
        // Type 0 asks for no ad, and chartboost is a provider not loaded here; each call still
        // lets the game go on.
        _ads.showAd(0, "admob");
        _ads.showAd(0, false);
        _ads.showAd(1, "chartboost");

        assertTrue(_analytics.isEmpty());
        assertEquals(3, gameLetGoOn());
    }

    @Test
    public void showWhileAnAdIsInFlightIsIgnored() throws Exception {
        // asked from the game's thread, the ad waits for the UI thread
        Thread game = new Thread(() -> _ads.showAd(1, "admob"));
        game.start();
        game.join();

        pastTheAdDelay();
        // Asked while the first ad waits for the UI thread, this show is dropped, with no ad event
        // and no go-ahead.
        _ads.showAd(1, "admob");
        assertTrue(_analytics.isEmpty());
        assertEquals(0, gameLetGoOn());

        // Running the main looper shows the waiting ad once and lets the game go on once.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count(_analytics, INTERSTITIAL_SHOWN));
        assertEquals(1, gameLetGoOn());
    }

    @Test
    public void consentReachesTheAdProviderAndIsSaved() {
        // Consent is set before the ad, so the provider shows a personalised one and the state is
        // saved in the activity's preferences.
        _ads.updateConsentState(1);
        _ads.showAd(1, "admob");

        assertEquals(1, _activity.getPreferences(Activity.MODE_PRIVATE).getInt("GSConsentState", -2));
        assertTrue(ShadowLog.getLogsForTag(GSFullScreenAdProvider.LOG_TAG).stream()
                .anyMatch(item -> item.msg.equals("AdMob fullscreen, personalised ads: true")));
    }
}
