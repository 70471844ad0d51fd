/*
 * Interstitial slot that also accepts a rewarded-interstitial listener.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

public interface TTPRewardedInterstitialsProvider extends TTPInterstitialsProvider {
    void setListener(TTPRewardedInterstitialsListener listener);
}
