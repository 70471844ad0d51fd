/*
 * An interstitial that is shown on a given activity and reports to the one listener set on it.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import android.app.Activity;

public interface TTPInterstitialAd extends TTPAd {
    void setAdListener(TTPInterstitialAdListener listener);
    void show(Activity activity);
}
