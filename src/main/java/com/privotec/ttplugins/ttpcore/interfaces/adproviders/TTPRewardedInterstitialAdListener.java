/*
 * Merges the show and load callbacks for rewarded interstitials with show-failure text, weighted
 * revenue and revenue payment data. Its members are the same as those of TTPAppOpenAdListener.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

public interface TTPRewardedInterstitialAdListener extends TTPAdShowListener, TTPAdLoadListener{
    void onShowFailed(String error);

    void onAdRevenueReceived(double weightedRevenue);

    void onAdRevenuePaid(TTPAd ttpAd, TTPILRDData ILRDData);
}
