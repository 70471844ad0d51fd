/*
 * Holds the request keywords for the whole process and builds each AdMob request from them. Every
 * key/value pair becomes a "key:value" keyword, in the order the keys were first set. When there
 * is no consent, the request also carries the npa=1 extra for the AdMob adapter. Reads and writes
 * of the map are synchronized on this object, and setup clears the map for a new session.
 */
package com.privotec.adsmanager

import android.app.Activity
import android.os.Bundle
import android.util.Log

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.privotec.ttplugins.adproviders.TTPConsentData
import com.privotec.ttplugins.ttpcore.TTPServiceManager

import java.util.Locale

/** Keywords that the game sets for the ad requests of this session, and the requests that carry them. */
object TTPAdmobRequestKeywords {
    private const val TAG = "TTPAdmobRequestKeywords"
    private const val CPM_KEYWORD = "cpm"

    /**
     * A LinkedHashMap keeps insertion order. Setting an existing key again replaces its value but
     * keeps its first position.
     */
    private val mKeywords = LinkedHashMap<String, String>()

    @Suppress("UNUSED_PARAMETER")
    fun setup(serviceMap: TTPServiceManager.ServiceMap, activity: Activity) {
        Log.d(TAG, "setup: ${activity.packageName}")
        // Setup only logs the package name and starts with an empty keyword set. The service map
        // is not used.
        startNewSession()
    }

    @Synchronized
    fun startNewSession() {
        mKeywords.clear()
    }

    @Synchronized
    fun setKeyword(keyword: String, value: String) {
        mKeywords[keyword] = value
    }

    /**
     * Formats with two decimals and Locale.US, so 1.5f becomes "cpm:1.50" and never "1,50". The
     * lock is taken inside setKeyword.
     */
    fun setCpmKeyword(cpm: Float) {
        setKeyword(CPM_KEYWORD, String.format(Locale.US, "%.2f", cpm))
    }

    @Synchronized
    fun createAdRequestWithExtras(consentData: TTPConsentData): AdRequest {
        val builder = AdRequest.Builder()
        // Holding the lock while iterating keeps concurrent setKeyword calls from changing the map
        // mid-loop.
        for ((keyword, value) in mKeywords) {
            builder.addKeyword("$keyword:$value")
        }
        // npa=1 asks AdMob for non-personalised ads. It is added only when consent is missing.
        if (!consentData.gotConsent) {
            val extras = Bundle()
            extras.putString("npa", "1")
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }
        return builder.build()
    }
}
