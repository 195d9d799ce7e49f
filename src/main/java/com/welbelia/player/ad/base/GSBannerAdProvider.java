/*
 * Base class for banner ad providers: subclasses build a banner view per format, release it, may
 * override the empty lifecycle hooks and centering, and inherit consent storage from the checker.
 * It defines sixteen format codes, grouped by size with a position offset inside each group, plus
 * helpers that split a code into its size group and position. The isReady flag is published
 * through property change events so that a manager can wait on a provider that starts not ready.
 */
package com.welbelia.player.ad.base;

import android.view.View;

import com.welbelia.common.GSPlayerActivity;
import com.welbelia.common.IGSAnalyticsProvider;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public abstract class GSBannerAdProvider extends GSAdConsentChecker {
    public enum GSBannerPosition {
        GSBannerTop, GSBannerBottom, GSBannerLeft, GSBannerRight
    }

    /**
     * Each size block starts at its Top code and the offset from that start indexes
     * GSBannerPosition; the 320x50 and 300x250 blocks have only Top and Bottom.
     */
    public static final int GSShowBannerFormat320x50Top = 0;
    public static final int GSShowBannerFormat320x50Bottom = 1;
    public static final int GSShowBannerFormat300x250Top = 2;
    public static final int GSShowBannerFormat300x250Bottom = 3;
    public static final int GSShowBannerFormat120x600Top = 4;
    public static final int GSShowBannerFormat120x600Bottom = 5;
    public static final int GSShowBannerFormat120x600Left = 6;
    public static final int GSShowBannerFormat120x600Right = 7;
    public static final int GSShowBannerFormat468x60Top = 8;
    public static final int GSShowBannerFormat468x60Bottom = 9;
    public static final int GSShowBannerFormat468x60Left = 10;
    public static final int GSShowBannerFormat468x60Right = 11;
    public static final int GSShowBannerFormat728x90Top = 12;
    public static final int GSShowBannerFormat728x90Bottom = 13;
    public static final int GSShowBannerFormat728x90Left = 14;
    public static final int GSShowBannerFormat728x90Right = 15;

    protected static final String LOG_TAG = "GSAds_Banner";

    // Tracks whether the provider is initialized and in a state to display banners.
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    /**
     * Starts true, so a provider that never calls setIsReady is ready at once; a subclass can set
     * it false until it is set up.
     */
    private boolean isReady = true;

    // Reference to the analytics provider
    protected IGSAnalyticsProvider mTracker = null;

    public abstract View getBanner(final int adFormat);

    public abstract void cleanupBanner();

    public void onStart()
    {

    }


    public void onPause()
    {

    }


    public void onResume()
    {

    }


    public void onStop()
    {

    }


    public void onDestroy()
    {

    }

    public boolean needsCentering()
    {
        return false;
    }

    protected IGSAnalyticsProvider getAnalyticsManager()
    {
        if(mTracker == null)
        {
            // Fetched from the activity on first use and then cached.
            mTracker = GSPlayerActivity.Instance.getAnalyticsManager();
        }
        return mTracker;
    }

    public static int convertToSizeIndexFromBannerFormat(int format)
    {
        // Checks the block starts from the largest down; e.g. 9 is below 12 but at least 8, giving
        // 8.
        if (format>=GSShowBannerFormat728x90Top)
        {
            return GSShowBannerFormat728x90Top;
        }
        else if(format >= GSShowBannerFormat468x60Top)
        {
            return GSShowBannerFormat468x60Top;
        }
        else if(format >= GSShowBannerFormat120x600Top)
        {
            return GSShowBannerFormat120x600Top;
        }
        else if(format >= GSShowBannerFormat300x250Top)
        {
            return GSShowBannerFormat300x250Top;
        }
        return GSShowBannerFormat320x50Top;
    }

    public static GSBannerPosition convertToPositionIndexForBannerFormat(int format)
    {
        int sizeIndex = convertToSizeIndexFromBannerFormat(format);
        // E.g. format 9 gives size 8, offset 1, GSBannerBottom, and format 6 gives size 4, offset
        // 2, GSBannerLeft; a negative format or one above 15 gives an offset outside 0 to 3, and
        // the array index throws.
        int deltaIndex = format - sizeIndex;
        return GSBannerPosition.values()[deltaIndex];
    }

    public boolean getIsReady() {
        return this.isReady;
    }
    protected void setIsReady(boolean value) {
        boolean oldValue = this.isReady;
        this.isReady = value;
        // PropertyChangeSupport skips the event when old and new values are equal, so a repeated
        // setIsReady(true) notifies no one.
        this.pcs.firePropertyChange("isReady", oldValue, value);
    }

    public void addIsReadyListener(PropertyChangeListener listener) {
        this.pcs.addPropertyChangeListener(listener);
    }

    public void removeIsReadyListener(PropertyChangeListener listener) {
        this.pcs.removePropertyChangeListener(listener);
    }
}
