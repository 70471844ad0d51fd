/*
 * Keeps at most one rewarded ad in a queue, creating it on demand and handing it out for a single
 * show. cacheAdIfNeeded fills an empty queue with a new ad built on a fresh provider from
 * mAdProvider, then starts its load. show removes the head of the queue, so each ad is shown at
 * most once and the next cacheAdIfNeeded builds a replacement. The status methods look at the head
 * without removing it.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads;

import android.app.Activity;
import android.util.Log;

import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdLoadCallback;
import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdShowCallback;
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TTPRewardedVideoAdsManager {

    private final static String TAG = "TTPRewardedVideoAdsManager";

    private String mKey;
    private boolean mEnabled;
    private boolean mShowing;
    private final Activity mActivity;
    private final TTPAdProvider mAdProvider;
    private TTPRewardedVideoAd showingRewardedVideoAd;
    /**
     * With a limit of one, the queue holds either nothing or the single ad being loaded or waiting
     * to be shown.
     */
    private static final int MAX_QUEUE_SIZE = 1;

    ConcurrentLinkedQueue<TTPRewardedVideoAd> mRewardedVideoAdQueue = new ConcurrentLinkedQueue<>();

    public TTPRewardedVideoAdsManager(final String key, final Activity activity, final TTPAdProvider adProvider) {

        this.mKey = key;
        this.mEnabled = true;
        this.mShowing = false;

        this.mActivity = activity;
        this.mAdProvider = adProvider;
    }

    public String getKey() {return mKey;}
    public void setKey(final String key) {this.mKey = key;}
    /**
     * Only null or whitespace counts as empty here, while the per-ad check also rejects "disable".
     */
    public boolean keyIsEmpty() {return (mKey == null || mKey.trim().length() == 0);}
    public boolean enabled() {return this.mEnabled;}
    public void enable() {this.mEnabled = true;}
    public void disable() {this.mEnabled = false;}

    public boolean cached() {
        TTPRewardedVideoAd rewardedVideoAd = this.mRewardedVideoAdQueue.peek();
        return rewardedVideoAd == null ? false : rewardedVideoAd.cached();
    }

    public boolean notCached() {
        TTPRewardedVideoAd rewardedVideoAd = this.mRewardedVideoAdQueue.peek();
        // With an empty queue, notCached returns true, while cached and loaded return false.
        return rewardedVideoAd == null ? true : rewardedVideoAd.notCached();
    }
    public boolean loaded() {
        TTPRewardedVideoAd rewardedVideoAd = this.mRewardedVideoAdQueue.peek();
        return rewardedVideoAd == null ? false : rewardedVideoAd.loaded();
    }
    public boolean showing() {
        // Set true by a successful show and cleared only by setNotShowing, not by any ad event in
        // this class.
        return this.mShowing;
    }
    public void setNotShowing() {this.mShowing = false;}

    public String show(final String location, List<TTPRVDelegate> delegates) {
        String adNetwork;

        // poll removes the ad even when it turns out not to be loaded, so a failed show also
        // empties the queue.
        showingRewardedVideoAd = getRewardedVideoAdFromQueue();

        if (showingRewardedVideoAd == null) {
            Log.d(TAG, "show::nothing to show");
            adNetwork = null;
        }
        else {
            Log.d(TAG, "show::location=" + location);

            TTPBreadCrumbs.writeBreadCrumb("TTPInterstitials:show:adNetwork=" + showingRewardedVideoAd.getAdNetwork() + " location=" + location);

            if (showingRewardedVideoAd.loaded()) {
                adNetwork = showingRewardedVideoAd.getAdNetwork();
                this.mShowing = true;
                showingRewardedVideoAd.show(location);
            }
            else {
                Log.e(TAG, "show:: isLoaded returned false");
                adNetwork = null;
                // Each delegate hears onShowFailed, and the method then returns null, just as when
                // the queue is empty.
                for (TTPRVDelegate delegate : delegates) {
                    delegate.onShowFailed();
                }
            }
        }
        return adNetwork;
    }

    private TTPRewardedVideoAd getRewardedVideoAdFromQueue() {
        return mRewardedVideoAdQueue.poll();
    }

    public void cacheAdIfNeeded(TTPRewardedAdLoadCallback loadCallback, TTPRewardedAdShowCallback showCallback) {
        TTPRewardedVideoAd rewardedVideoAd;
        Log.d(TAG, "cacheAdIfNeeded::queue=" + mRewardedVideoAdQueue.size());

        if (mRewardedVideoAdQueue.size() < MAX_QUEUE_SIZE) {
            // Each new ad gets its own provider and the manager's current key, so a key changed
            // with setKey applies from the next ad on.
            rewardedVideoAd = new TTPRewardedVideoAd(getKey(), mActivity, mAdProvider.getNewRewardedAdsProvider(), loadCallback, showCallback);
            if (!mRewardedVideoAdQueue.add(rewardedVideoAd)) {
                Log.d(TAG, "cacheAdIfNeeded::can't add new ad to the queue");
                return;
            }
        }
        else
            rewardedVideoAd = mRewardedVideoAdQueue.peek();

        // For a queued ad that is already Cached and loaded this does nothing; otherwise the ad's
        // own check decides whether to start a load.
        if (rewardedVideoAd.notCached()) {
            rewardedVideoAd.cacheAdIfNeeded();
        }
    }
}
