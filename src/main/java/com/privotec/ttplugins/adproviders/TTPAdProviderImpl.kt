/*
 * Builds the ad provider service from the service map. It takes the privacy, app-info, analytics
 * and ads-manager services from that map. It creates the rewarded-interstitial, app-open and
 * banner providers once and shares them, and builds a new interstitial or rewarded provider on
 * each request. Consent gates the start of mediation. initMediation runs from the constructor and
 * again on every privacy-settings update. Each run turns the current privacy map into
 * TTPConsentData, pushes it to the mediation provider and forward-consent object, and starts
 * mediation only once. Providers report ad events back through the TTPAdProviderInternal methods,
 * which turn them into analytics events.
 */
package com.privotec.ttplugins.adproviders

import android.content.Context
import android.util.Log
import android.util.Pair

import com.privotec.ttplugins.adproviders.appopen.AdmobAppOpenProvider
import com.privotec.ttplugins.adproviders.banners.AdmobBannersProvider
import com.privotec.ttplugins.adproviders.interstitials.AdmobInterstitialsProvider
import com.privotec.ttplugins.adproviders.rewardedinter.AdmobRewardedInterstitialsProvider
import com.privotec.ttplugins.adproviders.rvs.AdmobRewardedAdsProvider
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.common.TTPUtils
import com.privotec.ttplugins.ttpcore.enums.ConsentType
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannersAdProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPForwardConsent
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialsProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPMediationListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPMediationProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialsProvider
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPService

import java.util.ArrayList
import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

/**
 * One object serves as the core service, the public ad provider and the internal reporting sink,
 * and every provider built here receives this instance as its back-reference.
 */
class TTPAdProviderImpl(serviceMap: TTPServiceManager.ServiceMap, globalConfig: JSONObject?) : TTPService, TTPAdProvider, TTPAdProviderInternal {
    /**
     * Filled once in init from the global config's testDevices array, then passed unchanged on
     * every consent update.
     */
    private var mTestDevices: MutableList<String> = mutableListOf()
    /**
     * Set only inside the mediation-init callback; initMediation reads it to skip starting
     * mediation a second time.
     */
    private var mMediationInitiated = false
    private var mPrivacySettings: PrivacySettings? = serviceMap.getService(PrivacySettings::class.java)
    /**
     * Replaced at the start of every setConsent, before the change check, so consentChanged
     * compares the stored mode against this new data.
     */
    private var mConsentData: TTPConsentData = TTPConsentData(HashMap())
    /**
     * Consent answer last forwarded; it stays UNKNOWN until the first setConsent, so that first
     * call always forwards.
     */
    private var mConsentMode = ConsentGiven.UNKNOWN
    private var mAppInfo: TTPAppInfo = serviceMap.getService(TTPAppInfo::class.java)
    private var mAnalytics: Analytics? = serviceMap.getService(Analytics::class.java)
    private var mServiceMap: TTPServiceManager.ServiceMap = serviceMap
    /**
     * Notified only from the mediation-init callback, so a listener registered after mediation has
     * started is not called by this class.
     */
    private val mMediationInitListeners = ArrayList<TTPMediationListener>()
    override fun getServiceVersion() =TTPUtils.parseServiceVersion(BuildConfig.VERSION_NAME_ADPROVIDERS)
    /**
     * The !! on this and the next two lines makes construction throw NullPointerException when the
     * ads manager, its mediation provider or its forward-consent object is null.
     */
    private val mAdsManager: TTPAdsManager = serviceMap.getService(TTPAdsManager::class.java)!!
    private val mMediationProvider: TTPMediationProvider = mAdsManager.getMediationProvider()!!
    private val mForwardConsent: TTPForwardConsent = mAdsManager.getForwardConsent()!!

    /**
     * Created once in init; their getters return the same instances every time.
     */
    private var mRewardedInterstitialsProvider: TTPRewardedInterstitialsProvider? = null
    private var mAppOpenProvider: TTPAppOpenProvider? = null
    private var mBannersProvider: TTPBannersAdProvider? = null

    enum class ConsentGiven {
        UNKNOWN, YES, NO
    }

    companion object {
        private const val TAG = "TTPAdProviders"
        private const val GLOBAL_CONFIG_TEST_DEVICES = "testDevices"
    }

