/*
 * Adapts the Google Mobile Ads SDK to the plugin's mediation interface. The constructor pulls the
 * app info from the service map, initializeMediation starts the SDK on the game's activity and
 * passes on its completion callback, and setMobileAdsConfig turns two flags and a device list into
 * the SDK's global request configuration.
 */
package com.privotec.adsmanager

import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPMediationListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPMediationProvider

class TTPMediationProviderImpl(serviceMap: TTPServiceManager.ServiceMap) : TTPMediationProvider {

    private val mAppInfo: TTPAppInfo = serviceMap.getService(TTPAppInfo::class.java)

    override fun initializeMediation(mediationListener: TTPMediationListener) {
        // onMediationInit fires from the SDK's completion callback, not when this call returns.
        MobileAds.initialize(mAppInfo.activity) { mediationListener.onMediationInit() }
    }

    override fun setMobileAdsConfig(tagForChildDirectedTreatment: Boolean, isUA: Boolean, testDevices: List<String>) {
        MobileAds.setRequestConfiguration(RequestConfiguration.Builder()
            .setTagForChildDirectedTreatment(if (tagForChildDirectedTreatment) RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE
                else RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE)
            .setTagForUnderAgeOfConsent(if (isUA) RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE
                else RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE)
            .setTestDeviceIds(testDevices)
            .build())
    }
}
