/*
 * Loads a set of analytics providers by reflection from app resources and forwards every analytics
 * call to each of them. onCreate must run first: it reads the string array resource
 * "GSAnalyticsProviders", turns each entry into a class name, builds each class with its public
 * no-argument constructor, and keeps the ones that succeed in _providers. It then reads the bool
 * resource "GSAnalyticsTrackSceneChanges". Every other call loops over _providers in list order
 * and passes the same arguments on, so before onCreate the list is empty and calls do nothing.
 * Scene changes are forwarded only when that flag is true.
 */
package com.welbelia.player.analytics;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.welbelia.common.IGSAnalyticsProvider;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

public class GSAnalyticsManager implements IGSAnalyticsProvider {

    private static final String LOG_TAG = "GSAnalytics";

    /**
     * Holds providers in the order their names appear in the resource array. The list is public
     * and mutable, so code outside this class can add or remove providers. Each call to initialize
     * appends to it.
     */
    public ArrayList<IGSAnalyticsProvider> _providers = new ArrayList<IGSAnalyticsProvider>();
    /**
     * Stays false until initialize reads the bool resource, so scene changes are dropped until
     * onCreate has run.
     */
    private boolean _trackSceneChanges = false;

    /**
     * Runs from onCreate before any provider gets a lifecycle call. If either resource is absent,
     * getIdentifier returns 0 and the following get call throws Resources.NotFoundException, which
     * ends onCreate. Providers already added before the bool lookup fails stay in the list.
     */
    private void initialize(Context applicationContext) {

        // load each analytics provider listed in the array resource "GSAnalyticsProviders"
        // find the implementation for each provider
        // add the provider to the _providers array
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG,"Checking For Enabled Analytics Providers");
        }
        Resources res = applicationContext.getResources();
        String packageName = applicationContext.getPackageName();
        // The resource is looked up by name in the host app's package, not through a generated R
        // constant, so the host app decides which providers load.
        int resId = res.getIdentifier("GSAnalyticsProviders", "array", packageName);
        String[] providerList = res.getStringArray(resId);
        for (String providerName: providerList) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG,"Requesting Analytics Provider: " + providerName);
            }
            // Names that cannot be resolved come back as null and are skipped with only a debug
            // log, so one bad entry does not stop later entries from loading.
            IGSAnalyticsProvider provider = getImplementationForProvider(providerName);
            if (provider != null) {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG,"Analytics Provider Found: " + providerName);
                }
                _providers.add(provider);
            } else {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG,"Analytics Provider Not Found: " + providerName);
                }
            }
        }
        resId = res.getIdentifier("GSAnalyticsTrackSceneChanges", "bool", packageName);
        _trackSceneChanges = res.getBoolean(resId);
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG,"Tracking Scene Changes: " + Boolean.toString(_trackSceneChanges));
        }
    }

    /**
     * Returns true only for a non-null key that is neither empty nor "default". For example, null,
     * "" and "default" give false, and "abc123" gives true.
     */
    private boolean isKeyValid(String key) {
        if (key != null) {
            if (!key.equals("") && !key.equals("default")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate(Context applicationContext) {
        // Providers must exist before they can receive onCreate, so loading comes first. Each
        // provider then gets onCreate with the same application context.
        initialize(applicationContext);
        if(this._providers != null && this._providers.size() > 0) {
            for(IGSAnalyticsProvider provider: _providers) {
                provider.onCreate(applicationContext);
            }
        }
    }

    @Override
    public void onStart(Context applicationContext) {
        // Lifecycle calls go to providers one at a time in list order. If a provider throws, the
        // exception leaves this loop and later providers miss the call.
        if(this._providers != null && this._providers.size() > 0) {
            for(IGSAnalyticsProvider provider: _providers) {
                provider.onStart(applicationContext);
            }
        }
    }

    @Override
    public void onResume(Context applicationContext) {
        if(this._providers != null && this._providers.size() > 0) {
            for(IGSAnalyticsProvider provider: _providers) {
                provider.onResume(applicationContext);
            }
        }
    }

    @Override
    public void onPause(Context applicationContext) {
        if(this._providers != null && this._providers.size() > 0) {
            for(IGSAnalyticsProvider provider: _providers) {
                provider.onPause(applicationContext);
            }
        }
    }

    @Override
    public void onStop(Context applicationContext) {
        if(this._providers != null && this._providers.size() > 0) {
            for(IGSAnalyticsProvider provider: _providers) {
                provider.onStop(applicationContext);
            }
        }
    }

    @Override
    public void onDestroy(Context applicationContext) {
        if(this._providers != null && this._providers.size() > 0) {
            for(IGSAnalyticsProvider provider: _providers) {
                provider.onDestroy(applicationContext);
            }
        }
    }

    /*
	 * Centralized location to track ad events
	 * All ad events are routed to this location
	 * The ad events are then sent to each provider
	 */

    @Override
    public void trackAdShown(String placementStr, String adType, String adState) {
        // Ad events pass through unchanged. This manager does no filtering or validation of
        // placement, type or state.
        if(this._providers != null && this._providers.size() > 0) {
            for(IGSAnalyticsProvider provider: _providers) {
                provider.trackAdShown(placementStr, adType, adState);
            }
        }
    }

    @Override
    public void trackAdLoadFailed(String placementStr, String adType, String adState) {
        if(this._providers != null && this._providers.size() > 0) {
            for(IGSAnalyticsProvider provider: _providers) {
                provider.trackAdLoadFailed(placementStr, adType, adState);
            }
        }
    }

    @Override
    public void trackAdDisplayFailed(String placementStr, String adType, String adState) {
        if(this._providers != null && this._providers.size() > 0) {
            for(IGSAnalyticsProvider provider: _providers) {
                provider.trackAdDisplayFailed(placementStr, adType, adState);
            }
        }
    }

    @Override
    public void trackAdClicked(String placementStr, String adType, String adState) {
        if(this._providers != null && this._providers.size() > 0) {
            for(IGSAnalyticsProvider provider: _providers) {
                provider.trackAdClicked(placementStr, adType, adState);
            }
        }
    }

    @Override
    public void trackAdClosed(String placementStr, String adType, String adState) {
        if(this._providers != null && this._providers.size() > 0) {
            for(IGSAnalyticsProvider provider: _providers) {
                provider.trackAdClosed(placementStr, adType, adState);
            }
        }
    }

    @Override
    public void trackAdRewarded(String amount, String currency) {
        // Amount is a string here, not a number, and reaches each provider exactly as given.
        if(this._providers != null && this._providers.size() > 0) {
            for(IGSAnalyticsProvider provider: _providers) {
                provider.trackAdRewarded(amount, currency);
            }
        }
    }

    /*
	 * Centralized location to track purchase events
	 * All purchase events are routed to this location
	 * The purchase events are then sent to each provider
	 */

    @Override
    public void trackPurchase(String itemType, String productId, String currency, int purchaseAmount, String purchaseType, String store, String receipt, String signature) {
        // All eight values, including receipt and signature, reach each provider untouched. The
        // manager does not check them.
        if(this._providers != null && this._providers.size() > 0) {
            for(IGSAnalyticsProvider provider: _providers) {
                provider.trackPurchase(itemType, productId, currency, purchaseAmount, purchaseType, store, receipt, signature);
            }
        }
    }

    /*
	 * Centralized location to track consumable events
	 * All consumable events are routed to this location
	 * The consumable events are then sent to each provider
	 */

    @Override
    public void trackMintConsumable(String consumableType, int amount, String itemType, String productId) {
        // Minting and sinking share one argument shape and differ only in which provider method
        // receives them.
        if(this._providers != null && this._providers.size() > 0) {
            for(IGSAnalyticsProvider provider: _providers) {
                provider.trackMintConsumable(consumableType, amount, itemType, productId);
            }
        }
    }

    @Override
    public void trackSinkConsumable(String consumableType, int amount, String itemType, String productId) {
        if(this._providers != null && this._providers.size() > 0) {
            for(IGSAnalyticsProvider provider: _providers) {
                provider.trackSinkConsumable(consumableType, amount, itemType, productId);
            }
        }
    }

    /*
	 * Centralized location to track achievement events
	 * All achievement events are routed to this location
	 * The achievement events are then sent to each provider
	 */

    @Override
    public void trackUpdateAchievement(String identifier, String subIdentifier, int percentComplete) {
        if(this._providers != null && this._providers.size() > 0) {
            for(IGSAnalyticsProvider provider: _providers) {
                provider.trackUpdateAchievement(identifier, subIdentifier, percentComplete);
            }
        }
    }

    /*
	 * Centralized location to track leaderboard events
	 * All leaderboard events are routed to this location
	 * The leaderboard events are then sent to each provider
	 */

    @Override
    public void trackPostScore(String identifier, String subIdentifier, int score) {
        if(this._providers != null && this._providers.size() > 0) {
            for(IGSAnalyticsProvider provider: _providers) {
                provider.trackPostScore(identifier, subIdentifier, score);
            }
        }
    }

    /*
	 * Centralized location to track error events
     * All error events are routed to this location
     * The error events are then sent to each provider
     */

    @Override
    public void trackError(String message) {
        if(this._providers != null && this._providers.size() > 0) {
            for(IGSAnalyticsProvider provider: _providers) {
                provider.trackError(message);
            }
        }
    }

    /*
     * Centralized location to track general events
     * All events are routed to this location
     * The events are then sent to each provider
     */

    public void trackEvent(String category) {
        // This one-argument overload is not part of the interface. It sends a null action, so
        // trackEvent("menu") reaches each provider as trackEvent("menu", null).
        if(this._providers != null && this._providers.size() > 0) {
            for(IGSAnalyticsProvider provider: _providers) {
                provider.trackEvent(category, null);
            }
        }
    }

    @Override
    public void trackEvent(String category, String action) {
        if(this._providers != null && this._providers.size() > 0) {
            for(IGSAnalyticsProvider provider: _providers) {
                provider.trackEvent(category, action);
            }
        }

    }
	
	@Override
	public void trackSceneChange(String sceneName, String identifier) {
        // When the resource flag is false, the whole call is dropped before any provider is
        // reached.
        if (_trackSceneChanges) {
            if(this._providers != null && this._providers.size() > 0) {
                for(IGSAnalyticsProvider provider : _providers) {
                    // A value of exactly one space stands for "no value" and becomes null. For
                    // example, (" ", "level2") reaches providers as (null, "level2"). An empty
                    // string or two spaces pass through unchanged. Running this again for later
                    // providers gives the same result, because null never equals " ".
                    sceneName = (" ".equals(sceneName)) ? null : sceneName;
                    identifier = (" ".equals(identifier)) ? null : identifier;
                    provider.trackSceneChange(sceneName, identifier);
				}
			}
		}
	}

    @Override
    public void updateConsentState(int state) {
        // The consent state is passed on as a raw int. The manager does not interpret it.
        if(this._providers != null && this._providers.size() > 0) {
            for(IGSAnalyticsProvider provider: _providers) {
                provider.updateConsentState(state);
            }
        }
    }

	/*
     * Instantiates the provider class named after the passed service type
     */

    private IGSAnalyticsProvider getImplementationForProvider(String serviceType) {
        // Stays null for every failure path, so the caller needs only a null check.
        IGSAnalyticsProvider service = null;
        if (serviceType != null) {
            // An empty name, or the manager's own simple name, is skipped, so the manager never
            // builds itself as a provider. Entry "Foo" resolves to the class
            // "com.welbelia.player.analytics.FooProvider".
            if (serviceType.isEmpty() == false && GSAnalyticsManager.class.getSimpleName().equals(serviceType) == false) {
                String className = "com.welbelia.player.analytics." + serviceType + "Provider";
                Class<?> classObj = null;
                try {
                    // A missing class throws ClassNotFoundException, which is caught and logged as
                    // an error here.
                    classObj = Class.forName(className);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Analytics Provider class not found: " + className, e);
                    classObj = null;
                }
                if (classObj != null) {
                    try {
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG,"Instantiating Analytics Provider class " + className);
                        }
                        // getConstructor finds only a public no-argument constructor. A class
                        // without one, or a class that does not implement IGSAnalyticsProvider
                        // (which fails at the cast), ends in the catch and yields null.
                        Constructor<?> constructor = classObj.getConstructor();
                        service = (IGSAnalyticsProvider) constructor.newInstance();
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Unable to create Analytics Provider: " + serviceType, e);
                        service = null;
                    }
                } else {
                    // This branch runs only after forName failed, so a missing class logs two
                    // errors: the not-found error with its stack trace, and this one.
                    Log.e(LOG_TAG, "Unknown Analytics Provider requested: " + serviceType);
                    service = null;
                }
            }
        }
        // Null for a null name, an empty name, the manager's own simple name, or any lookup or
        // construction failure.
        return service;
    }
}
