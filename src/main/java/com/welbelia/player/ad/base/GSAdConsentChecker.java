/*
 * Keeps an integer consent state per instance, backed by a value in the player activity's private
 * preferences that is read into a static cache shared by all instances. consentGiven() must run
 * first: it loads the stored value (-2 when absent) and seeds the instance from it. Only after
 * that can setConsentState() change the value and persist it.
 */
package com.welbelia.player.ad.base;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.welbelia.common.GSPlayerActivity;

public class GSAdConsentChecker {
    private static final String CHECKER_LOG_TAG = "GSAds";

    // -3 means the state has not been loaded yet
    private static int lastPrefConsentState = -3;
    private static final String CONSENT_PREF_KEY = "GSConsentState";
    private int consentState = -3;

    public GSAdConsentChecker()
    {
    }

    public void setConsentState(int state)
    {
        // Until consentGiven() has seeded this instance, the call is ignored; an unchanged value
        // also skips the write.
        if (this.consentState == -3 || state == this.consentState)
        {
            return;
        }

        this.consentState = state;
        // Values of -2 and below stay in memory only; e.g. 0 or 1 is written, -2 is not.
        if (this.consentState > -2)
        {
            SharedPreferences preferences = GSPlayerActivity.Instance.getPreferences(Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(GSAdConsentChecker.CONSENT_PREF_KEY, this.consentState);
            editor.commit();
        }
    }

    public boolean consentGiven()
    {
        if (Log.isLoggable(CHECKER_LOG_TAG, Log.DEBUG)) {
            Log.d(CHECKER_LOG_TAG, "================= Figuring out consent state");
        }

        if (GSAdConsentChecker.lastPrefConsentState == -3) {
            if (GSPlayerActivity.Instance != null)
            {
                SharedPreferences preferences = GSPlayerActivity.Instance.getPreferences(Activity.MODE_PRIVATE);
                // -2 is the default when nothing was stored; with no activity the cache stays -3
                // and a later call tries again.
                GSAdConsentChecker.lastPrefConsentState = preferences.getInt(GSAdConsentChecker.CONSENT_PREF_KEY, -2);
                if (Log.isLoggable(CHECKER_LOG_TAG, Log.DEBUG)) {
                    Log.d(CHECKER_LOG_TAG, "Loaded Consent State: " + lastPrefConsentState);
                }
            }
        }

        if (this.consentState == -3) {
            this.consentState = GSAdConsentChecker.lastPrefConsentState;
        }

        if (Log.isLoggable(CHECKER_LOG_TAG, Log.DEBUG)) {
            Log.d(CHECKER_LOG_TAG, "Consent State: " + consentState);
        }

        // Only state 1 counts as consent; -2, 0 or any other value means no.
        return this.consentState == 1;
    }
}
