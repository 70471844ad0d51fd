/*
 * Rewarded ad tied to one ad-unit key: both key queries return it, and load results are passed to
 * the listener together with the inherited location.
 */
package com.privotec.adsmanager.adtypeimpls.rewardedVideo

import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsListener

class TTPRewardedAdImpl(serviceMap: TTPServiceManager.ServiceMap, private val key: String, rewardedAdsListener: TTPRewardedAdsListener) :
    TTPBaseRewardedAdImpl(serviceMap ,rewardedAdsListener) {

    override fun getNextAdUnitKey(): String {
        return key
    }

    override fun getCurrentAdUnitKey(): String {
        return key
    }

    override fun reportAdLoaded(key: String, networkName: String) {
        rewardedAdsListener.onLoaded(this, null, this.location, key, false)
    }

    /**
     * The incoming key and isLast are not passed on; the listener gets null, true and false in
     * their places.
     */
    override fun reportAdFailedToLoad(key: String, error: String, isLast: Boolean) {
        rewardedAdsListener.onFailedToLoad(this, error, this.location, null, true, false)
    }

    override fun getTag(): String {
        return "TTPRewardedAdImpl"
    }
}
