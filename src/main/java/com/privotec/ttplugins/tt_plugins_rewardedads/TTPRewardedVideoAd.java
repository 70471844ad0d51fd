/*
 * Wraps one rewarded-ad provider for a single load-and-show cycle. It tracks a cache status and
 * turns provider events into calls on the load and show callbacks. The constructor registers
 * listeners on the provider. cacheAdIfNeeded starts a load, marks the status Caching and draws a
 * fresh ad id. The provider's loaded, failed and closed events then move the status to Cached or
 * back to NotCached. show hands the request to the provider on the activity's UI thread.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdLoadCallback;
import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdShowCallback;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialsListener;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsListener;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsProvider;

import java.util.UUID;

import org.json.JSONObject;

public class TTPRewardedVideoAd {

    private static final String TAG = "TTPRewardedVideoAd";

    /**
     * Network name from the last successful load; null until onAdLoaded runs, and still used when
     * a later show fails.
     */
    private String mAdNetwork;

    private String mKey;
    private boolean mEnabled;
    /**
     * Id drawn fresh for each load in cacheAd and passed with every show callback, so all show
     * events from one load carry the same id; null before the first load.
     */
    private String mAdId;
    private final TTPRewardedAdsProvider mRewardedAdsProvider;
    private final TTPRewardedAdLoadCallback mRewardedAdLoadCallback;
    private final TTPRewardedAdShowCallback mRewardedAdShowCallback;

    /**
     * Every write happens inside a block synchronized on this object, and the status readers are
     * synchronized methods, so listener threads and callers share one monitor.
     */
    private TTPRewardedAdsStatus mStatus;

    //Note: these references shouldn't be held forever because of it, there is a chance for a memory leak

    private final Activity mActivity;

    public TTPRewardedVideoAd(final String key,
                              final Activity activity,
                              final TTPRewardedAdsProvider rewardedAdsProvider,
                              final TTPRewardedAdLoadCallback rewardedAdLoadCallback,
                              final TTPRewardedAdShowCallback rewardedAdShowCallback) {
        Log.d(TAG, "init:key=" + key);
        this.mKey = key;
        this.mActivity = activity;
        this.mEnabled = true;
        this.mStatus = TTPRewardedAdsStatus.NotCached;

        this.mRewardedAdsProvider = rewardedAdsProvider;
        this.mRewardedAdLoadCallback = rewardedAdLoadCallback;
        this.mRewardedAdShowCallback = rewardedAdShowCallback;

        // Load events update the status and forward to the load callback; show-side events forward
        // to the show callback tagged with the current mAdId.
        rewardedAdsProvider.setListener(new TTPInterstitialsListener() {

            @Override
            public void onAdLoaded(String adNetwork) {
                Log.d(TAG, "onAdLoaded:");

                synchronized (TTPRewardedVideoAd.this) {
                    mStatus = TTPRewardedAdsStatus.Cached;
                }
                TTPRewardedVideoAd.this.mAdNetwork = adNetwork;

                mRewardedAdLoadCallback.onAdLoaded(adNetwork);
            }
            @Override
            public void onAdRevenueRecieved(double revenue) {
                Log.d(TAG, "onAdRevenueRecieved:" + revenue);
                mRewardedAdLoadCallback.onAdRevenueRecieved(revenue);
            }
            @Override
            public void onAdFailedToLoad(String reason, String adNetwork) {
                Log.d(TAG, "onAdFailedToLoad:" + adNetwork);

                synchronized (TTPRewardedVideoAd.this) {
                    mStatus = TTPRewardedAdsStatus.NotCached;
                }

                // The provider reports the reason first and the network second; the callback takes
                // them in the opposite order.
                mRewardedAdLoadCallback.onAdFailedToLoad(adNetwork, reason);
            }
            @Override
            public void onAdFailedToShow(String reason) {
                synchronized (TTPRewardedVideoAd.this) {
                    mStatus = TTPRewardedAdsStatus.NotCached;
                }
                // Uses the network stored at load time, since this event carries only a reason.
                mRewardedAdShowCallback.onAdFailedToShowFullScreenContent(mAdNetwork, mAdId, reason);
            }
            @Override
            public void onAdShown(String adNetwork) {
                Log.d(TAG,"local log - adShow , params - " + mRewardedAdsProvider.getAdShowEventParameters());
                Log.d(TAG,String.format("local log - %s , params - %s", "custom_ad_impression", mRewardedAdsProvider.createFirebaseAdImpressionEvent()));

                mRewardedAdShowCallback.onAdShowedFullScreenContent(adNetwork, mAdId);
            }
            @Override
            public void onAdClosed(String adNetwork) {

                // Dismissal ends this cycle, so the status drops to NotCached and a later
                // cacheAdIfNeeded can start a new load.
                synchronized (TTPRewardedVideoAd.this) {
                    mStatus = TTPRewardedAdsStatus.NotCached;
                }

                mRewardedAdShowCallback.onAdDismissedFullScreenContent(adNetwork, mAdId);
            }
            @Override
            public void onAdImpression(String adNetwork) {
                mRewardedAdShowCallback.onAdImpression(adNetwork, mAdId);
            }
            @Override
            public void onAdClicked(String adNetwork) {
                mRewardedAdShowCallback.onAdClicked(adNetwork, mAdId);
            }
            @Override
            public void onILRD(JSONObject data) {mRewardedAdShowCallback.onPaidEvent(data); }
        });

        rewardedAdsProvider.setListener(new TTPRewardedAdsListener() {
            @Override
            public void onUserEarnedReward(int amount, String type, String adNetwork) {
                mRewardedAdShowCallback.onUserEarnedReward(amount, type, adNetwork);
            }
        });
    }

    public String getAdNetwork(){
        return mAdNetwork;
    }
    public boolean loaded(){
        return this.mRewardedAdsProvider.loaded();
    }
    public void setKey(final String key) {
        this.mKey = key;
    }
    public String getKey() {return mKey;}
    public boolean enabled() {return mEnabled;}
    public void setEnabled(boolean enabled) {this.mEnabled = enabled;}
    /**
     * Treats null, an empty string or the literal value "disable" as no key; for example, a key of
     * "disable" stops cacheAdIfNeeded from loading.
     */
    public boolean keyIsEmpty() {return (TextUtils.isEmpty(mKey) || mKey.equals("disable"));}
    public synchronized boolean isViewVisible() {return (this.mStatus == TTPRewardedAdsStatus.Showing);}
    public synchronized boolean cached() {return (this.mStatus == TTPRewardedAdsStatus.Cached);}
    public synchronized boolean caching() {return (this.mStatus == TTPRewardedAdsStatus.Caching);}
    /**
     * True unless the provider reports a loaded ad and the status is also Cached; for example,
     * status Cached with the provider not loaded still gives true.
     */
    public boolean notCached() {return !this.mRewardedAdsProvider.loaded() || !cached();}
    public String getAdId() { return this.mAdId; }

    /**
     * Writes the status on a new thread, so the change lands after this call returns, and a status
     * read straight after may still return the old value.
     */
    public void setStatusAsync(final TTPRewardedAdsStatus status) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (TTPRewardedVideoAd.this) {
                    mStatus = status;
                }
            }
        }).start();
    }

    public void cacheAdIfNeeded() {

        Log.d(TAG, "cacheAdIfNeeded:");
        if (keyIsEmpty()) {
            Log.d(TAG, "Missing rewarded ads key - ad will not load");
            return;
        }

        // Starts a load only when nothing usable is held and none is in flight; for example,
        // status Caching makes caching() true and the call does nothing.
        if (notCached() && !caching()) {
            cacheAd();
        }
    }

    public void show(final String location) {
        // Returns at once; the provider's show runs later on the UI thread and reports back
        // through the listener events.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRewardedAdsProvider.show(location);
            }
        });
    }

    private void cacheAd() {

        Log.d(TAG, "cacheAd:");
        // The status becomes Caching before the load starts, so a cacheAdIfNeeded call during the
        // load sees caching() and skips a second request.
        synchronized (this) {
            mStatus = TTPRewardedAdsStatus.Caching;
        }

        this.mAdId = UUID.randomUUID().toString();

        this.mRewardedAdsProvider.loadAd(mKey);
    }
}
