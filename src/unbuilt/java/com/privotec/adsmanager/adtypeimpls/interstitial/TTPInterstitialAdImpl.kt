/*
 * Interstitial ad tied to one ad-unit key: both key queries return that key, and load results are
 * passed to the listener with this ad as the source.
 */
package com.privotec.adsmanager.adtypeimpls.interstitial

import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAdListener

class TTPInterstitialAdImpl(serviceMap: TTPServiceManager.ServiceMap, private val key: String, interstitialAdsListener: TTPInterstitialAdListener) :
    TTPBaseInterstitialAdImpl(serviceMap, interstitialAdsListener) {

    override fun getNextAdUnitKey(): String {
        return key
    }

    override fun getCurrentAdUnitKey(): String {
        return key
    }

    override fun reportAdLoaded(key: String, networkName: String) {
        interstitialAdsListener.onLoaded(this, null, key, false)
    }

    /**
     * Only this ad and the error text reach the listener; the incoming key and isLast are replaced
     * by null and true.
     */
    override fun reportAdFailedToLoad(key: String, error: String, isLast: Boolean) {
        interstitialAdsListener.onFailedToLoad(this, error, null, true)
    }

    override val tag: String
        get() {
            return "TTPInterstitialAdImpl"
        }
}
