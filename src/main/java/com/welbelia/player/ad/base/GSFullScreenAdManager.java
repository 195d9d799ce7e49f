/*
 * Loads the full-screen ad providers listed in the app's GSFullscreenAdProviders string array,
 * creating each by reflection and keeping them in a map keyed by name, then picks the default
 * named by the GSFullscreenAdProvider string resource. Activity lifecycle calls are passed on to
 * every loaded provider; onDestroy empties the map and the next onStart rebuilds it. The two
 * showAd overloads post a reward or interstitial request to the UI thread, limited by a minimum
 * gap in seconds. They also set a showing flag that blocks further requests until onAdFinished
 * clears it. Whenever no ad is requested, the activity's onAdFinished is called at once so the
 * game is not left waiting.
 */
package com.welbelia.player.ad.base;

import android.content.res.Resources;
import android.os.SystemClock;
import android.util.Log;

import com.welbelia.common.GSIFullScreenAdManager;
import com.welbelia.common.GSPlayerActivity;

import java.util.HashMap;
import java.util.Map;

public class GSFullScreenAdManager implements GSIFullScreenAdManager {
    protected static final String LOG_TAG = GSFullScreenAdProvider.LOG_TAG;

    /**
     * Default provider used by showAd(int, boolean); it is null when the configured default name
     * was not loaded, and after onDestroy.
     */
    private GSFullScreenAdProvider _provider;
    /**
     * Holds the name from the GSFullscreenAdProvider resource, or is set empty when that lookup
     * returns null, which showAd(int, boolean) treats as having no provider.
     */
    private String _selectedProvider;

    private boolean _showAtStart;

    private boolean _showBetweenScenes;
    /**
     * Minimum gap in whole seconds between ads; it starts at 10 unless initProviders reads
     * InterstitialAdDelaySecs.
     */
    private long _secsBetweenViews;
    /**
     * Seconds of SystemClock.elapsedRealtime() at the last ad request; starting at 0 means the
     * first ad needs more uptime since boot than the gap.
     */
    private long _lastTimeAdShown;
    /**
     * Starts at -2 and is replaced by updateConsentState, the only place that passes it on to
     * providers.
     */
    private int _privacyConsentState;
    private HashMap<String, GSFullScreenAdProvider> _loadedProviders;
    /**
     * True from the moment an ad is requested until onAdFinished runs; both showAd overloads
     * return at once while it is set.
     */
    private boolean _isShowingAd;

