/*
 * Wraps one AdView, created at construction with the app-info activity. The constructor wires paid
 * events and AdListener callbacks into the TTPBannerAdListener and keeps a loaded flag. Callers
 * set the size and unit id, then call loadAd, which posts the request to the UI thread. The AdView
 * accepts its size and unit id only once and before loading. The size is either a fixed format or
 * an anchored adaptive size computed from the full display width.
 */
package com.privotec.adsmanager.adtypeimpls

import android.graphics.Color
import android.util.DisplayMetrics
import android.util.Pair
import android.view.View

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.privotec.adsmanager.TTPAdmobBaseAd
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdSize
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannerAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannerAdListener

class TTPBannerAdImpl(serviceMap: TTPServiceManager.ServiceMap) : TTPAdmobBaseAd(serviceMap) , TTPBannerAd {

    /**
     * This flag becomes true on load and false on failure, and nothing else resets it, so it keeps
     * the result of the last load attempt.
     */
    private var mLoaded = false

    /**
     * Events that arrive before setListener is called, or after it is set to null, are dropped.
     */
    private var mBannerAdsListener: TTPAdListener? = null

    private val mAdmobAdView: AdView = AdView(mAppInfo.activity)

    init {
        mAdmobAdView.setBackgroundColor(Color.TRANSPARENT)

        // Forward paid events as ILRD data and post them back for ROAS tracking
        mAdmobAdView.setOnPaidEventListener { adValue ->
            mBannerAdsListener?.onILRDDataReceived(this@TTPBannerAdImpl, createILRDData(adValue))
            mintegralROASDataPostback(adValue)
        }
        mAdmobAdView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                // The flag is set before onLoaded so the listener sees isLoaded return true.
                mLoaded = true
                updateResponseInfoAndNetworkName(mAdmobAdView.responseInfo)
                mBannerAdsListener?.onLoaded(this@TTPBannerAdImpl)
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                mLoaded = false
                updateResponseInfoAndNetworkName(loadAdError.responseInfo)
                mBannerAdsListener?.onFailedToLoad(this@TTPBannerAdImpl, loadAdError.message)
            }

            override fun onAdOpened() {
                mBannerAdsListener?.onShown(this@TTPBannerAdImpl)
            }

            override fun onAdClicked() {
                mBannerAdsListener?.onClick(this@TTPBannerAdImpl)
            }

            override fun onAdImpression() {
                mBannerAdsListener?.onImpression(this@TTPBannerAdImpl)
            }

            override fun onAdClosed() {
                mBannerAdsListener?.onClosed(this@TTPBannerAdImpl)
            }
        }
    }

    /**
     * The key argument is ignored; the unit id comes only from setAdUnitId.
     */
    override fun loadAd(key: String?) {
        mAppInfo.activity.runOnUiThread {
            mAdmobAdView.loadAd(mRequestHandler.createAdRequestWithExtras(consentData))
        }
    }

    override fun isLoaded(): Boolean {
        return mLoaded
    }

    /**
     * The AdView's resume and pause are tied to the caller's lifecycle calls and are not posted to
     * the UI thread.
     */
    override fun onResume() {
        mAdmobAdView.resume()
    }

    override fun onPause() {
        mAdmobAdView.pause()
    }

    override fun notifyShow() {
    }

    override fun notifyHide() {
    }

    override fun setAdSize(ttpAdSize: TTPAdSize) {
        mAdmobAdView.setAdSize(admobAdSize(ttpAdSize))
    }

    private fun admobAdSize(ttpAdSize: TTPAdSize): AdSize {
        // An adaptive request takes priority, and adSizeType is then ignored.
        if(ttpAdSize.isAdaptive){
            return calculateAdaptiveBannerSize()
        } else {
            // The when branches cover the three size types, and each maps to a fixed AdSize.
            return when (ttpAdSize.adSizeType) {
                TTPAdSize.TTPAdSizeType.BANNER -> AdSize.BANNER
                TTPAdSize.TTPAdSizeType.FULL_BANNER -> AdSize.FULL_BANNER
                TTPAdSize.TTPAdSizeType.LEADERBOARD -> AdSize.LEADERBOARD
            }
        }
    }

    override fun setAdUnitId(adUnitId: String?) {
        // A null unit id is stored as an empty string rather than left unset.
        mAdmobAdView.adUnitId = adUnitId ?: ""
    }

    override fun getAdView(): View {
        return mAdmobAdView
    }

    override fun setListener(listener: TTPBannerAdListener?) {
        this.mBannerAdsListener = listener
    }

    /**
     * getRealMetrics measures the whole display, including system bars. For example, 1080 px at
     * density 2.75 gives 392.7, which toInt truncates to 392 dp.
     */
    private fun calculateAdaptiveBannerSize(): AdSize {
        val displayMetrics = DisplayMetrics()
        val display = mAppInfo.activity.windowManager.defaultDisplay
        display.getRealMetrics(displayMetrics)

        val adWidthPixels = displayMetrics.widthPixels
        val density = displayMetrics.density
        val adWidth = (adWidthPixels / density).toInt()

        // The height is chosen for that width in the current orientation, so it can change after
        // rotation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mAppInfo.activity.applicationContext, adWidth)
    }

    /**
     * The size is recomputed on each call, and the pair holds the AdSize width and height in dp,
     * not pixels.
     */
    override fun getAdaptiveBannerSize(): Pair<Int, Int> {
        val dimensions = calculateAdaptiveBannerSize()
        return Pair(dimensions.width, dimensions.height)
    }

    override fun getTag(): String {
        return "TTPBannerAdImpl"
    }

}
