/*
 * Callbacks while a rewarded ad is on screen. Most give the network and the ad id, onPaidEvent
 * gives the revenue data as JSON, and onUserEarnedReward gives the reward amount, its type and the
 * network.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads.callbacks;

import org.json.JSONObject;

public interface TTPRewardedAdShowCallback {
    void onAdFailedToShowFullScreenContent(String adNetwork, String adId, String reason);
    void onAdShowedFullScreenContent(String adNetwork, String adId);
    void onAdDismissedFullScreenContent(String adNetwork, String adId);
    void onAdImpression(String adNetwork, String adId);
    void onAdClicked(String adNetwork, String adId);
    void onPaidEvent(JSONObject data);
    void onUserEarnedReward(int amount, String type, String adNetwork);
}
