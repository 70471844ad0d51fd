/*
 * Full-screen ad events for the game layer; most carry the ad network name, a show failure carries
 * only its reason, and revenue comes either as a double or as ILRD JSON.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import org.json.JSONObject;

public interface TTPInterstitialsListener {
    void onAdLoaded(String adNetwork);
    void onAdFailedToLoad(String reason, String adNetwork);
    void onAdShown(String adNetwork);
    void onAdImpression(String adNetwork);
    void onAdClicked(String adNetwork);
    void onAdClosed(String adNetwork);
    void onAdFailedToShow(String reason);
    void onAdRevenueRecieved(double revenue);
    void onILRD(JSONObject ilrdJson);
}