    init {
        Log.d(TAG,"AdProvider starts.")
        if (mAnalytics == null) {
            TTPBreadCrumbs.writeBreadCrumb("TTPAdProviderImpl::init:Analytics is null")
        }
        // Every consent update reruns initMediation, which reapplies the consent flags even after
        // mediation is running.
        mPrivacySettings?.addListener(fun() {
            Log.d(TAG,"onConsentUpdate")
            initMediation()
        })
        // A missing or non-array testDevices value gives null and leaves the list empty; if
        // getString throws on an entry, the loop stops but entries already added are kept.
        val testDevicesJsonArr = globalConfig?.optJSONArray(GLOBAL_CONFIG_TEST_DEVICES)
        if (testDevicesJsonArr != null) {
            try {
                val numTestDevices = testDevicesJsonArr.length()
                for (index in 0 until numTestDevices) {
                    mTestDevices.add(testDevicesJsonArr.getString(index))
                }

            } catch (_: JSONException) {
            }
        }
        val additionalConfig =  serviceMap.getService(TTPConfiguration::class.java).getConfiguration("additionalConfig")
        // optBoolean gives false when debugEvents is absent.
        val debugEvents = additionalConfig.optBoolean("debugEvents")
        mRewardedInterstitialsProvider = AdmobRewardedInterstitialsProvider(serviceMap, this)
        mAppOpenProvider = AdmobAppOpenProvider(serviceMap, this)
        mBannersProvider = AdmobBannersProvider(serviceMap, this, debugEvents)
        // Called last, so consent is applied only after the providers exist; while consent is
        // UNKNOWN it returns at once and the privacy listener retries later.
        initMediation()
    }

    /**
     * Order matters: an UNKNOWN consent blocks everything, consent flags are reapplied on every
     * other call, and only after that does the already-initiated check stop a second
     * initializeMediation.
     */
    private fun initMediation() {
        Log.d(TAG,"initAdmob:")
        // With no PrivacySettings service this check is skipped, and an empty privacy map is used.
        if (mPrivacySettings != null && mPrivacySettings!!.getConsent() == ConsentType.UNKNOWN) {
            Log.d(TAG,"initAdmob:consent is unknown")
            return
        }

        setGlobalConsentFlags()
        if (mMediationInitiated) {
            Log.d(TAG,"initAdmob:mediation is initiated already")
            return
        }

        // The flag stays false until the callback runs, so a second call can still reach
        // initializeMediation; the guard inside the callback sets the flag and notifies listeners
        // only on the first completion.
        mMediationProvider.initializeMediation {
            if (!mMediationInitiated) {
                mMediationInitiated = true
                for (listener in mMediationInitListeners) {
                    listener.onMediationInit()
                }
            }
        }
    }


    /**
     * The test-device, child-directed and under-age flags go to the mediation provider on every
     * call; the forward-consent step runs only when the consent answer differs from the one last
     * forwarded.
     */
    private fun setConsent(context: Context, consentData: TTPConsentData, testDevices: List<String>) {
        mConsentData = consentData

        Log.d(TAG,"setConsent = " + mConsentData.gotConsent + ", " + mConsentMode)
        setMobileAdsConfig(consentData.tagForChildDirectedTreatment, consentData.isUA, testDevices)
        synchronized(this)
        {
            // Example: with the stored mode YES and a new gotConsent of false, a change is found,
            // the mode becomes NO and the data is forwarded; an identical second call stops here.
            if (!consentChanged(mConsentMode)) {
                Log.d(TAG,"setConsent No need to set consent - consent has not changed.")
                return
            }
            mConsentMode = if (consentData.gotConsent) ConsentGiven.YES else ConsentGiven.NO
        }

        if (consentData.isUA) {
            Log.v(TAG,"addExtrasToRequest tag_for_under_age_of_consent - YES")
        }
        Log.v(TAG,"addExtrasToRequest tagForChildDirectedTreatment "
                    + if (consentData.tagForChildDirectedTreatment)  "YES" else "NO")

        mForwardConsent.setConsent(context, consentData)
    }


    /**
     * True when nothing has been forwarded yet (UNKNOWN), or when the stored mode disagrees with
     * mConsentData.gotConsent.
     */
    private fun consentChanged(consentGiven: ConsentGiven): Boolean {
        return (consentGiven == ConsentGiven.UNKNOWN || consentGiven == ConsentGiven.YES && !mConsentData.gotConsent ||
                consentGiven == ConsentGiven.NO && mConsentData.gotConsent)
    }

    private fun setMobileAdsConfig(tagForChildDirectedTreatment: Boolean, isUA: Boolean, testDevices: List<String>) {
        mMediationProvider.setMobileAdsConfig(tagForChildDirectedTreatment, isUA, testDevices)
    }

