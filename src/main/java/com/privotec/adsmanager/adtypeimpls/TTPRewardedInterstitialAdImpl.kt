/*
 * Wraps an AdMob RewardedInterstitialAd so that it works both as an interstitial, through the
 * inherited listener, and as a rewarded ad. Loading and showing are posted to the activity's UI
 * thread, so their effects come later than the call. The loaded ad is held until resetAd or a
 * failed load clears it, and isLoaded only checks whether it is held. On a successful load, the
 * response info is saved and the inherited paid and full-screen callbacks are attached before the
 * listener hears of the load.
 */
package com.privotec.adsmanager.adtypeimpls

import android.app.Activity

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsListener

class TTPRewardedInterstitialAdImpl(serviceMap: TTPServiceManager.ServiceMap) : TTPInterstitialAdImpl(serviceMap), TTPRewardedAd {

    /**
     * Null means no ad is ready to show.
     */
    private var mRewardedInterstitialAd: RewardedInterstitialAd? = null

    override fun loadAd(key: String) {
        // Posted to the UI thread, so isLoaded is still false right after loadAd returns.
        mAppInfo.activity.runOnUiThread {
            RewardedInterstitialAd.load(mAppInfo.activity, key,
                mRequestHandler.createAdRequestWithExtras(consentData),
                object : RewardedInterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        // A failed load drops any ad loaded earlier before the listener is told.
                        resetAd()
                        // The failure's response info is saved so that getAdNetwork reports the
                        // failing network to the listener.
                        updateResponseInfoAndNetworkName(error.responseInfo)
                        mInterstitialAdListener?.onFailedToLoad(this@TTPRewardedInterstitialAdImpl, error.message)
                    }

                    override fun onAdLoaded(rewardedInterstitialAd: RewardedInterstitialAd) {
                        mRewardedInterstitialAd = rewardedInterstitialAd
                        // Updated before onLoaded, so the listener reads the new ad's network.
                        updateResponseInfoAndNetworkName(rewardedInterstitialAd.responseInfo)
                        rewardedInterstitialAd.onPaidEventListener = onPaidEventListener
                        rewardedInterstitialAd.fullScreenContentCallback = fullScreenContentCallback
                        mInterstitialAdListener?.onLoaded(this@TTPRewardedInterstitialAdImpl)
                    }
                })
        }
    }

    override fun isLoaded(): Boolean {
        return mRewardedInterstitialAd != null
    }

    override fun show(activity: Activity, listener: TTPRewardedAdsListener) {
        mAppInfo.activity.runOnUiThread {
            // When no ad is held, nothing is shown and neither callback fires. The reward is
            // forwarded with the network saved when the ad loaded.
            mRewardedInterstitialAd?.show(activity) { rewardItem ->
                listener.onUserEarnedReward(rewardItem.amount, rewardItem.type, mAdNetwork)
            }
        }
    }

    override fun resetAd() {
        // Only forgets the reference. Callbacks already attached to the old ad stay on it.
        mRewardedInterstitialAd = null
    }

    override fun getTag(): String {
        return "TTPRewardedInterstitialAdImpl"
    }
}
