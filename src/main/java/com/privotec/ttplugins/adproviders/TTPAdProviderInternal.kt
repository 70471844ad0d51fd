/*
 * Declares the callbacks through which individual ad providers report requests, loads, readiness
 * and other events back to the provider service for analytics logging.
 */
package com.privotec.ttplugins.adproviders

import android.util.Pair

import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType

import org.json.JSONObject

interface TTPAdProviderInternal {
    fun logAnalytics(type: String, additionalInfo: JSONObject?)
    fun sendAdRequestEvent(adType: TTPAdType)
    fun sendAdLoadedInfo(adType: TTPAdType, adapterResponseInfoList: MutableList<Pair<String, Long>>?)
    fun sendAdReadyEvent(isReady: Boolean, adNetwork: String, adType: TTPAdType, ad: TTPAd)
}
