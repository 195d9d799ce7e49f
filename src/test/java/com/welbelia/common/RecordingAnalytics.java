package com.welbelia.common;

import com.welbelia.player.analytics.GSAnalyticsManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: an analytics provider, added to the manager that the activity created, that
 * records each call it receives as "name:method[arguments]".
 */
public final class RecordingAnalytics {
    private RecordingAnalytics() {}

    public static List<String> attach(String name, List<String> calls) {
        IGSAnalyticsProvider provider = (IGSAnalyticsProvider) Proxy.newProxyInstance(IGSAnalyticsProvider.class.getClassLoader(),
                new Class<?>[] {IGSAnalyticsProvider.class}, (proxy, method, args) -> {
                    // A call without arguments has null args, so it records as
                    // "analytics:onStopnull".
                    calls.add(name + ":" + method.getName() + Arrays.toString(args));
                    // Every call returns null, so only void methods may be called; a primitive
                    // return type would make the proxy throw.
                    return null;
                });
        ((GSAnalyticsManager) GSPlayerActivity.Instance.getAnalyticsManager())._providers.add(provider);
        return calls;
    }

    public static List<String> attach() {
        return attach("analytics", new ArrayList<String>());
    }
}
