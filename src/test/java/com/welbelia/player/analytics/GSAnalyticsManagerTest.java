/*
 * Checks that the analytics manager fans each call out to two recording providers, added in order
 * after setup. A reflective pass calls every interface method except trackSceneChange with made-up
 * values and expects each call, unchanged, at first and then at second. The remaining checks cover
 * the one-argument trackEvent, the lifecycle, an ad event, and how scene names are mapped.
 */
package com.welbelia.player.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welbelia.common.GSPlayerActivity;
import com.welbelia.common.IGSAnalyticsProvider;
import com.welbelia.common.RecordingAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GSAnalyticsManagerTest {
    private ActivityController<GSPlayerActivity> _controller;
    private GSAnalyticsManager _manager;
    private final List<String> _calls = new ArrayList<>();

    @Before
    public void startPlayer() {
        _controller = Robolectric.buildActivity(GSPlayerActivity.class).setup();
        _manager = (GSAnalyticsManager) GSPlayerActivity.Instance.getAnalyticsManager();
        // Added in this order, and the test expects every call to reach them in the same order.
        RecordingAnalytics.attach("first", _calls);
        RecordingAnalytics.attach("second", _calls);
    }

    @Test
    public void everyCallReachesEachProviderInOrderWithItsValues() throws Exception {
        List<String> expected = new ArrayList<>();
        // getMethods has no set order, but expected is built in the same loop, so the two orders
        // match.
        for (Method method : IGSAnalyticsProvider.class.getMethods()) {
            // Skipped here because the manager changes its arguments;
            // sceneChangesMapASingleSpaceToNull covers it.
            if (method.getName().equals("trackSceneChange")) continue;
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // int parameters get their position and Context gets the activity; any other
                // parameter gets the method name plus its position, so a second string parameter
                // of trackEvent becomes trackEvent1.
                args[i] = types[i] == int.class ? (Object) i : types[i] == Context.class ? GSPlayerActivity.Instance : method.getName() + i;
            }
            method.invoke(_manager, args);
            expected.add("first:" + method.getName() + Arrays.toString(args));
            expected.add("second:" + method.getName() + Arrays.toString(args));
        }
        assertEquals(expected, _calls);

        _calls.clear();
        // The one-argument form reaches the providers as trackEvent with null for its second
        // value.
        _manager.trackEvent("category");
        // Pausing the activity passes onPause on with the application context, not the activity.
        _controller.pause();
        String context = GSPlayerActivity.Instance.getApplicationContext().toString();
        assertEquals(Arrays.asList("first:trackEvent[category, null]", "second:trackEvent[category, null]",
                "first:onPause[" + context + "]", "second:onPause[" + context + "]"), _calls);

        // an ad event raised by the ad stand-in
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        // Past the 30-second ad delay, an interstitial from the AdMob provider reaches the
        // recorders as trackAdShown.
        GSPlayerActivity.Instance.getFullScreenAdManager().showAd(1, "admob");
        assertTrue(_calls.contains("first:trackAdShown[interstitial, interstitial-unit, fullscreen]"));
    }

    @Test
    public void sceneChangesMapASingleSpaceToNull() {
        // A lone space in either place becomes null, while an empty string passes unchanged: " ","
        // " gives null,null; "","Menu" stays as it is; "Game"," " gives Game,null.
        _manager.trackSceneChange(" ", " ");
        _manager.trackSceneChange("", "Menu");
        _manager.trackSceneChange("Game", " ");

        assertEquals(Arrays.asList("first:trackSceneChange[null, null]", "second:trackSceneChange[null, null]",
                "first:trackSceneChange[, Menu]", "second:trackSceneChange[, Menu]",
                "first:trackSceneChange[Game, null]", "second:trackSceneChange[Game, null]"), _calls);
    }
}
