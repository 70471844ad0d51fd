/*
 * The states a rewarded ad passes through: not cached, caching, cached and showing.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads;

public enum TTPRewardedAdsStatus {
    NotCached,
    Caching,
    Cached,
    Showing
}
