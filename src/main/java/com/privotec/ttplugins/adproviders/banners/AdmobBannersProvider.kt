/*
 * Adapts one banner ad object, taken from the ads manager, to the banners provider interface and
 * forwards its events to a banners listener and to analytics. Callers set the key and compute
 * sizes with calculateBannerSizes before initBanners, whose UI-thread block reads the real banner
 * size. requestBanner then loads the ad. onLoaded and notifyShow share mShouldLogImpression and
 * mShowing, so "Banner Ad Impression" is logged once per load, by whichever of the two events
 * comes second.
 */
package com.privotec.ttplugins.adproviders.banners

import android.content.Intent
import android.text.TextUtils
import android.util.Log
import android.util.Pair
import android.view.View

import com.privotec.ttplugins.adproviders.TTPAdProviderInternal
import com.privotec.ttplugins.adproviders.TTPImpressionHandler
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.TTPSessionMgr
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdSize
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdSizeFactory
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannerAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannerAdListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannersAdProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannersListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData

import org.json.JSONObject

class AdmobBannersProvider(serviceMap: TTPServiceManager.ServiceMap, adProvider: TTPAdProviderInternal, debugEvents: Boolean): TTPBannersAdProvider {

    companion object {
        const val TAG = "AdmobBannersProvider"
    }

    /**
     * Fixed to BANNERS and passed with every request, loaded, ready and impression-handler call.
     */
    internal val mAdType: TTPAdType = TTPAdType.BANNERS

    private var mAdKey: String? = null
    private var mInitialized: Boolean = false
    private var mAppInfo: TTPAppInfo
    private var mAppLifeCycleMgr: TTPAppLifeCycleMgr
    internal var mBannersListener: TTPBannersListener? = null
    internal var mAdProvider: TTPAdProviderInternal
    internal val mImpressionHandler: TTPImpressionHandler
    internal val mDebugEvents: Boolean
    /**
     * Replaced by a new object on each load and sent with both impression and click analytics; a
     * click before any load sends null.
     */
    internal var mAdditionalInfo: JSONObject? = null
    private var mAdsManager: TTPAdsManager
    private lateinit var realBannerAdSize: TTPAdSize
    private lateinit var houseAdSize: TTPAdSize
    /**
     * Set on each load and cleared once the impression is logged, so one load yields one logged
     * impression.
     */
    internal var mShouldLogImpression: Boolean = false
    /**
     * Set by notifyShow and cleared by notifyHide; onLoaded checks it to decide whether to log at
     * once or defer to notifyShow.
     */
    internal var mShowing: Boolean = false
    /**
     * Fetched once in init from the ads manager, so every size, listener and load call acts on
     * that one banner instance.
     */
    internal var mBannerAd: TTPBannerAd

