/*
 * A banner whose view the host places; the host sets its unit id, size and listener, and passes
 * show, hide, resume and pause through to it.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import android.util.Pair;
import android.view.View;

public interface TTPBannerAd extends TTPAd {
    void setAdUnitId(String adUnitId);
    void setAdSize(TTPAdSize ttpAdSize);
    void setListener(TTPBannerAdListener listener);
    View getAdView();
    Pair<Integer, Integer> getAdaptiveBannerSize();
    void notifyShow();
    void notifyHide();
    void onResume();
    void onPause();
}