    /**
     * If analytics is null, no event is sent; a JSONException from put is only logged.
     */
    override fun sendAdRequestEvent(adType: TTPAdType) {
        try {
            val params = JSONObject()
            params.put("adType", TTPAdProviderUtils.adShowAdType(adType))
            if (null != mAnalytics)
                mAnalytics!!.logEvent(4L, "adRequest", params, false, true)

        } catch (e: JSONException) {
            Log.e(TAG,"failed to sendAdRequestEvent to log rewarded video. exception -$e")
            e.printStackTrace()
        }
    }

    /**
     * The input is copied through its string form, so adding location leaves the caller's object
     * unchanged; every type except "Banner Ad Request" gets location "NA", which overwrites any
     * location passed in.
     */
    override fun logAnalytics(type: String, additionalInfo: JSONObject?) {
        try {
            val params: JSONObject = if (additionalInfo != null) {
                JSONObject(additionalInfo.toString())
            } else {
                JSONObject()
            }
            if (type != "Banner Ad Request") {
                params.put("location", "NA")
            }
            mAnalytics?.logEvent(1L, type, params, false, true)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * The params start from the mediation fields built by createParamsForEvent; the adNetwork
     * argument is not read, and adProvider comes from ad.getAdNetwork().
     */
    override fun sendAdReadyEvent(isReady: Boolean, adNetwork: String, adType: TTPAdType, ad: TTPAd) {
        try {
            val params = TTPAdProviderUtils.createParamsForEvent(ad)
            params.put("adProvider", ad.getAdNetwork())
            params.put("adType", TTPAdProviderUtils.adShowAdType(adType))
            params.put("isReady", isReady)
            mAnalytics?.logEvent(4L, "adIsReady", params, false, true)

        } catch (e: JSONException) {
            Log.e(TAG,"failed to create sendAdReadyEvent. exception -$e")
            e.printStackTrace()
        }
    }

    /**
     * A null list sends the empty variant of the loaded-info event.
     */
    override fun sendAdLoadedInfo(adType: TTPAdType, adapterResponseInfoList: MutableList<Pair<String, Long>>?) {
        if (adapterResponseInfoList == null) {
            TTPUtils.sendEmptyAdLoadedInfo(TTPAdProviderUtils.adShowAdType(adType), mAnalytics)
        } else {
            TTPUtils.sendAdLoadedInfo(TTPAdProviderUtils.adShowAdType(adType), adapterResponseInfoList, mAnalytics)
        }
    }

    /**
     * The activity from TTPAppInfo becomes the context passed through to the forward-consent call.
     */
    private fun setGlobalConsentFlags() {
        var privacyData: HashMap<String, Any?> = HashMap()
        if (mPrivacySettings != null) {
            privacyData = mPrivacySettings!!.getPrivacyMap()
        }
        val consentData = TTPConsentData(privacyData)

        val activity = mAppInfo.getActivity()
        setConsent(activity, consentData, mTestDevices)
    }

    override fun isMediationInitiated(): Boolean {
        return mMediationInitiated
    }

    override fun shouldCacheOnShow(): Boolean {
        return mAdsManager.shouldCacheOnShow()
    }

    override fun shouldCacheOnAppResume(): Boolean {
        return mAdsManager.shouldCacheOnAppResume()
    }

    /**
     * Duplicates are not filtered, so a listener added twice is notified twice.
     */
    override fun register(mediationListener: TTPMediationListener) {
        mMediationInitListeners.add(mediationListener)
    }

    /**
     * Each call builds a new instance, unlike the shared app-open, banner and
     * rewarded-interstitial providers.
     */
    override fun getNewInterstitialAdProvider(): TTPInterstitialsProvider {
        return AdmobInterstitialsProvider(mServiceMap, this)
    }

    override fun getAppOpenProvider(): TTPAppOpenProvider? {
        return mAppOpenProvider
    }

    override fun getBannersAdProvider(): TTPBannersAdProvider? {
        return mBannersProvider
    }

    override fun getNewRewardedAdsProvider(): TTPRewardedAdsProvider {
        return AdmobRewardedAdsProvider(mServiceMap, this)
    }

    override fun getRewardedInterstitialsProvider(): TTPRewardedInterstitialsProvider? {
        return mRewardedInterstitialsProvider
    }

    override fun canCacheWithoutKey(): Boolean {
        return false
    }
}
