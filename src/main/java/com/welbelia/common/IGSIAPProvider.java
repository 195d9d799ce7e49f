package com.welbelia.common;

import android.content.Intent;

/**
 * Interface that each in-app purchase flavor implements; the player creates the flavor's provider
 * and forwards the activity lifecycle and activity results to it.
 */
public interface IGSIAPProvider {
    void onResume();
    void onPause();
    void onStop();
    void onDestroy();
    /**
     * True when the provider handled the result, so the activity skips its default.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    boolean getIsInitialized();
    void buyItem(String itemId);
    void consumeItem(String itemId);
    void requestPurchaseData(String[] itemIds);
    void restorePurchases();
}
