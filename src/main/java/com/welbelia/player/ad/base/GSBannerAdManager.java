/*
 * Picks a banner ad provider class from the string resource GSBannerAdProvider, creates it by
 * reflection and forwards consent, show, hide and lifecycle calls to it. Showing waits on the
 * provider's isReady property: a request made while it is false is remembered, and propertyChange
 * replays it once the provider reports ready, after pushing the stored consent value. View work
 * runs on the UI thread, where the provider's banner view is added to the activity's rootViewGroup
 * layout and tracked, so the next show or a hide removes it first. Without a provider, calls only
 * log or store the consent value.
 */
package com.welbelia.player.ad.base;

import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.welbelia.common.GSIBannerAdManager;
import com.welbelia.common.GSPlayerActivity;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class GSBannerAdManager implements GSIBannerAdManager, PropertyChangeListener {
    private static final String LOG_TAG = "GSAds";
    /**
     * Null when the resource names no known provider or creation failed; the public entry points
     * test it before use.
     */
    private GSBannerAdProvider _bannerAdProvider;

    private static final String PROVIDER_CONFIG_KEY = "GSBannerAdProvider";

    /**
     * Last value given to updateConsentState, kept so it can be pushed to the provider once it is
     * ready; -2 until then.
     */
    private int _privacyConsentState = -2;
    /**
     * Pending show request and its format; only the first format asked for while waiting is kept.
     */
    private boolean _showBannerWhenManagerIsReady = false;
    private int _showBannerWhenManagerIsReadyAdFormat = 0;
    /**
     * Banner view currently attached to the root layout, or null; it is only read and written
     * inside UI-thread runnables.
     */
    private View _bannerView;

    public GSBannerAdManager() {
        try {
            GSPlayerActivity activity = GSPlayerActivity.Instance;
            // The resource is looked up by name at runtime, so a missing resource throws and is
            // caught below, leaving no provider.
            String bannerAdProvider = activity.getString(activity.getResources().getIdentifier(GSBannerAdManager.PROVIDER_CONFIG_KEY,"string",activity.getPackageName()));
            if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "GSBannerAdManager. Finding banner ad provider for: " + bannerAdProvider);
            }
            String className = null;
            // Matching ignores case, e.g. "AdMob" selects the admob class; an unknown name leaves
            // className null and no provider is made.
            if ("admob".equalsIgnoreCase(bannerAdProvider))
            {
                className = "com.welbelia.player.ad.admob.AdmobBannerAd";
            }
            else if ("ironsrc".equalsIgnoreCase(bannerAdProvider))
            {
                className = "com.welbelia.player.ad.ironsource.IronSourceBannerAd";
            }
            else if ("viewer".equalsIgnoreCase(bannerAdProvider))
            {
                className = "com.welbelia.viewer.GSBannerAdStub";
            }

            Class providerClass = null;
            // A class absent from the build throws here and ends in the catch block.
            if(className != null) providerClass = Class.forName(className);

            if(providerClass != null) {
                Log.e(LOG_TAG, "GSBannerAdManager. Create banner ad object for: " + bannerAdProvider);
                // Calls the first public constructor with no arguments; if that constructor takes
                // parameters, creation fails and is caught.
                _bannerAdProvider = (GSBannerAdProvider)providerClass.getConstructors()[0].newInstance();
                // Registering lets propertyChange hear when a provider that starts not ready
                // becomes ready.
                _bannerAdProvider.addIsReadyListener(this);
            } else if(className != null) {
                Log.e(LOG_TAG,"GSBannerAdManager. Class Not Found For: " + className);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG,"GSBannerAdManager. Unable to create banner ad class " + e.getMessage());
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        // The name is compared with ==, which matches the same string literal that setIsReady
        // fires.
        if(e.getSource() == _bannerAdProvider && e.getPropertyName() == "isReady") {
            if(_bannerAdProvider.getIsReady()) {
                // The listener is dropped after the first ready event; the consent value is pushed
                // even if already forwarded, and setConsentState ignores an unchanged one.
                _bannerAdProvider.removeIsReadyListener(this);
                _bannerAdProvider.setConsentState(_privacyConsentState);
                if(_showBannerWhenManagerIsReady) {
                    Log.e(LOG_TAG, "GSBannerAdManager. Re-Trying to show banner");
                    // The flag is cleared before the replay so that showBanner does not queue the
                    // request again.
                    _showBannerWhenManagerIsReady = false;
                    showBanner(_showBannerWhenManagerIsReadyAdFormat);
                }
            }
        }
    }

    @Override
    public void updateConsentState(int consentState)
    {
        this._privacyConsentState = consentState;
        if(_bannerAdProvider != null) {
            _bannerAdProvider.setConsentState(consentState);
        }
    }

    @Override
    public void showBanner(final int adFormat) {
        Log.d(LOG_TAG, "showBanner(" + Integer.toString(adFormat) + ")");
        // Formats 0 through 15 are accepted; anything else, or a missing provider, is logged and
        // dropped.
        if(_bannerAdProvider != null && (adFormat >= GSBannerAdProvider.GSShowBannerFormat320x50Top && adFormat <= GSBannerAdProvider.GSShowBannerFormat728x90Right)) {
            if(!_bannerAdProvider.getIsReady()) {
                if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG,"GSBannerAdManager. Unable to show banner will wait for manager to be ready");
                }
                // Only the first waiting request is kept; e.g. showBanner(3) then showBanner(12)
                // while not ready later shows format 3.
                if(!_showBannerWhenManagerIsReady) {
                    _showBannerWhenManagerIsReady = true;
                    _showBannerWhenManagerIsReadyAdFormat = adFormat;
                }
                return;
            }

            Log.d(LOG_TAG, "Running banner add fetch on UI thread.");

            GSPlayerActivity activity = GSPlayerActivity.Instance;
            // Removing and adding views needs the UI thread, so the rest runs there later and its
            // errors never reach the caller.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Stop existing ad instance.
                        cleanupBannerAd();

                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "GSBannerAdManager. Getting Banner from Provider.");
                        }

                        // A null view leaves no banner shown, since the old one was already
                        // removed.
                        View bannerView = _bannerAdProvider.getBanner(adFormat);

                        if (bannerView != null) {
                            GSPlayerActivity activity = GSPlayerActivity.Instance;
                            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                Log.d(LOG_TAG, "GSBannerAdManager. Adjusting banner layout.");
                            }
                            RelativeLayout.LayoutParams bannerLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            // Only bottom formats align to the parent's bottom; e.g. 13 has offset
                            // 1 and goes to the bottom, while 14 (left) and 15 (right) align to
                            // the top.
                            if (GSBannerAdProvider.convertToPositionIndexForBannerFormat(adFormat) == GSBannerAdProvider.GSBannerPosition.GSBannerBottom) {
                                bannerLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            } else {
                                bannerLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            }

                            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                Log.d(LOG_TAG, "GSBannerAdManager. Adding to activity root view group.");
                            }
                            // Find a reference to the root layout of the activity.
                            RelativeLayout rootLayout = activity.findViewById(activity.getResources().getIdentifier("rootViewGroup", "id", activity.getPackageName()));
                            // Without the root view group the banner is neither attached nor
                            // tracked in _bannerView.
                            if(rootLayout != null) {
                                // This changes the gravity of the whole root layout and is not
                                // reset by cleanup.
                                if(_bannerAdProvider.needsCentering()) {
                                    rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                                }
                                // Add the new ad view to the top of the root view group with the banner layout parameters.
                                rootLayout.addView(bannerView, bannerLayout);
                                // Keeps the banner drawn above views added earlier to the root
                                // layout.
                                bannerView.bringToFront();
                                _bannerView = bannerView;
                            } else {
                                Log.e(LOG_TAG,"GSBannerAdManager. rootLayout is null");
                            }
                        }
                    } catch(Exception e) {
                        // Reports the wrapped cause's message when there is one, otherwise the
                        // exception's own.
                        Log.e(LOG_TAG, "GSBannerAdManager. Error displaying banner cause: " + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
                    }
                }
            });
        } else {
            Log.e(LOG_TAG,"GSBannerAdManager. Can not show banner format " + adFormat);
        }
    }

    @Override
    public void hideBanner() {
        if(_bannerAdProvider != null) {
            if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "GSBannerAdManager.hideBanner");
            }
            // A show still waiting for the provider is dropped too.
            _showBannerWhenManagerIsReady = false;
            // Removal goes through the UI thread in the same way that showing does.
            GSPlayerActivity.Instance.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        cleanupBannerAd();
                    }
                });

        }
    }

    private void cleanupBannerAd(){
        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "GSBannerAdManager.cleanupBannerAd");
        }

        // _bannerView is only set after addView succeeded, which is why its parent is cast to
        // ViewGroup for removal.
        if(_bannerView !=null){
            ((ViewGroup) _bannerView.getParent()).removeView(_bannerView);
            _bannerView = null;
        }

        if(_bannerAdProvider != null){
            // The provider is asked to release its banner even when no view was attached.
            _bannerAdProvider.cleanupBanner();
        }
    }

    @Override
    public void onStart() {
        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "GSBannerAdManager.onStart");
        }
        // Lifecycle calls pass through only when a provider exists; the base provider's handlers
        // do nothing unless overridden.
        if(_bannerAdProvider != null) {
            _bannerAdProvider.onStart();
        }
    }

    @Override
    public void onPause() {
        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "GSBannerAdManager.onPause");
        }
        if(_bannerAdProvider != null) {
            _bannerAdProvider.onPause();
        }
    }

    @Override
    public void onResume() {
        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "GSBannerAdManager.onResume");
        }

        if(_bannerAdProvider != null) {
            _bannerAdProvider.onResume();
        }
    }

    @Override
    public void onStop() {
        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "GSBannerAdManager.onStop");
        }
        if(_bannerAdProvider != null) {
            _bannerAdProvider.onStop();
        }
    }

    @Override
    public void onDestroy() {
        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "GSBannerAdManager.onDestroy");
        }
        if(_bannerAdProvider != null) {
            _bannerAdProvider.onDestroy();
        }
    }
}
