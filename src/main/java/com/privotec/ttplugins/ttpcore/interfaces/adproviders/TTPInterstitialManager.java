/*
 * Contract for an interstitial manager. It takes a key and a waterfall list, caches through
 * startCaching, reports readiness through isLoaded, displays through show, and returns the
 * displayed TTPAd from getShownInterstitial.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import java.util.List;

import javax.annotation.Nonnull;

public interface TTPInterstitialManager {
    void startCaching();
    void show();
    boolean isLoaded();
    String getKey();
    void setKey(@Nonnull String key);
    void setWaterfall(@Nonnull List<String> waterfall);

    TTPAd getShownInterstitial();
}
