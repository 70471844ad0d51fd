/*
 * Banner slot driven in order: set the key and listener, calculate sizes for the orientation,
 * initialise, then request. Show and hide are then notified, and the sizes, view and event
 * parameters are read back.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import android.util.Pair;
import android.view.View;

import org.json.JSONObject;

public interface TTPBannersAdProvider {
    void setAdKey(String adKey);
    void setListener(TTPBannersListener listener);
    void calculateBannerSizes(boolean landscape);
    void initBanners();
    boolean isInitialized();
    void requestBanner();
    void notifyShow();
    void notifyHide();
    View getAdView();
    int getHeightInPixels();
    Pair<Integer, Integer> getHouseAdsBannerSize();
    Pair<Integer, Integer> getRealBannerSize();
    JSONObject getAdShowEventParameters();
    JSONObject createFirebaseAdImpressionEvent();
}
