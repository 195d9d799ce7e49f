/*
 * Creates one of each part in onCreate and keeps it for the activity's life, first publishing
 * itself through the static Instance so the game and the tests can reach the parts by the getters.
 * Lifecycle calls fan out in a fixed order: analytics, then purchases where it has the callback,
 * then banner ads, then full-screen ads. On the way up super runs before the parts, and on the way
 * down the parts run before super. The back press and activity results each go to one part, and
 * they reach the activity's default handling only when that part returns false.
 */
package com.welbelia.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.welbelia.player.GoogleBillingInAppPurchase;
import com.welbelia.player.ad.base.GSBannerAdManager;
import com.welbelia.player.ad.base.GSFullScreenAdManager;
import com.welbelia.player.analytics.GSAnalyticsManager;

/**
 * The player's launcher activity. It shows the root layout, starts the game renderer, creates the
 * analytics, in-app purchase and ad parts, and forwards its lifecycle, the back press and activity
 * results to them. The game reaches each part through Instance.
 */
public class GSPlayerActivity extends Activity {
    private static final String LOG_TAG = "GSPlayer";

    /**
     * Refers to the activity created most recently, as each onCreate overwrites it; getLuaState
     * and the game's calls to the getters go through it.
     */
    public static GSPlayerActivity Instance = null;

    private GameRenderer _renderer;
    private GSAnalyticsManager _analyticsManager;
    private IGSIAPProvider _iapProvider;
    private GSIBannerAdManager _bannerAdManager;
    private GSIFullScreenAdManager _fullScreenAdManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before any part is built, so Instance already refers to this activity while
        // their constructors run.
        Instance = this;
        // Resources are looked up by name, as the player is shared by many apps.
        setContentView(getResources().getIdentifier("main", "layout", getPackageName()));

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "onCreate: creating renderer, analytics, IAP and ads");
        // The renderer comes first; of the parts, only analytics gets an onCreate call, and it
        // receives the application context rather than the activity.
        _renderer = new GameRenderer();
        _analyticsManager = new GSAnalyticsManager();
        _analyticsManager.onCreate(getApplicationContext());
        _iapProvider = new GoogleBillingInAppPurchase();
        _bannerAdManager = new GSBannerAdManager();
        _fullScreenAdManager = new GSFullScreenAdManager();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "onStart");
        // The IAP provider gets no onStart here, as IGSIAPProvider declares none; its first
        // lifecycle call is onResume.
        _analyticsManager.onStart(getApplicationContext());
        _bannerAdManager.onStart();
        _fullScreenAdManager.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "onResume");
        _analyticsManager.onResume(getApplicationContext());
        _iapProvider.onResume();
        _bannerAdManager.onResume();
        _fullScreenAdManager.onResume();
    }

    @Override
    protected void onPause() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "onPause");
        // The parts are paused before super.onPause, the reverse of onResume, so they still see a
        // resumed activity while they stop.
        _analyticsManager.onPause(getApplicationContext());
        _iapProvider.onPause();
        _bannerAdManager.onPause();
        _fullScreenAdManager.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "onStop");
        _analyticsManager.onStop(getApplicationContext());
        _iapProvider.onStop();
        _bannerAdManager.onStop();
        _fullScreenAdManager.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "onDestroy");
        _analyticsManager.onDestroy(getApplicationContext());
        _iapProvider.onDestroy();
        _bannerAdManager.onDestroy();
        _fullScreenAdManager.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // True means the full-screen manager took the press; only false lets Activity's default
        // handling run, which finishes the activity.
        if (!_fullScreenAdManager.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The provider returns true when it handled the result; otherwise the default handling
        // gets it.
        if (!_iapProvider.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Called when a full-screen ad is over, or when none was shown, so the game goes on.
     */
    public void onAdFinished() {
        _fullScreenAdManager.onAdFinished();
    }

    /**
     * Static and reached through Instance, so it needs onCreate to have run first; before that,
     * Instance is null.
     */
    public static long getLuaState() {
        return Instance.getRenderer().getLuaState();
    }

    public GameRenderer getRenderer() {
        return _renderer;
    }

    /**
     * Typed as the provider interface because the manager is itself a provider, and, as its tests
     * show, it passes each call on to every provider it holds.
     */
    public IGSAnalyticsProvider getAnalyticsManager() {
        return _analyticsManager;
    }

    public IGSIAPProvider getIAPProvider() {
        return _iapProvider;
    }

    public GSIBannerAdManager getBannerAdManager() {
        return _bannerAdManager;
    }

    public GSIFullScreenAdManager getFullScreenAdManager() {
        return _fullScreenAdManager;
    }
}
