/*
 * A loaded rewarded ad, shown on an activity with a listener.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import android.app.Activity;

public interface TTPRewardedAd extends TTPAd {
    void show(Activity activity, TTPRewardedAdsListener listener);
}
