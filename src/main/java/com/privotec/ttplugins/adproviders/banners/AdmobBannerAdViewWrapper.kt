/*
 * Wraps a Google Mobile Ads AdView built for one activity, forwarding the ad unit, size, listeners
 * and load requests to it and exposing its response details once an ad has loaded.
 */
package com.privotec.ttplugins.adproviders.banners

import android.app.Activity
import android.graphics.Color
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.ResponseInfo

class AdmobBannerAdViewWrapper(activity: Activity) {

    val adView: AdView

    init {
        adView = AdView(activity)
        // A transparent background lets the host layout show through the banner's area.
        adView.setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Set the ad size and ad unit ID before calling this.
     */
    fun loadAd(adRequest: AdRequest) {
        adView.loadAd(adRequest)
    }

    fun setAdSize(adSize: AdSize) {
        adView.setAdSize(adSize)
    }

    fun setAdUnitId(adKey: String) {
        adView.setAdUnitId(adKey)
    }

    fun setAdListener(listener: AdListener) {
        adView.setAdListener(listener)
    }

    fun setPaidEventListener(listener: OnPaidEventListener)
    {
        adView.setOnPaidEventListener(listener)
    }

    /**
     * Yields null whenever the view has no response info, such as before any ad has loaded.
     */
    fun getMediationAdapterClassName(): String? {
        return adView.responseInfo?.mediationAdapterClassName
    }

    fun getResponseInfo(): ResponseInfo? {
        return adView.responseInfo
    }
}
