/*
 * Adapts one ad from the ads manager to the game's TTPInterstitialsListener. Subclasses change
 * only which ad createAd returns and which ad type is used. Properties are initialised in the
 * order written, so mAdsManager exists before mInterstitialAd calls the overridable createAd. The
 * init block installs a single ad listener that forwards each event and writes breadcrumbs for
 * loads, failures and closes. show stores the location in the impression handler before showing,
 * so the events that follow include it.
 */
package com.privotec.ttplugins.adproviders.interstitials

import android.app.Activity
import android.util.Log

import com.privotec.ttplugins.adproviders.TTPAdProviderInternal
import com.privotec.ttplugins.adproviders.TTPImpressionHandler
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAdListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialsProvider

import org.json.JSONObject

@Suppress("UNUSED_PARAMETER")
open class AdmobInterstitialsProvider(serviceMap: TTPServiceManager.ServiceMap, adProvider: TTPAdProviderInternal) : TTPInterstitialsProvider {

    companion object {
        private const val TAG = "AdmobInterstitialsProvider"
    }

    /**
     * Both properties are vars so that subclasses can replace them in their own init. The handler
     * built here is tagged INTERSTITIALS.
     */
    internal var mAdType: TTPAdType = TTPAdType.INTERSTITIALS
    internal var mImpressionHandler: TTPImpressionHandler = TTPImpressionHandler(serviceMap, mAdType)
    internal val mAdsManager: TTPAdsManager = serviceMap.getService(TTPAdsManager::class.java)
    internal val mActivity: Activity = serviceMap.getService(TTPAppInfo::class.java).activity
    /**
     * Set once, during superclass construction, through the overridable createAd. Loading, showing
     * and reporting all go through this one ad.
     */
    internal val mInterstitialAd: TTPInterstitialAd = createAd()
    /**
     * While this is null, every event is dropped after its breadcrumb or log.
     */
    private var mListener: TTPInterstitialsListener? = null

    internal open fun createAd(): TTPInterstitialAd {
        return mAdsManager.interstitialAd
    }

    init {
        mInterstitialAd.setAdListener(object : TTPInterstitialAdListener {
            override fun onLoaded(ttpAd: TTPAd) {
                TTPBreadCrumbs.writeBreadCrumb("$TAG:onAdLoaded:adNetwork=${ttpAd.getAdNetwork()}")
                mListener?.onAdLoaded(ttpAd.getAdNetwork())
            }

            override fun onFailedToLoad(ttpAd: TTPAd, error: String) {
                TTPBreadCrumbs.writeBreadCrumb("$TAG:onAdFailedToLoad:adNetwork=${ttpAd.getAdNetwork()}")
                mListener?.onAdFailedToLoad(error, ttpAd.getAdNetwork())
            }

            override fun onShown(ttpAd: TTPAd) {
                // The show parameters are logged with whatever location the last show set.
                Log.d(TAG, "local log - adShow , params - ${mImpressionHandler.getAdShowEventParameters(ttpAd)}")
                mListener?.onAdShown(ttpAd.getAdNetwork())
            }

            override fun onImpression(ttpAd: TTPAd) {
                mListener?.onAdImpression(ttpAd.getAdNetwork())
            }

            override fun onClick(ttpAd: TTPAd) {
                mListener?.onAdClicked(ttpAd.getAdNetwork())
            }

            override fun onClosed(ttpAd: TTPAd) {
                TTPBreadCrumbs.writeBreadCrumb("$TAG:onAdClosed:adNetwork=${ttpAd.getAdNetwork()}")
                mListener?.onAdClosed(ttpAd.getAdNetwork())
            }

            override fun onShowFailed(message: String) {
                mListener?.onAdFailedToShow(message)
            }

            override fun onAdRevenueRecieved(cpm: Double) {
                mListener?.onAdRevenueRecieved(cpm)
            }

            // The impression handler sees the revenue first. The listener then gets the Unity
            // parameters, and finally the revenue again through onAdRevenueRecieved.
            override fun onILRDDataReceived(ttpAd: TTPAd, ilrdData: TTPILRDData) {
                mImpressionHandler.handleImpression(ttpAd, ilrdData)
                mListener?.onILRD(mImpressionHandler.createILRDParametersForUnity(ilrdData, ttpAd.getAdNetwork()))
                // Calls this listener's own revenue method, so the game receives the ILRD revenue
                // as a double.
                onAdRevenueRecieved(ilrdData.revenue.toDouble())
            }
        })
    }

    override fun setListener(listener: TTPInterstitialsListener?) {
        mListener = listener
    }

    override fun loadAd(key: String) {
        mInterstitialAd.loadAd(key)
    }

    override fun loaded(): Boolean {
        return mInterstitialAd.isLoaded
    }

    /**
     * The location must be set before show so that the show and impression events carry it.
     */
    override fun show(location: String) {
        mImpressionHandler.setLocation(location)
        mInterstitialAd.show(mActivity)
    }

    override fun getAdShowEventParameters(): JSONObject {
        return mImpressionHandler.getAdShowEventParameters(mInterstitialAd)
    }

    override fun createFirebaseAdImpressionEvent(): JSONObject {
        // Passes no ILRD data, so the event carries value 0.0 in "USD" and the current network.
        return mImpressionHandler.createFirebaseAdImpressionEvent(null, mInterstitialAd.getAdNetwork())
    }
}
