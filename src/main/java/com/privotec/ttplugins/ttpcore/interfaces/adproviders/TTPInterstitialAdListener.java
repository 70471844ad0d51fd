/*
 * Adds show-failure and CPM revenue callbacks to the base ad listener.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

public interface TTPInterstitialAdListener extends TTPAdListener{
    void onShowFailed(String message);
    void onAdRevenueRecieved(double cpm);
}
