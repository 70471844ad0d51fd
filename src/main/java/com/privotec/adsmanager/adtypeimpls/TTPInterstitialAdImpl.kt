/*
 * Wraps a Google Mobile Ads interstitial behind the TTP interstitial interface. loadAd requests an
 * ad on the UI thread. On success the callback stores the ad, attaches the shared full-screen and
 * paid-event callbacks and reports onLoaded; on failure it clears state and reports the error. The
 * stored ad is the only state: isLoaded reads it, show displays it, and dismissal or a show
 * failure clears it, so each show needs a fresh load.
 */
package com.privotec.adsmanager.adtypeimpls

import android.app.Activity

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.privotec.adsmanager.TTPAdmobBaseAd
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAdListener

open class TTPInterstitialAdImpl(serviceMap: TTPServiceManager.ServiceMap) : TTPAdmobBaseAd(serviceMap), TTPInterstitialAd {

    /**
     * Null means no ad is ready to show.
     */
    private var mInterstitialAd: InterstitialAd? = null
    var mInterstitialAdListener: TTPInterstitialAdListener? = null

    override fun loadAd(key: String) {
        // The load call and its callbacks run on the activity's UI thread, so writes to
        // mInterstitialAd stay on that thread.
        mAppInfo.activity.runOnUiThread {
                InterstitialAd.load(mAppInfo.activity, key,
                mRequestHandler.createAdRequestWithExtras(consentData),
                object : InterstitialAdLoadCallback() {
                    // Clearing first makes isLoaded return false by the time the listener hears of
                    // the failure, even if an earlier ad was still held.
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        resetAd()
                        updateResponseInfoAndNetworkName(error.responseInfo)
                        mInterstitialAdListener?.onFailedToLoad(this@TTPInterstitialAdImpl, error.message)
                    }

                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        mInterstitialAd = interstitialAd
                        updateResponseInfoAndNetworkName(interstitialAd.responseInfo)
                        // Callbacks are attached before onLoaded, so a listener that calls show at
                        // once still gets every later event.
                        mInterstitialAd?.fullScreenContentCallback = fullScreenContentCallback
                        mInterstitialAd?.onPaidEventListener = onPaidEventListener
                        mInterstitialAdListener?.onLoaded(this@TTPInterstitialAdImpl)
                    }
                })
        }
    }

    override fun setAdListener(listener: TTPInterstitialAdListener?) {
        mInterstitialAdListener = listener
    }

    override fun isLoaded(): Boolean {
        return mInterstitialAd != null
    }

    override fun show(activity: Activity) {
        // With no loaded ad the safe call does nothing and no listener event fires.
        mAppInfo.activity.runOnUiThread {
            mInterstitialAd?.show(activity)
        }
    }

    /**
     * Open so subclasses that keep their ad in another field clear that field; the shared
     * callbacks below reach it through this method.
     */
    open fun resetAd() {
        mInterstitialAd = null
    }

    override fun getTag(): String {
        return "TTPInterstitialAdImpl"
    }

    /**
     * Dismissal and show failure both clear the ad, so a loaded ad is shown at most once.
     */
    protected val fullScreenContentCallback = object: FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            resetAd()
            mInterstitialAdListener?.onClosed(this@TTPInterstitialAdImpl)
        }

        override fun onAdFailedToShowFullScreenContent(error: AdError) {
            resetAd()
            mInterstitialAdListener?.onShowFailed(error.message)
        }

        override fun onAdShowedFullScreenContent() {
            mInterstitialAdListener?.onShown(this@TTPInterstitialAdImpl)
        }

        override fun onAdImpression() {
            mInterstitialAdListener?.onImpression(this@TTPInterstitialAdImpl)
        }

        override fun onAdClicked() {
            mInterstitialAdListener?.onClick(this@TTPInterstitialAdImpl)
        }
    }

    /**
     * Inside this lambda, this is the enclosing ad object, so the check below sees its runtime
     * subclass.
     */
    protected open val onPaidEventListener = OnPaidEventListener {
        mInterstitialAdListener?.onILRDDataReceived(this, createILRDData(it))
        // Rewarded interstitials skip the Mintegral ROAS postback
        if(this !is TTPRewardedInterstitialAdImpl) {
          mintegralROASDataPostback(it)
        }
    }
}
