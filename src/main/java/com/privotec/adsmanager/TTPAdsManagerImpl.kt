/*
 * Supplies the ad objects for each format: the mediation provider and forward-consent object are
 * built once in the constructor and reused, while each ad getter returns a fresh instance built
 * from the shared service map. Construction reads the app info and lifecycle manager from that
 * map. It then registers a listener that passes pause and resume to IronSource with the current
 * activity, and starts a new keyword session when a resume begins a new session. Finally it sets
 * up request keywords, and the keyword setters later write into that same TTPAdmobRequestKeywords
 * object rather than into any ad instance.
 */
package com.privotec.adsmanager

import android.content.Intent

import com.ironsource.mediationsdk.IronSource
import com.privotec.adsmanager.adtypeimpls.TTPAppOpenAdImpl
import com.privotec.adsmanager.adtypeimpls.TTPBannerAdImpl
import com.privotec.adsmanager.adtypeimpls.TTPInterstitialAdImpl
import com.privotec.adsmanager.adtypeimpls.TTPRewardedAdImpl
import com.privotec.adsmanager.adtypeimpls.TTPRewardedInterstitialAdImpl
import com.privotec.ttplugins.adproviders.TTPForwardConsent as TTPForwardConsentImpl
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.TTPSessionMgr
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannerAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPForwardConsent
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPMediationProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRequestKeywords
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAd
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPService

import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor is declared as able to throw JSONException, so callers must handle it even
 * though the body shown reads no JSON.
 */
class TTPAdsManagerImpl @Throws(JSONException::class) constructor(serviceMap: TTPServiceManager.ServiceMap, globalConfig: JSONObject) : TTPAdsManager, TTPRequestKeywords, TTPService{

    private var mMediationProvider: TTPMediationProvider
    private var mForwardConsent: TTPForwardConsent
    private var mServiceMap: TTPServiceManager.ServiceMap
    private val mAppInfo: TTPAppInfo

    /**
     * mAppInfo is assigned before the lifecycle listener is registered, because the pause and
     * resume callbacks read mAppInfo.activity.
     */
    init {
        // Only one mediation provider exists per manager, and getMediationProvider hands out this
        // same instance each time.
        this.mMediationProvider = TTPMediationProviderImpl(serviceMap)
        // The forward-consent object gets the Analytics service from the map, so that service must
        // already be registered there.
        this.mForwardConsent = TTPForwardConsentImpl(serviceMap.getService(Analytics::class.java))
        this.mServiceMap = serviceMap
        this.mAppInfo = this.mServiceMap.getService(TTPAppInfo::class.java)
        val lifeCycleMgr = this.mServiceMap.getService(TTPAppLifeCycleMgr::class.java)
        lifeCycleMgr.register(object : TTPAppLifeCycleMgr.Listener {
            override fun onStart() {

            }

            // Every resume is forwarded to IronSource, but keywords restart only on a new session,
            // so a plain return from background keeps the current keyword session.
            override fun onResume(sessionState: TTPSessionMgr.SessionState) {
                IronSource.onResume(mAppInfo.activity)
                if (sessionState == TTPSessionMgr.SessionState.NEW_SESSION) {
                    TTPAdmobRequestKeywords.startNewSession()
                }
            }

            override fun onStop() {

            }

            override fun onBackPressed(): Boolean {
                return false
            }

            // Pauses are forwarded to IronSource with the activity held in app info at the moment
            // of the call.
            override fun onPaused() {
                IronSource.onPause(mAppInfo.activity)
            }

            override fun onDestroy() {
            }

            override fun onActivityResult(
                requestCode: Int,
                resultCode: Int,
                data: Intent?
            ): Boolean {
                return false
            }

        })
        // Keyword setup runs after listener registration, with the same service map and activity.
        TTPAdmobRequestKeywords.setup(serviceMap, this.mAppInfo.activity)
    }

    override fun getMediationProvider(): TTPMediationProvider {
        return mMediationProvider
    }

    /**
     * Each call builds a new ad object, so callers must keep the returned instance, because its
     * loaded state lives only there.
     */
    override fun getBannerAd(): TTPBannerAd {
        return TTPBannerAdImpl(this.mServiceMap)
    }

    override fun getInterstitialAd(): TTPInterstitialAd {
        return TTPInterstitialAdImpl(this.mServiceMap)
    }

    override fun getRewardedAd(): TTPRewardedAd {
        return TTPRewardedAdImpl(this.mServiceMap)
    }

    override fun getAppOpenAd(): TTPAppOpenAd {
        return TTPAppOpenAdImpl(this.mServiceMap)
    }

    /**
     * Rewarded interstitials come back typed as TTPRewardedAd, so callers handle them through the
     * rewarded interface.
     */
    override fun getRewardedInterstitialAd(): TTPRewardedAd {
        return TTPRewardedInterstitialAdImpl(this.mServiceMap)
    }

    override fun getForwardConsent(): TTPForwardConsent {
        return mForwardConsent
    }

    /**
     * This service reports the fixed string "none" as its version.
     */
    override fun getServiceVersion(): String {
        return "none"
    }

    /**
     * Both caching flags are constant true, so callers that consult them always cache on app
     * resume and on show.
     */
    override fun shouldCacheOnAppResume(): Boolean {
        return true
    }

    override fun shouldCacheOnShow(): Boolean {
        return true
    }

    /**
     * DEFAULT_NETWORK is the fallback network name reported by this manager.
     */
    override fun getDefaultNetworkName(): String {
        return DEFAULT_NETWORK
    }

    override fun getAdPlatform(): String {
        return "admob"
    }

    override fun setKeywordForRequest(keyword: String, value: String) {
        TTPAdmobRequestKeywords.setKeyword(keyword, value)
    }

    /**
     * The CPM value is passed as a Float to the keyword store, and any formatting happens there.
     */
    override fun setCpmKeywordForRequest(cpm: Float) {
        TTPAdmobRequestKeywords.setCpmKeyword(cpm)
    }

    companion object {
        const val DEFAULT_NETWORK = "admob-unknown"
    }
}
