/*
 * Reports a granted reward by its amount, its type and the name of the ad provider that served it.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

public interface TTPEarnedRewardListener {
    void onUserEarnedReward(int amount, String type, String adProviderName);
}