    public GSFullScreenAdManager() {
        _selectedProvider = null;
        _showAtStart = false;
        _showBetweenScenes = false;
        _secsBetweenViews = 10;
        _lastTimeAdShown = 0;
        _privacyConsentState = -2;

        _loadedProviders = new HashMap<String, GSFullScreenAdProvider>();
        // initProviders reads resources through GSPlayerActivity.Instance, so that activity must
        // already exist when this constructor runs.
        initProviders();

        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, "Full Screen Ad Provider: " + _selectedProvider);
        _isShowingAd = false;
    }


    /**
     * Maps a configured provider name to a fully qualified class name; any other name, including
     * one in different letter case, gives null.
     */
    public static String providerToClassString(String provider) {
        switch (provider) {
            case "admob":
                return "com.welbelia.player.ad.admob.AdmobFullscreenAd";
            case "chartboost":
                return "com.welbelia.player.ad.chartboost.ChartboostFullscreenAd";
            case "ironsrc":
                return "com.welbelia.player.ad.ironsource.IronSourceFullscreenAd";
            case "pollfish":
                return "com.welbelia.player.ad.pollfish.PollfishFullscreenAd";
        }
        return null;
    }

    /**
     * Returns a new provider, or null if the name is unknown, the class cannot be loaded, or its
     * public no-argument constructor is missing or fails. Failures are logged rather than thrown,
     * so one bad entry does not stop the others from loading.
     */
    public static GSFullScreenAdProvider getProviderInstance(String providerName) {
        String className = providerToClassString(providerName);

        Class<?> c = null;
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, "Fullscreen Ad Provider class: " + className);

        if (className != null) {
            try {
                c = Class.forName(className);
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Ad Provider class not found: " + className, ex);
            }

            if (c != null) {
                try {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                        Log.d(LOG_TAG, "Instantiating Fullscreen Ad Provider class " + className);
                    return (GSFullScreenAdProvider) c.getConstructor().newInstance();
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "Unable to create Full Screen Ad provider: " + providerName, ex);
                    return null;
                }
            } else {
                Log.e(LOG_TAG, "Unknown Full Screen Ad provider requested: " + providerName);
            }
        }
        return null;
    }

    /**
     * If the default name is not among the loaded providers, _provider stays null and showAd(int,
     * boolean) never shows an ad, though between-scene showing is still switched on.
     */
    private void initProviders() {
        GSPlayerActivity activity = GSPlayerActivity.Instance;
        Resources res = activity.getResources();

        GSFullScreenAdProvider providerObj;

        int identifier;

        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, "Checking For Enabled Fullscreen Providers");
        //load all the providers that are in the array
        identifier = res.getIdentifier("GSFullscreenAdProviders", "array", activity.getPackageName());
        String[] providersArray = res.getStringArray(identifier);

        if (providersArray != null && providersArray.length > 0) {
            for (String providerName : providersArray) {
                providerObj = getProviderInstance(providerName);
                // Names whose provider could not be created are left out of the map, so lifecycle
                // calls and showAd by name skip them.
                if (providerObj != null)
                    _loadedProviders.put(providerName, providerObj);
            }
        }

        //now select the default fullscreen provider
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, "Checking For Default Fullscreen Provider");
        identifier = res.getIdentifier("GSFullscreenAdProvider", "string", activity.getPackageName());
        String providerName = res.getString(identifier);
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "Fullscreen Ad Provider: " + providerName);
        if (providerName != null) {
            _selectedProvider = providerName;

            _showBetweenScenes = true;
            // The configured delay replaces the default of 10 seconds only when a default provider
            // is named.
            _secsBetweenViews = res.getInteger(res.getIdentifier("InterstitialAdDelaySecs", "integer",
                    activity.getPackageName()));

            _provider = _loadedProviders.get(_selectedProvider);
        } else {
            _selectedProvider = "";
        }
    }

    @Override
    public void onStart() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, "onStart");
        // An empty map, as after onDestroy, triggers a reload.
        if (_loadedProviders.isEmpty())
            initProviders();
        if (_loadedProviders.size() > 0) {
            for (Map.Entry<String, GSFullScreenAdProvider> providerMapEntry : _loadedProviders.entrySet())
                providerMapEntry.getValue().onStart();
        }
    }

    @Override
    public void onPause() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, "onPause");
        if (_loadedProviders.size() > 0) {
            for (Map.Entry<String, GSFullScreenAdProvider> providerMapEntry : _loadedProviders.entrySet())
                providerMapEntry.getValue().onPause();
        }
    }

    /**
     * The showing flag is not cleared here; only onAdFinished clears it.
     */
    @Override
    public void onResume() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, "onResume");
        if (_loadedProviders.size() > 0) {
            for (Map.Entry<String, GSFullScreenAdProvider> providerMapEntry : _loadedProviders.entrySet())
                providerMapEntry.getValue().onResume();
        }
        //check if we are in the process of showing an ad, if so let the game know that the ad has finished.
        if (_isShowingAd)
            GSPlayerActivity.Instance.onAdFinished();
    }

    @Override
    public void onStop() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, "onStop");
        if (_loadedProviders.size() > 0) {
            for (Map.Entry<String, GSFullScreenAdProvider> providerMapEntry : _loadedProviders.entrySet())
                providerMapEntry.getValue().onStop();
        }

    }

    @Override
    public void onDestroy() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, "onDestroy");
        if (_loadedProviders.size() > 0) {
            for (Map.Entry<String, GSFullScreenAdProvider> providerMapEntry : _loadedProviders.entrySet())
                providerMapEntry.getValue().onDestroy();
            // Clearing the map makes the next onStart run initProviders again, which creates fresh
            // provider instances and reselects _provider.
            _loadedProviders.clear();
            _provider = null;
        }
    }

    @Override
    public boolean onBackPressed() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, "onBackPressed");

        // Every provider sees the back press, but their answers are ignored and false is always
        // returned.
        if (_loadedProviders.size() > 0) {
            for (Map.Entry<String, GSFullScreenAdProvider> providerMapEntry : _loadedProviders.entrySet())
                providerMapEntry.getValue().onBackPressed();
        }
        return false;
    }

    @Override
    public void onAdFinished() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, "onAdFinished");
        // currentTime is only logged; finishing an ad does not touch _lastTimeAdShown, so the gap
        // is measured from when the ad was requested.
        long currentTime = SystemClock.elapsedRealtime() / 1000;
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, "GSFullScreenAdManager.onAdFinished currentTime=" + currentTime +
                    ", _lastTimeAdShown = " + _lastTimeAdShown);
        _isShowingAd = false;
    }

    @Override
    public void updateConsentState(int state) {
        this._privacyConsentState = state;
        // With no providers loaded, the state is only kept in the field.
        if (_loadedProviders.size() > 0) {
            for (Map.Entry<String, GSFullScreenAdProvider> providerMapEntry : _loadedProviders.entrySet())
                providerMapEntry.getValue().setConsentState(_privacyConsentState);
        } else {
            Log.i(LOG_TAG, "Setting consent state before banner provider init.");
        }
    }

    /**
     * Uses the provider named by providerName rather than the default, without checking
     * _showBetweenScenes or the provider's isEnabled; only showAdType, the time gap and the name
     * being loaded gate it.
     */
    @Override
    public void showAd(final int showAdType, final String providerName) {
        if (_isShowingAd) return;

        final GSPlayerActivity activity = GSPlayerActivity.Instance;
        long currentTime = SystemClock.elapsedRealtime() / 1000;
        boolean locked = false;
        // The gap must be strictly greater than _secsBetweenViews: with a gap of 10 and the last
        // ad at 100 s, a request at 110 s is refused and one at 111 s goes ahead. showAdType 0
        // never shows an ad.
        if (showAdType != 0 && (currentTime - _lastTimeAdShown > _secsBetweenViews)) {
            final GSFullScreenAdProvider provider = _loadedProviders.get(providerName);
            if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                Log.d(LOG_TAG, "showAd Provider : " + providerName + " -- " + (provider != null ? provider.toString() : "null"));
            if (provider != null) {
                // The flag and timestamp are set before the request is posted, so a second call
                // arriving before the UI thread runs it returns early.
                _isShowingAd = true;
                _lastTimeAdShown = currentTime;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Type 2 asks for a reward ad; any other non-zero type asks for an
                        // interstitial.
                        if (showAdType == 2) {
                            if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                                Log.d(LOG_TAG, "GSFullScreenAdManager.showAd - Reward Ad");
                            provider.requestRewardAd();
                        } else {
                            if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                                Log.d(LOG_TAG, "GSFullScreenAdManager.showAd - Interstitial Ad");
                            provider.requestAd();
                        }
                    }
                });
                // Marks that an ad was requested, so the activity is not told yet that the ad
                // finished.
                locked = true;
            }
        }
        //no ad was requested, so let the game continue
        if (!locked)
            activity.onAdFinished();
    }

    /**
     * startOfGame needs _showAtStart, otherwise _showBetweenScenes, which initProviders turns on
     * when a default is named. It then needs a non-empty selected name, a non-zero showAdType, the
     * same strict time gap as the other overload, and a loaded default provider reporting
     * isEnabled.
     */
    @Override
    public void showAd(final int showAdType, boolean startOfGame) {
        if (_isShowingAd) return;

        final GSPlayerActivity activity = GSPlayerActivity.Instance;
        boolean locked = false;
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, "GSFullScreenAdManager.showAd startOfGame=" + startOfGame +
                    ", _showAtStart " + _showAtStart + ", _showBetweenScenes = " + _showBetweenScenes);
        //if at start
        if (startOfGame && _showAtStart || !startOfGame && _showBetweenScenes) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                Log.d(LOG_TAG, "GSFullScreenAdManager.showAd _selectedProvider=" + _selectedProvider +
                        ", _selectedProvider.isEmpty() = " + _selectedProvider.isEmpty() + ", showAdType " + showAdType);
            if (_selectedProvider != null && !_selectedProvider.isEmpty() && showAdType != 0) {
                long currentTime = SystemClock.elapsedRealtime() / 1000;
                if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                    Log.d(LOG_TAG, "GSFullScreenAdManager.showAd currentTime=" + currentTime +
                            ", _lastTimeAdShown = " + _lastTimeAdShown);
                if (showAdType != 0 && (currentTime - _lastTimeAdShown > _secsBetweenViews)) {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                        Log.d(LOG_TAG, "Can Play Ad " + (_provider != null ? "Provider Enabled" : "No Provider"));
                    if (_provider != null && _provider.isEnabled()) {
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                            Log.d(LOG_TAG, "GSFullScreenAdManager.showAd - Showing ad - type:" + showAdType);
                        _isShowingAd = true;
                        _lastTimeAdShown = currentTime;
                        // Copied to a final local so the posted Runnable uses this provider even
                        // if onDestroy nulls _provider before it runs.
                        final GSFullScreenAdProvider provider = _provider;

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (showAdType == 2) {
                                    if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                                        Log.d(LOG_TAG, "GSFullScreenAdManager.showAd - Reward Ad");
                                    provider.requestRewardAd();
                                } else {
                                    if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                                        Log.d(LOG_TAG, "GSFullScreenAdManager.showAd - Interstitial Ad");
                                    provider.requestAd();
                                }
                            }
                        });
                        locked = true;
                    }
                }
            }
        }

        //no ad was requested, so let the game continue
        if (!locked)
            activity.onAdFinished();

    }

}
