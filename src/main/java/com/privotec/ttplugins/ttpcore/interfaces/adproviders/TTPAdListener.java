/*
 * Load and impression callbacks for an ad, added to the show callbacks it inherits.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

public interface TTPAdListener extends TTPAdShowListener {
    void onLoaded(TTPAd ttpAd);
    void onFailedToLoad(TTPAd ttpAd, String error);
    void onImpression(TTPAd ttpAd);
}