    init {
        mAppInfo = serviceMap.getService(TTPAppInfo::class.java)
        mAppLifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr::class.java)
        mAdProvider = adProvider
        mImpressionHandler = TTPImpressionHandler(serviceMap, mAdType)
        mDebugEvents = debugEvents
        mAdsManager = serviceMap.getService(TTPAdsManager::class.java)
        mBannerAd = mAdsManager.bannerAd
    }

    override fun isInitialized(): Boolean {
        return mInitialized
    }

    /**
     * Returns early, leaving mInitialized false, only when the key is null or empty; otherwise the
     * flag is set at once, before the UI-thread setup below has run.
     */
    override fun initBanners() {
        Log.v(TAG, "initBannersService:key=${mAdKey}")
        if (TextUtils.isEmpty(mAdKey)) {
            Log.v(TAG, "initBannersService: already initialized or empty key")
            return
        }

        mInitialized = true

        // Lifecycle registration and banner setup run on the activity's UI thread; only pause and
        // resume are forwarded to the banner, and the other callbacks return false or do nothing.
        mAppInfo.activity.runOnUiThread {
            mAppLifeCycleMgr.register(object: TTPAppLifeCycleMgr.Listener {
                override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
                    return false
                }

                override fun onBackPressed(): Boolean {
                    return false
                }

                override fun onDestroy() { }

                override fun onPaused() {
                    mBannerAd.onPause()
                }

                override fun onResume(sessionState: TTPSessionMgr.SessionState) {
                    mBannerAd.onResume()
                }

                override fun onStart() { }

                override fun onStop() { }
            })

            // realBannerAdSize is lateinit, so calculateBannerSizes must have run before this
            // block executes or Kotlin throws UninitializedPropertyAccessException.
            mBannerAd.setAdSize(realBannerAdSize)
            // The key was checked non-empty above, but it is read again here when the block runs,
            // so the null fallback still guards a later setAdKey(null).
            mBannerAd.setAdUnitId(mAdKey ?: "")
            mBannerAd.setListener(object: TTPBannerAdListener {
                override fun onLoaded(ad: TTPAd) {
                    mShouldLogImpression = true
                    Log.d(TAG, "AdListener:: onAdLoaded:adNetwork=${ad.getAdNetwork()}")
                    TTPBreadCrumbs.writeBreadCrumb("$TAG:onAdLoaded:adNetwork=${ad.getAdNetwork()}")

                    // The provider name comes from mBannerAd's adNetwork, not from the ad passed
                    // to this callback.
                    mAdditionalInfo = JSONObject()
                    mAdditionalInfo?.put("adProvider", adNetwork)

                    // Example: a load arrives while hidden, so mShouldLogImpression stays true and
                    // the next notifyShow logs the impression; a load while showing logs here and
                    // clears the flag, so a later notifyShow logs nothing until the next load.
                    if (mShowing) {
                        Log.d(TAG, "local log - adShow , params - ${mImpressionHandler.getAdShowEventParameters(ad)}")
                        Log.d (TAG, "local log - custom_ad_impression , params - ${mImpressionHandler.createFirebaseAdImpressionEvent(null, ad.getAdNetwork())}")

                        mAdProvider.logAnalytics("Banner Ad Impression", mAdditionalInfo)
                        mShouldLogImpression = false
                    } else {
                        Log.d(TAG, "AdListener:: onAdLoaded. did not log impression to analytics since state is not showing")
                    }

                    // Request, loaded-info and ready events are sent only when debug events were
                    // enabled at construction.
                    if (mDebugEvents) {
                        mAdProvider.sendAdLoadedInfo(mAdType, ad.getAdapterResponseInfo())
                        mAdProvider.sendAdReadyEvent(true, adNetwork, mAdType, ad)
                    }

                    mBannersListener?.onAdLoaded(ad.getAdNetwork())
                }

                override fun onFailedToLoad(ad: TTPAd, errorMessage: String?) {
                    Log.d(TAG, "AdListener:: onAdFailedToLoad - $errorMessage")
                    TTPBreadCrumbs.writeBreadCrumb("$TAG:onAdFailedToLoad:adNetwork=${ad.getAdNetwork()}")

                    if (mDebugEvents) {
                        mAdProvider.sendAdLoadedInfo(mAdType, ad.getAdapterResponseInfo())
                        mAdProvider.sendAdReadyEvent(false, adNetwork, mAdType, ad)
                    }

                    // A null error message is replaced so the listener always gets a non-null
                    // string.
                    mBannersListener?.onAdFailedToLoad(errorMessage ?: "no message")
                }

                override fun onClosed(ad: TTPAd) {
                    Log.v(TAG, "AdListener:: onAdClosed")
                    TTPBreadCrumbs.writeBreadCrumb("$TAG:onAdClosed:adNetwork=${ad.getAdNetwork()}")

                    mBannersListener?.onAdClosed()
                }

                override fun onShown(ad: TTPAd) {
                    Log.v(TAG, "AdListener:: onAdClosed")
                    TTPBreadCrumbs.writeBreadCrumb("$TAG:onAdClosed:adNetwork=${ad.getAdNetwork()}")

                    mBannersListener?.onAdOpened()
                }

                override fun onImpression(ad: TTPAd) {
                    Log.v(TAG, "AdListener:: onAdImpression")
                    TTPBreadCrumbs.writeBreadCrumb("$TAG:onAdImpression:adNetwork=${ad.getAdNetwork()}")

                    mBannersListener?.onAdImpression()
                }

                override fun onClick(ad: TTPAd) {
                    Log.v(TAG, "AdListener:: onAdClicked")
                    TTPBreadCrumbs.writeBreadCrumb("$TAG:onAdClicked:adNetwork=${ad.getAdNetwork()}")
                    logClick()

                    mBannersListener?.onAdClicked()
                }

                // The revenue data is handed to the impression handler first, then turned into
                // parameters for the listener's onILRD.
                override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData) {
                    Log.d(TAG, "OnPaidEventListener::adValue=${ilrdData.getRevenue()}")

                    mImpressionHandler.handleImpression(ad, ilrdData)

                    mBannersListener?.onILRD(mImpressionHandler.createILRDParametersForUnity(ilrdData, ad.getAdNetwork()))
                }

            })
        }
    }

    override fun setAdKey(adKey: String?) {
        mAdKey = adKey
    }

    // Banners

    override fun setListener(listener: TTPBannersListener?) {
        mBannersListener = listener
    }

    override fun requestBanner() {
        if (mDebugEvents) {
            mAdProvider.sendAdRequestEvent(mAdType)
        }

        // The key is passed as stored, which may be null if setAdKey was never called.
        mBannerAd.loadAd(mAdKey)
    }

    internal val adNetwork: String
        get() {
            return mBannerAd.getAdNetwork()
        }

    /**
     * Sends whatever mAdditionalInfo holds from the latest load.
     */
    internal fun logClick() {
        mAdProvider.logAnalytics("Banner Ad Click", mAdditionalInfo)
    }

    override fun getAdView(): View {
        return mBannerAd.getAdView()
    }

    /**
     * mShowing is set before the pending check, so a load that arrives after this call logs
     * immediately in onLoaded.
     */
    override fun notifyShow() {
        Log.v(TAG, "notifyShow:: mShouldLogImpression = $mShouldLogImpression")
        mShowing = true

        mBannerAd.notifyShow()
        if (mShouldLogImpression) {
            Log.d(TAG, "local log - adShow , params - ${mImpressionHandler.getAdShowEventParameters(mBannerAd)}")
            Log.d (TAG, "local log - custom_ad_impression , params - ${mImpressionHandler.createFirebaseAdImpressionEvent(null, mBannerAd.getAdNetwork())}")

            mAdProvider.logAnalytics("Banner Ad Impression", mAdditionalInfo)
            mShouldLogImpression = false
        }
    }

    /**
     * Does not reset mShouldLogImpression, so an impression still pending from a load made while
     * hidden is logged on the next show.
     */
    override fun notifyHide() {
        Log.v(TAG, "notifyHide::")
        mBannerAd.notifyHide()
        mShowing = false
    }

    /**
     * Must be called before initBanners and before any size getter, since both sizes are lateinit
     * and set only here.
     */
    override fun calculateBannerSizes(landscape: Boolean) {
        Log.d(TAG, "calculateBannerSizes:landscape=$landscape")

        houseAdSize = TTPAdSizeFactory.createGenericAdSize(mAppInfo.activity, landscape)
        // Landscape builds the same generic size as the house ad; portrait asks the factory for an
        // adaptive size based on mBannerAd. Example: landscape=true gives both fields
        // createGenericAdSize(activity, true).
        realBannerAdSize = if (landscape) TTPAdSizeFactory.createGenericAdSize(mAppInfo.activity, true) else TTPAdSizeFactory.createAdaptiveBannersAdSize(mBannerAd)
    }

    override fun getHeightInPixels(): Int {
        // Converts using the activity, unlike the width/height pair getters below, which return
        // the size's own getWidth and getHeight.
        return realBannerAdSize.getHeightInPixels(mAppInfo.activity)
    }

    override fun getHouseAdsBannerSize(): Pair<Int, Int> {
        return calculateAdSize(houseAdSize)
    }

    override fun getRealBannerSize(): Pair<Int, Int> {
        return calculateAdSize(realBannerAdSize)
    }

    /**
     * Builds an android.util.Pair with the width first and the height second.
     */
    private fun calculateAdSize(adSize: TTPAdSize): Pair<Int, Int> {
        return Pair<Int, Int>(adSize.getWidth(), adSize.getHeight())
    }

    override fun getAdShowEventParameters(): JSONObject {
        return mImpressionHandler.getAdShowEventParameters(mBannerAd)
    }

    /**
     * Passes null as the first argument and mBannerAd's current network, the same call made in the
     * local impression logs.
     */
    override fun createFirebaseAdImpressionEvent(): JSONObject {
        return mImpressionHandler.createFirebaseAdImpressionEvent(null, mBannerAd.getAdNetwork())
    }

}
