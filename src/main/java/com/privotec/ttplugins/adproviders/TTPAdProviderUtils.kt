/*
 * Helpers shared by the ad providers: they map ad types and precision codes to the labels used in
 * analytics, build the mediation fields of event parameters, and convert and cap ad revenue.
 */
package com.privotec.ttplugins.adproviders

import android.util.Log

import com.google.android.gms.ads.AdValue
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType

import org.json.JSONException
import org.json.JSONObject

object TTPAdProviderUtils {
    const val TAG = "TTPAdProvidersUtils"

    /**
     * Any other type maps to "NA"; INTERSTITIALS and REWARDED_ADS use labels that differ from
     * their enum names.
     */
    fun adShowAdType(adType: TTPAdType): String {
        return when (adType) {
            TTPAdType.BANNERS -> "BANNERS"
            TTPAdType.INTERSTITIALS -> "INTERSTITIAL"
            TTPAdType.REWARDED_ADS -> "REWARDED_VIDEO"
            TTPAdType.REWARDED_INTERSTITIAL -> "REWARDED_INTERSTITIAL"
            TTPAdType.APP_OPEN -> "APP_OPEN"
            else -> "NA"
        }
    }

    /**
     * A null ad or a null getter result writes "NA" for that field, so all four keys are present
     * unless put throws.
     */
    fun createParamsForEvent(ad: TTPAd?): JSONObject {
        val ret = JSONObject()

        try {
            ret.put("mediation_instance_id", ad?.getAdSourceInstanceId() ?: "NA")
            ret.put("mediation_group_name", ad?.getMediationGroupName() ?: "NA")
            ret.put("mediation_ab_test", ad?.getMediationAbTestName() ?: "NA")
            ret.put("mediation_ab_variant", ad?.getAbTestVariantName() ?: "NA")

        } catch (e: JSONException) {
            Log.e(TAG, "failed to create createParamsForEventFromResponse. exception -$e")
            e.printStackTrace()
        }

        return ret
    }

    /**
     * Any code other than the three AdValue constants gives "UNKNOWN".
     */
    fun convertPrecisionType(precisionType: Int): String {
        return when (precisionType) {
            AdValue.PrecisionType.PUBLISHER_PROVIDED -> "PUBLISHER_PROVIDED"
            AdValue.PrecisionType.PRECISE -> "PRECISE"
            AdValue.PrecisionType.ESTIMATED -> "ESTIMATED"
            else -> "UNKNOWN"
        }
    }

    //Max allowed IAA ad revenue is 0.5$, we'll revert to this value in case of a higher revenue
    fun getNormalizedRevenueValueFromMicros(micros: Long): Float {
        // Converts micros to currency units; for example, 750000 becomes 0.75, which the call
        // below caps to 0.5.
        val fValue = micros / 1e6f
        return getNormalizedRevenueValue(fValue)
    }

    /**
     * Only an upper bound is applied: 0.2 passes through, and zero or negative values are returned
     * unchanged.
     */
    fun getNormalizedRevenueValue(rawRevenue: Float): Float {
        return if (rawRevenue > 0.5f) 0.5f else rawRevenue
    }
}
