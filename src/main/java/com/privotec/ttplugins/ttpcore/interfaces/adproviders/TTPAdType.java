/*
 * The ad formats the providers serve and report revenue for.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

public enum TTPAdType {
    BANNERS,
    INTERSTITIALS,
    REWARDED_ADS,
    REWARDED_INTERSTITIAL,
    APP_OPEN
}
