/*
 * An interstitial-style ad that loads with an activity and a key.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import android.app.Activity;

public interface TTPAppOpenAd extends TTPInterstitialAd {
    void loadAd(Activity activity, String key);
}
