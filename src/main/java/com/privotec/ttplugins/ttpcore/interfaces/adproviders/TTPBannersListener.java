/*
 * Banner events sent to the game layer; only a load names the ad network, and revenue arrives as
 * ILRD JSON.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import org.json.JSONObject;

public interface TTPBannersListener {
    void onAdLoaded(String adNetwork);
    void onAdFailedToLoad(String error);
    void onAdOpened();
    void onAdClicked();
    void onAdImpression();
    void onAdClosed();
    void onILRD(JSONObject ilrdJson);
}
