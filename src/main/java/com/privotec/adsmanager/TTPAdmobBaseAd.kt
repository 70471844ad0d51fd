/*
 * Base for the AdMob ad wrappers. It keeps the ResponseInfo from the latest load result and
 * derives a network name from that response's mediation adapter class. The getters for network,
 * adapter latencies, ad source instance and mediation group all read that saved response, and so
 * does createILRDData. Subclasses must call updateResponseInfoAndNetworkName on every load success
 * or failure before reporting it, or these values describe the previous ad. Consent for each
 * request is rebuilt from the PrivacySettings map at the moment it is read.
 */
package com.privotec.adsmanager

import android.util.Pair

import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.ResponseInfo
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.privotec.ttplugins.adproviders.TTPAdProviderUtils
import com.privotec.ttplugins.adproviders.TTPConsentData
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData

abstract class TTPAdmobBaseAd(serviceMap: TTPServiceManager.ServiceMap) : TTPAd {

    /**
     * Read in the constructor, so TTPAppInfo must already be in the ServiceMap when any ad is
     * built.
     */
    protected val mAppInfo: TTPAppInfo = serviceMap.getService(TTPAppInfo::class.java)
    /**
     * Refers to the single TTPAdmobRequestKeywords object, so every ad's requests carry the same
     * keywords.
     */
    protected val mRequestHandler = TTPAdmobRequestKeywords
    /**
     * Until the first response arrives, the network is DEFAULT_NETWORK.
     */
    protected var mAdNetwork: String = TTPAdsManagerImpl.DEFAULT_NETWORK
    /**
     * Null when no PrivacySettings service is registered. consentData then starts from an empty
     * map.
     */
    private val mPrivacySettings: PrivacySettings? = serviceMap.getService(PrivacySettings::class.java)
    private var mResponseInfo: ResponseInfo? = null

    /**
     * A new TTPConsentData is built on every read, so later changes to the privacy map apply to
     * the next request.
     */
    protected val consentData: TTPConsentData
        get() = TTPConsentData(mPrivacySettings?.privacyMap ?: HashMap())

    /**
     * A null response sets the network back to DEFAULT_NETWORK and makes every response-based
     * getter return null.
     */
    protected fun updateResponseInfoAndNetworkName(responseInfo: ResponseInfo?) {
        mResponseInfo = responseInfo
        mAdNetwork = networkName(responseInfo?.mediationAdapterClassName)
    }

    /**
     * Revenue is normalised from micros. The network and instance id come from the last saved
     * response, so that response must be updated before this call.
     */
    protected fun createILRDData(adValue: AdValue): TTPILRDData {
        return TTPILRDData(
            TTPAdProviderUtils.getNormalizedRevenueValueFromMicros(adValue.valueMicros),
            adValue.currencyCode,
            TTPAdProviderUtils.convertPrecisionType(adValue.precisionType),
            mAdNetwork,
            getAdSourceInstanceId())
    }

    // Mintegral optimizes its bids on the ad revenue that its own impressions bring
    protected fun mintegralROASDataPostback(adValue: AdValue) {
        // Only ads whose adapter mapped to "admob-mintegral" report revenue to the Mintegral SDK.
        if (mAdNetwork == NETWORK_MINTEGRAL) {
            // Divides micros by 1e6 to get currency units: 1500000 micros becomes 1.5.
            MBridgeSDKFactory.getMBridgeSDK().trackAdRevenue(mAppInfo.activity, adValue.valueMicros / 1e6, adValue.currencyCode)
        }
    }

    override fun getAdNetwork(): String {
        return mAdNetwork
    }

    override fun getAdapterResponseInfo(): MutableList<Pair<String, Long>>? {
        // Returns one (adapter class name, latency in ms) pair for each adapter in the response,
        // or null when there is no response.
        return mResponseInfo?.adapterResponses?.map { Pair(it.adapterClassName, it.latencyMillis) }?.toMutableList()
    }

    override fun getAdSourceInstanceId(): String? {
        // Reads the adapter that actually served the ad, so the value is null after a failed load
        // that served nothing.
        return mResponseInfo?.loadedAdapterResponseInfo?.adSourceInstanceId
    }

    override fun getMediationGroupName(): String? {
        // Each of these three getters reads a string from the response extras bundle, and returns
        // null when the key or the response is missing.
        return mResponseInfo?.responseExtras?.getString("mediation_group_name")
    }

    override fun getMediationAbTestName(): String? {
        return mResponseInfo?.responseExtras?.getString("mediation_ab_test_name")
    }

    override fun getAbTestVariantName(): String? {
        return mResponseInfo?.responseExtras?.getString("mediation_ab_test_variant")
    }

    companion object {
        private const val NETWORK_MINTEGRAL = "admob-mintegral"

        // adapter class name fragment -> network name
        private val NETWORK_NAMES = listOf(
            "applovin" to "admob-applovin", "mintegral" to NETWORK_MINTEGRAL,
            "facebook" to "admob-facebook", "unity" to "admob-unityads",
            "vungle" to "admob-vungle", "ironsource" to "admob-ironsource",
            "inmobi" to "admob-inmobi", "admob" to "admob")

        /**
         * Lowercases the name and returns the first fragment match, so the order of the list
         * matters. For example, "com.google.ads.mediation.mintegral.MintegralMediationAdapter"
         * contains "mintegral" and maps to "admob-mintegral". A null name, or a name with no
         * match, gives DEFAULT_NETWORK.
         */
        fun networkName(adapterClassName: String?): String {
            val className = adapterClassName?.lowercase() ?: return TTPAdsManagerImpl.DEFAULT_NETWORK
            return NETWORK_NAMES.firstOrNull { className.contains(it.first) }?.second ?: TTPAdsManagerImpl.DEFAULT_NETWORK
        }
    }
}
