/*
 * Keeps up to two interstitial ads cached and shows the oldest one. startCaching turns loading on,
 * and cacheNextAd then starts loads on the main thread. Each ad that loads is queued; each failure
 * schedules a retry on a Timer with a growing delay. show displays the head of the queue but
 * leaves it queued, and dismissing it removes it and refills an empty cache. cacheNextAd and the
 * loadingAds decrement use the instance monitor because retries run on the timer's thread.
 */
package com.privotec.adsmanager.adtypeimpls.interstitial

import android.util.Log
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.PopupMgr
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAdListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialManager
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TTPInterstitialManagerImpl(private val serviceMap: TTPServiceManager.ServiceMap,
                                 private val interstitialAdsListener: TTPInterstitialAdListener) : TTPInterstitialManager {

    companion object {
        private const val TAG = "TTPInterstitialManagerImpl"
        private val ALLOWED_CACHE_NETWORKS = listOf(
            "admob", "admob-applovin", "admob-mintegral",
            "admob-facebook", "admob-unityads", "admob-vungle"
        )
    }

    private var cachingRetryAttempt = 0
    private var cachingTimer: Timer? = null
    /**
     * Stays false until startCaching, so cache requests from show or dismiss made before then do
     * nothing.
     */
    private var readyToCache = false
    private var loadingAds = 0 // loads started and not yet answered
    private var key: String = ""
    /**
     * The head is the ad that isLoaded, show and getShownInterstitial act on; it leaves the queue
     * only when dismissed.
     */
    private var interstitialQueue: ConcurrentLinkedQueue<TTPBaseInterstitialAdImpl> = ConcurrentLinkedQueue()
    private var waterfall: List<String> = ArrayList()

    private var popupMgr: PopupMgr? = serviceMap.getService(PopupMgr::class.java)

    override fun setKey(key: String) {
        Log.d(TAG, "setKey: key=$key")
        this.key = key
    }

    override fun getKey(): String {
        return key
    }

    override fun setWaterfall(waterfall: List<String>) {
        this.waterfall = waterfall
    }

    override fun startCaching() {
        Log.d(TAG, "startCaching: ")
        readyToCache = true
        cacheNextAd()
    }

    @Synchronized
    private fun cacheNextAd() {
        Log.d(TAG, "cacheNextAd: ")
        if (!readyToCache) {
            Log.d(TAG, "cacheNextAd: not ready to cache yet")
            return
        }
        
        // At most two ads are kept cached
        if (interstitialQueue.size + loadingAds < 2) {
            loadingAds++
            CoroutineScope(Dispatchers.Main).launch {
                // The ad is built when the coroutine runs, so it uses key and waterfall as they
                // are then; the waterfall is copied so a later setWaterfall leaves this ad's list
                // alone.
                val interstitialAd = if (waterfall.isEmpty()) {
                    TTPInterstitialAdImpl(serviceMap, key, interstitialAdsListener)
                } else {
                    TTPWaterfallInterstitialAdImpl(serviceMap, ArrayList(waterfall), interstitialAdsListener)
                }
                if (interstitialAd.loadAd()) {
                    Log.d(TAG, "startCaching: caching succeeded")
                    cachingRetryAttempt = 0
                    cancelCachingTimer() // the retry that fired is done: end its thread
                    interstitialQueue.offer(interstitialAd)
                } else {
                    Log.d(TAG, "startCaching: caching failed")
                    cacheNextAdWithDelay()
                }
                // Decremented under the same monitor as the increment in cacheNextAd, whose
                // callers include the timer thread.
                synchronized(this@TTPInterstitialManagerImpl) { loadingAds-- }
            }
        } else {
            Log.d(TAG, "cacheNextAd: queue full")
        }
    }

    private fun cacheNextAdWithDelay() {
        cachingRetryAttempt++
        // Exponential backoff in seconds, capped at 2^5
        val delay = 2.0.pow(min(5, cachingRetryAttempt)).toLong()
        Log.d(TAG, "cacheNextAdWithDelay: retry=$cachingRetryAttempt, delay=${delay}s")
        // Dropping the old timer first leaves at most one retry pending.
        cancelCachingTimer()
        cachingTimer = Timer().also {
            it.schedule(object : TimerTask() {
                override fun run() {
                    cacheNextAd()
                }
            }, delay * 1000)
        }
    }

    private fun cancelCachingTimer() {
        cachingTimer?.apply {
            cancel()
            purge()
        }
        cachingTimer = null
    }

    override fun isLoaded(): Boolean {
        val interstitialAd = interstitialQueue.peek()
        return interstitialAd != null && interstitialAd.isLoaded
    }

    override fun getShownInterstitial(): TTPAd? {
        return interstitialQueue.peek()
    }

    override fun show() {
        val interstitialAd = interstitialQueue.peek()
        if (interstitialAd == null) {
            Log.d(TAG, "show: no Interstitial to show")
            return
        }
        interstitialAd.show( object : TTPBaseInterstitialAdImpl.ShowingCallback {
            override fun onShow(adNetwork : String) {
                // Loading during display needs both the pop-up manager's consent and a listed
                // network. The shown ad is still queued, so the two-ad limit lets at most one more
                // load start.
                if (this@TTPInterstitialManagerImpl.cacheAdsOnShow(adNetwork))
                    this@TTPInterstitialManagerImpl.cacheNextAd()
            }

            override fun onDismiss() {
                this@TTPInterstitialManagerImpl.handleDismissAd()
            }
        })
    }

    private fun handleDismissAd() {
        // Removes the dismissed ad, which show left at the head; if a second ad was cached, it
        // becomes the head and no load starts.
        interstitialQueue.poll()
        if (interstitialQueue.peek() == null) {
            cacheNextAd()
        }
    }

    private fun cacheAdsOnShow(adNetwork : String) : Boolean {
        return popupMgr != null && popupMgr!!.cacheAdsOnShow() && isNetworkAllowedForCacheOnShow(adNetwork)
    }

    private fun isNetworkAllowedForCacheOnShow(adNetwork : String): Boolean {
        return ALLOWED_CACHE_NETWORKS.contains(adNetwork)
    }
}
