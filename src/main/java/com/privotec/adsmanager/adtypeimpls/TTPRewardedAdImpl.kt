/*
 * Loads and shows a rewarded ad through the same flow as its parent: load on the UI thread, store
 * the ad, attach the inherited callbacks and report to the parent's listener. It keeps its ad in
 * mRewardedAd and overrides isLoaded and resetAd to use that field, so the inherited callbacks
 * clear this ad on dismissal or show failure.
 */
package com.privotec.adsmanager.adtypeimpls

import android.app.Activity

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsListener

class TTPRewardedAdImpl(serviceMap: TTPServiceManager.ServiceMap) : TTPInterstitialAdImpl(serviceMap), TTPRewardedAd {

    /**
     * The parent's mInterstitialAd is never set here; this field alone decides isLoaded.
     */
    var mRewardedAd: RewardedAd? = null

    override fun loadAd(key: String) {
        mAppInfo.activity.runOnUiThread {
                RewardedAd.load(mAppInfo.activity, key,
                 mRequestHandler.createAdRequestWithExtras(consentData),
                object : RewardedAdLoadCallback() {
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        resetAd()
                        updateResponseInfoAndNetworkName(error.responseInfo)
                        mInterstitialAdListener?.onFailedToLoad(this@TTPRewardedAdImpl, error.message)
                    }

                    override fun onAdLoaded(rewardedAd: RewardedAd) {
                        mRewardedAd = rewardedAd
                        updateResponseInfoAndNetworkName(rewardedAd.responseInfo)
                        mRewardedAd?.onPaidEventListener = onPaidEventListener
                        mRewardedAd?.fullScreenContentCallback = fullScreenContentCallback
                        mInterstitialAdListener?.onLoaded(this@TTPRewardedAdImpl)
                    }
                })
        }
    }

    override fun isLoaded(): Boolean {
        return mRewardedAd != null
    }

    override fun show(activity: Activity, listener: TTPRewardedAdsListener) {
        mAppInfo.activity.runOnUiThread {
            // With no ad loaded, nothing shows and the listener is never called; otherwise each
            // earned reward's amount and type go to the listener with mAdNetwork.
            mRewardedAd?.let { rewardedAd ->
                rewardedAd.show(mAppInfo.activity) { rewardItem ->
                    listener.onUserEarnedReward(rewardItem.amount, rewardItem.type, mAdNetwork)
                }
            }
        }
    }

    /**
     * The inherited fullScreenContentCallback calls this, so dismissing the ad or failing to show
     * it clears the rewarded ad.
     */
    override fun resetAd() {
        mRewardedAd = null
    }

    override fun getTag(): String {
        return "TTPRewardedAdImpl"
    }
}
