/*
 * Adapts the AdMob interstitial provider for rewarded interstitials by overriding only three
 * things: where the ad object comes from, which ad type impressions are tagged with, and how
 * showing reports a reward. createAd takes the ad from mAdsManager's rewarded interstitial. show
 * records the location on the impression handler before it displays mInterstitialAd. The reward
 * callback passes amount, type and network to whatever listener setListener last stored.
 */
package com.privotec.ttplugins.adproviders.rewardedinter

import com.privotec.ttplugins.adproviders.TTPAdProviderInternal
import com.privotec.ttplugins.adproviders.TTPImpressionHandler
import com.privotec.ttplugins.adproviders.interstitials.AdmobInterstitialsProvider
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialsProvider

class AdmobRewardedInterstitialsProvider(serviceMap: TTPServiceManager.ServiceMap,
                                         adProvider: TTPAdProviderInternal
) : AdmobInterstitialsProvider(serviceMap, adProvider), TTPRewardedInterstitialsProvider {

    companion object {
        private const val TAG = "AdmobRewardedInterstitialsProvider"
    }

    override fun createAd(): TTPInterstitialAd {
        // The rewarded interstitial ad also implements the interstitial interface
        return mAdsManager.rewardedInterstitialAd as TTPInterstitialAd
    }

    private var mRewardedInterstitialAdsListener: TTPRewardedInterstitialsListener? = null

    /**
     * This runs after the superclass constructor, so it overwrites the ad type and replaces the
     * impression handler with one built for REWARDED_INTERSTITIAL.
     */
    init {
        mAdType = TTPAdType.REWARDED_INTERSTITIAL
        mImpressionHandler = TTPImpressionHandler(serviceMap, mAdType)
    }

    override fun setListener(rewardedInterstitialsListener: TTPRewardedInterstitialsListener?) {
        mRewardedInterstitialAdsListener = rewardedInterstitialsListener
    }

    /**
     * The cast throws ClassCastException unless mInterstitialAd also implements TTPRewardedAd.
     */
    override fun show(location: String) {
        mImpressionHandler.setLocation(location)
        (mInterstitialAd as TTPRewardedAd).show(mActivity){
                // The listener field is read when the reward fires, not when show is called. A
                // listener set after show still gets the reward, and with a null listener the
                // reward is dropped.
                amount, type, adNetwork ->
            mRewardedInterstitialAdsListener?.onUserEarnedReward(amount, type, adNetwork)
        }
    }
}
