/*
 * Declares nothing new: every callback comes from TTPEarnedRewardListener, as for rewarded ads.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

public interface TTPRewardedInterstitialsListener extends TTPEarnedRewardListener {
}
