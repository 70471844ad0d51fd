/*
 * A TTPAd that is shown in a given Activity. It reports the reward to a TTPEarnedRewardListener
 * and sends lifecycle events to the listener set on it.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import android.app.Activity;

public interface TTPRewardedInterstitialAd extends TTPAd{
    void show(Activity activity, TTPEarnedRewardListener rewardListener);
    void setAdListener(TTPRewardedInterstitialAdListener rewardedInterstitialAdListener);

}
