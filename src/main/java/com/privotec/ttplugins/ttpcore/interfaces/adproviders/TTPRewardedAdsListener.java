/*
 * Declares nothing new: every rewarded-ad callback comes from TTPEarnedRewardListener.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

public interface TTPRewardedAdsListener extends TTPEarnedRewardListener {
}
