/*
 * Generic ad lifecycle callbacks keyed by an ad format string, plus the revenue amount and the
 * ILRD payload as a JSONObject.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import org.json.JSONObject;

public interface TTPAdEventsListener {
    void onILRD(JSONObject ilrdJson);
    void onAdRevenueReceived(double revenue);
    void onAdLoaded(String adFormat);
    void onAdClicked(String adFormat);
    void onAdClosed(String adFormat);
    void onAdShown(String adFormat);
    void onAdFailedToShow(String adFormat);
    /**
     * Only a load failure carries error text; onAdFailedToShow gets the format alone.
     */
    void onAdFailedToLoad(String adFormat, String error);
}
