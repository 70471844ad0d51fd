/*
 * Robolectric tests that drive interstitial, rewarded-interstitial and app-open slots through load
 * and show. Each test gets a freshly started SDK from startSdk, and one listener writes every
 * callback as a string into mEvents, so a whole show is checked in one list comparison. Loads
 * complete only after idle(), while show runs the full sequence through to close before it
 * returns.
 */
package com.privotec.ttplugins.adproviders;

import static com.privotec.ttplugins.TTPTestSupport.idle;
import static com.privotec.ttplugins.TTPTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.gms.ads.StandIn;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.privotec.ttplugins.TTPTestSupport;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialsListener;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialsProvider;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialsListener;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TTPFullScreenAdsTest {

    /**
     * The middle of every successful show: shown, impression, then clicked.
     */
    private static final List<String> SHOWN = List.of("shown admob", "impression admob", "clicked admob");

    private final List<String> mEvents = new ArrayList<>();
    private final TTPInterstitialsListener mListener = new TTPInterstitialsListener() {
        public void onAdLoaded(String adNetwork) { mEvents.add("loaded " + adNetwork); }
        public void onAdFailedToLoad(String reason, String adNetwork) { mEvents.add("failed " + reason + " " + adNetwork); }
        public void onAdShown(String adNetwork) { mEvents.add("shown " + adNetwork); }
        public void onAdImpression(String adNetwork) { mEvents.add("impression " + adNetwork); }
        public void onAdClicked(String adNetwork) { mEvents.add("clicked " + adNetwork); }
        public void onAdClosed(String adNetwork) { mEvents.add("closed " + adNetwork); }
        public void onAdFailedToShow(String reason) { mEvents.add("failed to show " + reason); }
        // Formats with Locale.US and four decimals, so the text stays 0.0015 whatever the default
        // locale's decimal separator.
        public void onAdRevenueRecieved(double revenue) { mEvents.add(String.format(Locale.US, "revenue %.4f", revenue)); }
        public void onILRD(JSONObject ilrdJson) { mEvents.add("ilrd " + ilrdJson.optString("adType") + " " + ilrdJson.optString("location")); }
    };

    private Activity mActivity;
    private TTPAdProvider mAdProvider;

    /**
     * Resets the adapter and noFill settings, then starts a new activity and SDK with an empty
     * configuration, so no state carries over.
     */
    @Before
    public void startSdk() throws Exception {
        TTPTestSupport.resetStandIn();
        mActivity = TTPTestSupport.resumedActivity().get();
        mAdProvider = start(mActivity, "{}").getService(TTPAdProvider.class);
    }

    /**
     * Expected events for a full show of adType at location: loaded, the shown triple, ILRD,
     * revenue and closed. Revenue 0.0015 is the 1500 micros from resetStandIn divided by a
     * million.
     */
    private List<String> shown(String adType, String location) {
        List<String> events = new ArrayList<>(List.of("loaded admob"));
        events.addAll(SHOWN);
        events.addAll(List.of("ilrd " + adType + " " + location, "revenue 0.0015", "closed admob"));
        return events;
    }

    /**
     * loaded() turns true only after idle(), and false again once the ad is shown; the show
     * location reaches getAdShowEventParameters.
     */
    @Test
    public void interstitialLoadsShowsAndReportsEveryEvent() {
        TTPInterstitialsProvider interstitials = mAdProvider.getNewInterstitialAdProvider();
        interstitials.setListener(mListener);
        interstitials.loadAd("interstitial-key");
        assertFalse(interstitials.loaded());
        idle();
        assertTrue(interstitials.loaded());
        interstitials.show("level_end");
        assertEquals(shown("INTERSTITIAL", "level_end"), mEvents);
        assertFalse(interstitials.loaded());
        assertEquals("level_end", interstitials.getAdShowEventParameters().optString("location"));
    }

    /**
     * An empty key fails with the SDK's message and admob-unknown as the network. After a good
     * load the activity finishes, so show fails; that message comes third, after the first failure
     * and loaded admob.
     */
    @Test
    public void interstitialFailedLoadAndFailedShowReachTheListener() {
        TTPInterstitialsProvider interstitials = mAdProvider.getNewInterstitialAdProvider();
        interstitials.setListener(mListener);
        interstitials.loadAd("");
        idle();
        assertEquals(List.of("failed Invalid request: the ad unit id is empty admob-unknown"), mEvents);

        interstitials.loadAd("interstitial-key");
        idle();
        mActivity.finish();
        interstitials.show("level_end");
        assertEquals("failed to show The ad can't be shown: the activity is finishing", mEvents.get(2));
        assertFalse(interstitials.loaded());
    }

    /**
     * With the Mintegral adapter reported, a rewarded interstitial pays the reward and sends no
     * Mintegral revenue postback, while an interstitial from the same adapter sends one of 0.0015
     * USD. The postback list is cleared first, so only this test's postbacks count.
     */
    @Test
    public void rewardedInterstitialRewardsAndSkipsTheMintegralPostback() {
        StandIn.adapterClassName = "com.google.ads.mediation.mintegral.MintegralMediationAdapter";
        List<String> postbacks = MBridgeSDKFactory.getMBridgeSDK().trackedAdRevenue;
        postbacks.clear();
        List<String> rewards = new ArrayList<>();
        TTPRewardedInterstitialsProvider rewardedInterstitials = mAdProvider.getRewardedInterstitialsProvider();
        rewardedInterstitials.setListener(mListener);
        // The cast picks the rewarded-interstitial overload of setListener; both listeners stay in
        // use, as the events and rewards lists show.
        rewardedInterstitials.setListener((TTPRewardedInterstitialsListener) (amount, type, adNetwork) ->
                rewards.add(amount + " " + type + " " + adNetwork));
        rewardedInterstitials.loadAd("rewarded-interstitial-key");
        idle();
        rewardedInterstitials.show("bonus");
        assertEquals(List.of("1 reward admob-mintegral"), rewards);
        assertEquals("ilrd REWARDED_INTERSTITIAL bonus", mEvents.get(4));
        assertEquals(List.of(), postbacks);

        TTPInterstitialsProvider interstitials = mAdProvider.getNewInterstitialAdProvider();
        interstitials.loadAd("interstitial-key");
        idle();
        interstitials.show("level_end");
        assertEquals(List.of("0.0015 USD"), postbacks);
    }

    /**
     * The app-open provider is driven through the same interstitial calls and reports the full
     * sequence, with APP_OPEN as the ad type.
     */
    @Test
    public void appOpenAdLoadsThroughItsOwnLoadAndShows() {
        TTPInterstitialsProvider appOpen = mAdProvider.getAppOpenProvider();
        appOpen.setListener(mListener);
        appOpen.loadAd("app-open-key");
        idle();
        assertTrue(appOpen.loaded());
        appOpen.show("app_start");
        assertEquals(shown("APP_OPEN", "app_start"), mEvents);
    }
}
