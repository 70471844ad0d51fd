/*
 * The service that hands out one ad object per format, plus the mediation provider and the consent
 * forwarder; rewarded interstitials share the TTPRewardedAd type with rewarded ads.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPService;

public interface TTPAdsManager extends TTPService {
    TTPMediationProvider getMediationProvider();
    TTPBannerAd getBannerAd();
    TTPInterstitialAd getInterstitialAd();
    TTPRewardedAd getRewardedAd();
    TTPAppOpenAd getAppOpenAd();
    TTPRewardedAd getRewardedInterstitialAd();
    TTPForwardConsent getForwardConsent();
    boolean shouldCacheOnAppResume();
    boolean shouldCacheOnShow();
    String getDefaultNetworkName();
    String getAdPlatform();
}
