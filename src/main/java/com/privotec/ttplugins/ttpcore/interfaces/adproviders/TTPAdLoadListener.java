/*
 * Load outcome callbacks for a TTPAd. On success dealECPM is a boxed Double, so it may be null.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

public interface TTPAdLoadListener {
    void onFailedToLoad(TTPAd ttpAd, String error);
    void onLoaded(TTPAd ttpAd, Double dealECPM);
}
