/*
 * Rewarded video callbacks that pass both a key and an ad format, so that one listener can tell
 * several keys apart.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import org.json.JSONObject;

public interface TTPRewardedVideoEventsListener {
    void onAdLoaded(String key, String adFormat);
    /**
     * A click passes only the key, without the format that the other lifecycle calls carry. The
     * revenue and ILRD calls carry neither.
     */
    void onAdClicked(String key);
    void onAdClosed(String key, String adFormat);
    void onAdShown(String key, String adFormat);
    void onAdFailedToShow(String key, String adFormat, String error);
    void onAdFailedToLoad(String key, String adFormat, String error);
    void onAdRevenueReceived(double revenue);
    void onILRD(JSONObject ilrdJson);
}
