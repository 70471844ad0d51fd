/*
 * One ad SDK's entry point: register for mediation start, check the caching rules, then get the
 * banner, interstitial, rewarded, rewarded-interstitial and app-open providers.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

public interface TTPAdProvider {
    void register(TTPMediationListener mediationListener);
    boolean isMediationInitiated();
    boolean shouldCacheOnShow();
    boolean shouldCacheOnAppResume();
    boolean canCacheWithoutKey();
    TTPBannersAdProvider getBannersAdProvider();
    TTPInterstitialsProvider getNewInterstitialAdProvider();
    TTPRewardedAdsProvider getNewRewardedAdsProvider();
    TTPRewardedInterstitialsProvider getRewardedInterstitialsProvider();
    TTPAppOpenProvider getAppOpenProvider();
}
