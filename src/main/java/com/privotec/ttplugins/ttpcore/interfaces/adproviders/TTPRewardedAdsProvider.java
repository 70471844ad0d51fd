/*
 * Interstitial slot that also accepts a rewarded-ads listener.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

public interface TTPRewardedAdsProvider extends TTPInterstitialsProvider {
    void setListener(TTPRewardedAdsListener listener);
}
