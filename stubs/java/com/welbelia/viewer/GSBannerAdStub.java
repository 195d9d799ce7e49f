package com.welbelia.viewer;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welbelia.common.GSPlayerActivity;
import com.welbelia.player.ad.base.GSBannerAdProvider;

/**
 * Stand-in for the viewer's banner ad network, which is not part of these sources. Its banner is a
 * plain solid placeholder of the format's size with the word "Ad". As a network integration does
 * to choose personalised ads, it asks for consent when created and for each banner, and logs the
 * answer.
 */
public class GSBannerAdStub extends GSBannerAdProvider {

    public GSBannerAdStub() {
        logConsent();
    }

    private void logConsent() {
        Log.i(LOG_TAG, "Viewer banner, personalised ads: " + consentGiven());
    }

    @Override
    public View getBanner(final int adFormat) {
        logConsent();
        int width, height;
        switch (convertToSizeIndexFromBannerFormat(adFormat)) {
            case GSShowBannerFormat300x250Top: width = 300; height = 250; break;
            case GSShowBannerFormat120x600Top: width = 120; height = 600; break;
            case GSShowBannerFormat468x60Top: width = 468; height = 60; break;
            case GSShowBannerFormat728x90Top: width = 728; height = 90; break;
            default: width = 320; height = 50;
        }
        Context context = GSPlayerActivity.Instance;
        float density = context.getResources().getDisplayMetrics().density;
        TextView ad = new TextView(context);
        ad.setText("Ad");
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(Color.WHITE);
        ad.setBackgroundColor(0xFF1565C0);
        FrameLayout banner = new FrameLayout(context);
        banner.addView(ad, new FrameLayout.LayoutParams((int) (width * density), (int) (height * density), Gravity.CENTER_HORIZONTAL));
        return banner;
    }

    @Override
    public void cleanupBanner() {
        // The placeholder holds nothing beyond its view, which the manager has removed.
    }
}
