/*
 * Callbacks for the load stage of an interstitial ad: request start, success or failure per
 * network, and reported revenue.
 */
package com.privotec.ttplugins.tt_plugins_interstitials.callbacks;

public interface TTPInterstitialAdLoadCallback {
    void onRequest();
    void onAdLoaded(String adNetwork);
    void onAdFailedToLoad(String adNetwork, String error);
    void onAdRevenueRecieved(double revenue);
}
