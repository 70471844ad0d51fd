/*
 * Loads and shows an app-open ad while reusing the interstitial implementation's request handler,
 * consent data, listener and full-screen callbacks. It keeps its own AppOpenAd reference, and
 * isLoaded is based only on that reference. Both load and show are posted to the UI thread of the
 * app-info activity. A successful load stores the ad and wires the inherited callbacks, and a
 * failed load clears it.
 */
package com.privotec.adsmanager.adtypeimpls

import android.app.Activity

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenAd

class TTPAppOpenAdImpl(serviceMap: TTPServiceManager.ServiceMap) : TTPInterstitialAdImpl(serviceMap), TTPAppOpenAd {

    private var mAppOpenAd: AppOpenAd? = null

    /**
     * The activity passed in is the one given to AppOpenAd.load, while the UI thread comes from
     * the app-info activity.
     */
    override fun loadAd(activity: Activity, key: String) {
        mAppInfo.activity.runOnUiThread {
            AppOpenAd.load(
                    activity,
                    key,
                    mRequestHandler.createAdRequestWithExtras(consentData),
                    object : AppOpenAd.AppOpenAdLoadCallback() {
                        override fun onAdLoaded(appOpenAd: AppOpenAd) {
                            // The ad is stored and its callbacks are attached before onLoaded
                            // fires, so a listener that calls isLoaded or show right away finds a
                            // ready ad.
                            mAppOpenAd = appOpenAd
                            updateResponseInfoAndNetworkName(appOpenAd.responseInfo)
                            mAppOpenAd?.fullScreenContentCallback = fullScreenContentCallback
                            mAppOpenAd?.onPaidEventListener = onPaidEventListener
                            mInterstitialAdListener?.onLoaded(this@TTPAppOpenAdImpl)
                        }

                        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                            // A failure drops any previously loaded ad, so isLoaded returns false
                            // after a failed reload.
                            resetAd()
                            updateResponseInfoAndNetworkName(loadAdError.responseInfo)
                            mInterstitialAdListener?.onFailedToLoad(this@TTPAppOpenAdImpl, loadAdError.message)
                        }
                    })
        }
    }

    override fun isLoaded(): Boolean {
        return mAppOpenAd != null
    }

    /**
     * If nothing is loaded, the safe call makes show do nothing, and no listener is notified.
     */
    override fun show(activity: Activity) {
        mAppInfo.activity.runOnUiThread {
            mAppOpenAd?.show(activity)
        }
    }

    override fun resetAd() {
        mAppOpenAd = null
    }

    override fun getTag(): String {
        return "TTPAppOpenAdImpl"
    }
}
