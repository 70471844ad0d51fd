/*
 * Callbacks for the full-screen show stage of an interstitial ad: show failure, display,
 * dismissal, impression, click, and paid-event data as a JSON object.
 */
package com.privotec.ttplugins.tt_plugins_interstitials.callbacks;

import org.json.JSONObject;

public interface TTPInterstitialAdShowCallback {
    void onAdFailedToShowFullScreenContent(String adId);
    void onAdShowedFullScreenContent(String adNetwork);
    void onAdDismissedFullScreenContent(String adNetwork);
    void onAdImpression(String adNetwork);
    void onAdClicked(String adNetwork);
    void onPaidEvent(JSONObject data);
}
