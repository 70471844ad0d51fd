/*
 * Load callbacks for rewarded ads. The interface adds nothing to the interstitial load callback it
 * extends.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads.callbacks;

import com.privotec.ttplugins.tt_plugins_interstitials.callbacks.TTPInterstitialAdLoadCallback;

public interface TTPRewardedAdLoadCallback extends TTPInterstitialAdLoadCallback {
}
