/*
 * Turns the events of one ad type into JSON. It builds the parameters for the ad show event, for
 * the Firebase ad_impression event, and for the ILRD data given to Unity. Each impression's
 * revenue goes to the RevenueTracker when one is registered. The location is "NA" until a show
 * sets it, and then stays until the next show, so events that follow a show carry its location.
 */
package com.privotec.ttplugins.adproviders

import android.util.Log

import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.RevenueTracker
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData

import org.json.JSONObject

/** Turns the impressions of one ad type into event parameters and revenue. */
class TTPImpressionHandler(serviceMap: TTPServiceManager.ServiceMap, private val mAdType: TTPAdType) {

    companion object {
        private const val TAG = "TTPImpressionHandler"
    }

    /**
     * When no RevenueTracker is registered, handleImpression only logs.
     */
    private val mRevenueTracker: RevenueTracker? = serviceMap.getService(RevenueTracker::class.java)
    private var mLocation = "NA"

    fun setLocation(location: String) {
        mLocation = location
    }

    fun getAdShowEventParameters(ad: TTPAd): JSONObject {
        // Starts from the shared event parameters for the ad, then adds the ad type, the network
        // and the current location.
        val params = TTPAdProviderUtils.createParamsForEvent(ad)
        params.put("adType", TTPAdProviderUtils.adShowAdType(mAdType))
        params.put("adProvider", ad.getAdNetwork())
        params.put("location", mLocation)
        return params
    }

    fun createFirebaseAdImpressionEvent(ilrdData: TTPILRDData?, adNetwork: String): JSONObject {
        val params = JSONObject()
        params.put("ad_platform", "admob")
        params.put("ad_source", adNetwork)
        params.put("ad_format", TTPAdProviderUtils.adShowAdType(mAdType))
        // With null ILRD data, as createFirebaseAdImpressionEvent in the interstitial provider
        // passes, the value is 0.0 and the currency is "USD".
        params.put("value", (ilrdData?.revenue ?: 0f).toDouble())
        params.put("currency", ilrdData?.currency ?: "USD")
        return params
    }

    fun handleImpression(ad: TTPAd, ilrdData: TTPILRDData) {
        Log.d(TAG, "handleImpression: adNetwork=${ad.getAdNetwork()} revenue=${ilrdData.revenue}")
        mRevenueTracker?.trackAdUserProperties(mAdType, ilrdData.revenue)
    }

    fun createILRDParametersForUnity(ilrdData: TTPILRDData, adNetwork: String): JSONObject {
        val params = JSONObject()
        params.put("adType", TTPAdProviderUtils.adShowAdType(mAdType))
        params.put("adNetwork", adNetwork)
        // A missing ad unit id is sent as "NA".
        params.put("adUnitId", ilrdData.adUnitId ?: "NA")
        params.put("revenue", ilrdData.revenue.toDouble())
        params.put("currency", ilrdData.currency)
        params.put("precision", ilrdData.precision)
        params.put("location", mLocation)
        return params
    }
}
