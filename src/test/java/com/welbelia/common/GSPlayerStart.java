package com.welbelia.common;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the player under Robolectric, its host here, with the log on stdout, and takes the
 * activity through its lifecycle: mvn -q test -Dtest=GSPlayerStart
 */
@RunWith(RobolectricTestRunner.class)
public class GSPlayerStart {
    @Test
    public void start() {
        // Robolectric keeps the log in memory; this also prints it.
        ShadowLog.stream = System.out;
        for (String tag : new String[] {"GSPlayer", "GSAnalytics", "GSIAP", "GSAds", "GSAds_Banner", "GSAds_Fullscreen"}) {
            ShadowLog.setLoggable(tag, Log.DEBUG);
        }
        // Every lifecycle step up to destroy, so each part's lifecycle logging shows in turn.
        Robolectric.buildActivity(GSPlayerActivity.class).setup().pause().stop().destroy();
    }
}
