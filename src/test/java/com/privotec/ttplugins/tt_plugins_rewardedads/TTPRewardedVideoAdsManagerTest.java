/*
 * Exercises TTPRewardedVideoAdsManager against the ad provider returned by start: caching one
 * rewarded ad, showing it, and the callbacks it forwards. The callbacks write short strings into
 * mLoads, mShows and mAdIds, so each test can compare a whole sequence at once. Setup calls
 * TTPTestSupport.resetStandIn before resuming the activity. Setting StandIn.noFill makes the loads
 * that follow fail. Load results are read only after idle().
 */
package com.privotec.ttplugins.tt_plugins_rewardedads;

import static com.privotec.ttplugins.TTPTestSupport.idle;
import static com.privotec.ttplugins.TTPTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.gms.ads.StandIn;
import com.privotec.ttplugins.TTPTestSupport;
import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdLoadCallback;
import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdShowCallback;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TTPRewardedVideoAdsManagerTest {

    private final List<String> mLoads = new ArrayList<>();
    private final List<String> mShows = new ArrayList<>();
    private final List<String> mAdIds = new ArrayList<>();
    private final TTPRewardedAdLoadCallback mLoadCallback = new TTPRewardedAdLoadCallback() {
        // onRequest records nothing, so mLoads holds only load outcomes.
        public void onRequest() { }
        public void onAdLoaded(String adNetwork) { mLoads.add("loaded " + adNetwork); }
        public void onAdFailedToLoad(String adNetwork, String error) { mLoads.add("failed " + adNetwork + " " + error); }
        public void onAdRevenueRecieved(double revenue) { mLoads.add("revenue"); }
    };
    private final TTPRewardedAdShowCallback mShowCallback = new TTPRewardedAdShowCallback() {
        public void onAdFailedToShowFullScreenContent(String adNetwork, String adId, String reason) { mShows.add("failed to show"); }
        // Shown, dismissed and impression each record their ad id, giving three ids per show;
        // clicks record none.
        public void onAdShowedFullScreenContent(String adNetwork, String adId) { mShows.add("shown " + adNetwork); mAdIds.add(adId); }
        public void onAdDismissedFullScreenContent(String adNetwork, String adId) { mShows.add("dismissed " + adNetwork); mAdIds.add(adId); }
        public void onAdImpression(String adNetwork, String adId) { mShows.add("impression " + adNetwork); mAdIds.add(adId); }
        public void onAdClicked(String adNetwork, String adId) { mShows.add("clicked " + adNetwork); }
        public void onPaidEvent(JSONObject data) { mShows.add("paid " + data.optString("location")); }
        public void onUserEarnedReward(int amount, String type, String adNetwork) { mShows.add("reward " + amount + " " + type + " " + adNetwork); }
    };
    /**
     * mDelegates holds one TTPRVDelegate written as a lambda. Its single method records the entry
     * that is expected when a show cannot proceed.
     */
    private final List<TTPRVDelegate> mDelegates = List.of(() -> mShows.add("delegate show failed"));

    private Activity mActivity;
    private TTPAdProvider mAdProvider;

    @Before
    public void startSdk() throws Exception {
        TTPTestSupport.resetStandIn();
        mActivity = TTPTestSupport.resumedActivity().get();
        mAdProvider = start(mActivity, "{}").getService(TTPAdProvider.class);
    }

    @Test
    public void rewardedVideoLoadsShowsAndHandsOnTheReward() {
        TTPRewardedVideoAdsManager manager = new TTPRewardedVideoAdsManager("rv-key", mActivity, mAdProvider);
        manager.cacheAdIfNeeded(mLoadCallback, mShowCallback);
        // Lets the queued load callback run before loaded() is checked.
        idle();
        assertTrue(manager.loaded());
        assertEquals(List.of("loaded admob"), mLoads);

        // On success, show returns the ad network's name. It returns null when nothing is shown.
        assertEquals("admob", manager.show("shop", mDelegates));
        // One show produces this order: shown, impression, clicked, then paid, carrying the "shop"
        // placement passed to show, then a reward of amount 1 and type "reward", and finally
        // dismissed.
        assertEquals(List.of("shown admob", "impression admob", "clicked admob", "paid shop",
                "reward 1 reward admob", "dismissed admob"), mShows);
        assertNotNull(mAdIds.get(0));
        // All three ids recorded for the show are the same non-null id.
        assertEquals(List.of(mAdIds.get(0), mAdIds.get(0), mAdIds.get(0)), mAdIds);
        // Showing uses up the ad, so another cacheAdIfNeeded is needed before the next show.
        assertFalse(manager.loaded());
    }

    @Test
    public void queueHoldsOneAdAndShowsOnlyALoadedOne() {
        TTPRewardedVideoAdsManager manager = new TTPRewardedVideoAdsManager("rv-key", mActivity, mAdProvider);
        // With nothing cached, show returns null and calls neither the delegates nor the show
        // callback.
        assertNull(manager.show("shop", mDelegates));
        assertEquals(List.of(), mShows);

        manager.cacheAdIfNeeded(mLoadCallback, mShowCallback);
        // A second request while the first load is pending starts no new load, which is why only
        // one "loaded admob" appears later.
        manager.cacheAdIfNeeded(mLoadCallback, mShowCallback);
        assertTrue(manager.notCached());
        // Showing during a pending load returns null and calls the delegate instead of the show
        // callback.
        assertNull(manager.show("shop", mDelegates));
        assertEquals(List.of("delegate show failed"), mShows);
        idle();
        assertEquals(List.of("loaded admob"), mLoads);

        // With an empty key, cacheAdIfNeeded loads nothing and reports nothing, not even a
        // failure.
        TTPRewardedVideoAdsManager withoutKey = new TTPRewardedVideoAdsManager("", mActivity, mAdProvider);
        withoutKey.cacheAdIfNeeded(mLoadCallback, mShowCallback);
        idle();
        assertFalse(withoutKey.loaded());
        assertEquals(List.of("loaded admob"), mLoads);
    }

    @Test
    public void failedLoadLeavesTheAdNotCachedUntilTheNextLoad() {
        StandIn.noFill = true;
        TTPRewardedVideoAdsManager manager = new TTPRewardedVideoAdsManager("rv-key", mActivity, mAdProvider);
        manager.cacheAdIfNeeded(mLoadCallback, mShowCallback);
        idle();
        // The failure is reported as network "admob-unknown" with the message "No fill".
        assertEquals(List.of("failed admob-unknown No fill"), mLoads);
        assertFalse(manager.cached());
        // After a failed load, cached() is false and notCached() is true, so a later request can
        // try again.
        assertTrue(manager.notCached());

        StandIn.noFill = false;
        manager.cacheAdIfNeeded(mLoadCallback, mShowCallback);
        idle();
        assertTrue(manager.cached());
        // Index 1 is the retry's result, which follows the earlier failure entry.
        assertEquals("loaded admob", mLoads.get(1));
    }
}
