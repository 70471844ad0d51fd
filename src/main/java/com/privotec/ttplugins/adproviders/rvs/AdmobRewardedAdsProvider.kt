/*
 * Provides rewarded ads by reusing the interstitial provider's wiring. The ads manager's rewarded
 * ad is cast to TTPInterstitialAd, so loads, failures, closes and revenue still reach the
 * interstitials listener that the inherited setListener sets. The reward itself goes to a separate
 * TTPRewardedAdsListener. The init block tags events as REWARDED_ADS, and show casts the ad back
 * to TTPRewardedAd so that it can pass the reward callback.
 */
package com.privotec.ttplugins.adproviders.rvs

import com.privotec.ttplugins.adproviders.TTPAdProviderInternal
import com.privotec.ttplugins.adproviders.TTPImpressionHandler
import com.privotec.ttplugins.adproviders.interstitials.AdmobInterstitialsProvider
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsProvider

class AdmobRewardedAdsProvider(serviceMap: TTPServiceManager.ServiceMap,
                               adProvider: TTPAdProviderInternal
) : AdmobInterstitialsProvider(serviceMap, adProvider), TTPRewardedAdsProvider {

    override fun createAd(): TTPInterstitialAd {
        // The rewarded ad also implements the interstitial interface
        return mAdsManager.rewardedAd as TTPInterstitialAd
    }

    /**
     * Null until setListener is called, and a reward that arrives while it is null is dropped.
     */
    private var mRewardedAdsListener: TTPRewardedAdsListener? = null

    init {
        mAdType = TTPAdType.REWARDED_ADS
        mImpressionHandler = TTPImpressionHandler(serviceMap, mAdType)
    }

    /**
     * An overload taking the rewarded listener. The inherited setListener for
     * TTPInterstitialsListener still receives the other events.
     */
    override fun setListener(rewardedAdsListener: TTPRewardedAdsListener?) {
        mRewardedAdsListener = rewardedAdsListener
    }

    override fun show(location: String) {
        // The location is set before showing, as in the base show, so that impression events carry
        // it.
        mImpressionHandler.setLocation(location)
        (mInterstitialAd as TTPRewardedAd).show(mActivity) { amount, type, adNetwork ->
            mRewardedAdsListener?.onUserEarnedReward(amount, type, adNetwork)
        }
    }
}
