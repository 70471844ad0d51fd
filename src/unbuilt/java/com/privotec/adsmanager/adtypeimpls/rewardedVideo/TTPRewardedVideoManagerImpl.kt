/*
 * Keeps up to two rewarded ads cached and shows the oldest. startCaching turns loading on.
 * cacheNextAd builds an ad from either the single key or the waterfall and loads it on the main
 * thread. Each ad that loads is queued; each failure schedules a Timer retry with a growing delay.
 * show plays the head of the queue, which stays queued until dismissed, and dismissal refills an
 * empty cache. Locations are not tracked: every query answers for one shared queue.
 */
package com.privotec.adsmanager.adtypeimpls.rewardedVideo

import android.util.Log
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPEarnedRewardListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedVideoManager
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class TTPRewardedVideoManagerImpl(private val serviceMap: TTPServiceManager.ServiceMap,
                                  private val rewardedAdsListener: TTPRewardedAdsListener) : TTPRewardedVideoManager {

    companion object {
        private const val TAG = "TTPRewardedVideoManagerImpl"
        private val ALLOWED_CACHE_NETWORKS = listOf(
            "admob", "admob-applovin", "admob-mintegral",
            "admob-facebook", "admob-unityads", "admob-vungle"
        )
    }

    private var cachingRetryAttempt = 0
    private var cachingTimer: Timer? = null
    /**
     * Until startCaching sets this, cacheNextAd calls from show or dismiss return without loading.
     */
    private var readyToCache = false
    private var loadingAds = 0 // loads started and not yet answered
    private var key: String = ""
    private var rewardedAdQueue: ConcurrentLinkedQueue<TTPBaseRewardedAdImpl> = ConcurrentLinkedQueue()
    private var waterfall: List<String> = ArrayList()

    override fun setKey(key: String) {
        Log.d(TAG, "setKey: key=$key")
        this.key = key
    }

    override fun getKey(): String {
        return this.key
    }

    override fun setWaterfall(waterfall: List<String>) {
        this.waterfall = waterfall
    }

    override fun getLocationsWithTheSameKey(location: String): List<String> {
        return listOf(location)
    }

    override fun updateLocationsConfiguration(configuration: JSONObject?) {
        Log.d(TAG, "updateLocationsConfiguration: not implemented in Admob")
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
        if (rewardedAdQueue.size + loadingAds < 2) {
            loadingAds++
            val rewardedAd = if (waterfall.isEmpty()) {
                TTPRewardedAdImpl(serviceMap, key, rewardedAdsListener)
            } else {
                TTPWaterfallRewardedAdImpl(serviceMap, ArrayList(waterfall), rewardedAdsListener)
            }
            CoroutineScope(Dispatchers.Main).launch {
                if (rewardedAd.loadAd()) {
                    Log.d(TAG, "startCaching: caching succeeded")
                    cachingRetryAttempt = 0
                    cancelCachingTimer() // the retry that fired is done: end its thread
                    rewardedAdQueue.offer(rewardedAd)
                } else {
                    Log.d(TAG, "startCaching: caching failed")
                    cacheNextAdWithDelay()
                }
                // Uses the same monitor as the increment, because cacheNextAd can also run on the
                // timer's thread.
                synchronized(this@TTPRewardedVideoManagerImpl) { loadingAds-- }
            }
        } else {
            Log.d(TAG, "cacheNextAd: queue full")
        }
    }

    private fun cacheNextAdWithDelay() {
        cachingRetryAttempt++
        // Exponential backoff in seconds, capped at 2^5
        val delay : Long = 2.0.pow(min(5, cachingRetryAttempt)).toLong()
        Log.d(TAG, "cacheNextAdWithDelay: retry=$cachingRetryAttempt, delay=${delay}s")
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

    /**
     * The location is ignored; only the head ad decides.
     */
    override fun isLoaded(location: String?): Boolean {
        val rewardedAd = rewardedAdQueue.peek()
        return rewardedAd != null && rewardedAd.isLoaded
    }

    override fun getShownRewardedAd(): TTPAd? {
        return rewardedAdQueue.peek()
    }

    /**
     * location is not used here. The reward listener goes to the head ad, which stays queued while
     * on screen so that getShownRewardedAd can return it.
     */
    override fun show(location: String, listener: TTPEarnedRewardListener) {
        val rewardedAd = rewardedAdQueue.peek()
        if (rewardedAd == null) {
            Log.d(TAG, "show: no RV to show")
            return
        }
        rewardedAd.show(listener, object : TTPBaseRewardedAdImpl.ShowingCallback {
            override fun onShow(adNetwork: String) {
                // Only the network name decides whether the next ad starts loading while this one
                // is on screen; with the shown ad still queued, at most one more load can start.
                if (isNetworkAllowedForCacheOnShow(adNetwork)) {
                    cacheNextAd()
                }
            }

            override fun onDismiss() {
                handleDismissAd()
            }
        })
    }

    private fun handleDismissAd() {
        // Removes the dismissed head; if a second ad was cached, it becomes the head and no load
        // starts.
        rewardedAdQueue.poll()
        if (rewardedAdQueue.peek() == null)
            cacheNextAd()
    }

    private fun isNetworkAllowedForCacheOnShow(adNetwork: String): Boolean {
        return ALLOWED_CACHE_NETWORKS.contains(adNetwork)
    }

    override fun getLocation(): String {
        return "default"
    }
}
