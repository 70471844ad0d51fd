/*
 * Runs the ad SDK from start to finish inside a Robolectric activity, with the game's side of each
 * call played by this code. It builds a TTPServiceManager from a small JSON configuration and
 * takes the ad provider from its ServiceMap. It then drives banners, one interstitial and one
 * rewarded video, and each listener callback prints a line. Between steps it drains the main
 * looper, so work posted to the UI thread runs before the next step reads any state. The order of
 * calls matters: each listener is set before its request, each load comes before its show, and the
 * mediation flag is printed once before the looper is drained and once after.
 */
package com.privotec.ttplugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.privotec.ttplugins.tt_plugins_rewardedads.TTPRewardedVideoAdsManager;
import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdLoadCallback;
import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdShowCallback;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannersAdProvider;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannersListener;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialsListener;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialsProvider;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Not a test: the game's part, run only with -Pexample. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /**
     * Prefixes every line with "EXAMPLE: " so these lines can be picked out of the rest of the
     * test output.
     */
    private static void print(String line) {
        System.out.println("EXAMPLE: " + line);
    }

    /**
     * Runs the tasks already queued on the main looper. Without this, callbacks posted with
     * runOnUiThread stay queued and the following step would read state from before the load.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A Robolectric test only so that it has an activity and a looper. The steps run in order on
     * one thread, and each idle() call is the point where the queued asynchronous work catches up.
     */
    @Test
    public void run() throws Exception {
        // setup() creates, starts and resumes the activity before TTPServiceManager registers its
        // lifecycle callbacks. Those first start and resume events therefore never reach
        // TTPAppLifeCycleMgr.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // TTPServiceManager reads the "global" object and passes it to both the ads manager and
        // the ad provider.
        JSONObject configuration = new JSONObject(
                "{\"global\":{\"testDevices\":[\"EMULATOR\"]},\"additionalConfig\":{\"debugEvents\":true}}");
        // The constructor builds every service synchronously. It throws JSONException if the
        // configuration can't be parsed.
        TTPServiceManager serviceManager = new TTPServiceManager(activity, configuration);
        TTPServiceManager.ServiceMap services = serviceManager.getServiceMap();
        // getService looks up the exact interface class used when the service was stored, and
        // returns null when nothing is stored under it.
        TTPAdProvider adProvider = services.getService(TTPAdProvider.class);
        adProvider.register(() -> print("mediation initialized"));
        // Prints the concrete provider class and the mediation flag before any queued work has
        // run.
        print("started: " + services.getService(TTPAdProvider.class).getClass().getSimpleName()
                + ", mediation initiated=" + adProvider.isMediationInitiated());
        idle();
        // Printed again after idle() so the two lines show whether the queued work changed the
        // flag.
        print("mediation initiated=" + adProvider.isMediationInitiated());

        TTPBannersAdProvider banners = adProvider.getBannersAdProvider();
        banners.setAdKey("banner-key");
        banners.calculateBannerSizes(false);
        // The key and the size calculation are set before the banners are initialised and before
        // the listener is attached.
        banners.initBanners();
        banners.setListener(new TTPBannersListener() {
            public void onAdLoaded(String adNetwork) { print("banner loaded from " + adNetwork); }
            public void onAdFailedToLoad(String error) { print("banner failed: " + error); }
            public void onAdOpened() { print("banner opened"); }
            public void onAdClicked() { print("banner clicked"); }
            public void onAdImpression() { print("banner impression"); }
            public void onAdClosed() { print("banner closed"); }
            public void onILRD(JSONObject ilrdJson) { print("banner ILRD " + ilrdJson); }
        });
        // The request is made only after the listener is set, so the load result can reach it.
        banners.requestBanner();
        idle();
        // notifyShow comes after idle(), once any queued load callback has run.
        banners.notifyShow();
        // getRealBannerSize returns a Pair that is read twice, once for the width and once for the
        // height.
        print("banner size " + banners.getRealBannerSize().first + "x" + banners.getRealBannerSize().second + " dp");

        TTPInterstitialsProvider interstitials = adProvider.getNewInterstitialAdProvider();
        interstitials.setListener(new TTPInterstitialsListener() {
            public void onAdLoaded(String adNetwork) { print("interstitial loaded from " + adNetwork); }
            public void onAdFailedToLoad(String reason, String adNetwork) { print("interstitial failed: " + reason); }
            public void onAdShown(String adNetwork) { print("interstitial shown"); }
            public void onAdImpression(String adNetwork) { print("interstitial impression"); }
            public void onAdClicked(String adNetwork) { print("interstitial clicked"); }
            public void onAdClosed(String adNetwork) { print("interstitial closed"); }
            public void onAdFailedToShow(String reason) { print("interstitial failed to show: " + reason); }
            public void onAdRevenueRecieved(double revenue) { print("interstitial revenue " + revenue); }
            public void onILRD(JSONObject ilrdJson) { print("interstitial ILRD " + ilrdJson); }
        });
        // The load is started here, and its result arrives only after the next idle().
        interstitials.loadAd("interstitial-key");
        idle();
        // The location "level_end" is stored by the impression handler before showing, so the show
        // and ILRD events report it.
        interstitials.show("level_end");

        // The manager is built with the rewarded-video key, the activity and the same ad provider
        // that serves the banners and the interstitial.
        TTPRewardedVideoAdsManager rewardedVideos = new TTPRewardedVideoAdsManager("rv-key", activity, adProvider);
        rewardedVideos.cacheAdIfNeeded(new TTPRewardedAdLoadCallback() {
            // The request notification is intentionally left empty, so this example prints nothing
            // for it.
            public void onRequest() { }
            public void onAdLoaded(String adNetwork) { print("rewarded video loaded from " + adNetwork); }
            public void onAdFailedToLoad(String adNetwork, String error) { print("rewarded video failed: " + error); }
            public void onAdRevenueRecieved(double revenue) { print("rewarded video revenue " + revenue); }
        }, new TTPRewardedAdShowCallback() {
            public void onAdFailedToShowFullScreenContent(String adNetwork, String adId, String reason) { print("rewarded video failed to show"); }
            public void onAdShowedFullScreenContent(String adNetwork, String adId) { print("rewarded video shown, ad " + adId); }
            public void onAdDismissedFullScreenContent(String adNetwork, String adId) { print("rewarded video dismissed"); }
            public void onAdImpression(String adNetwork, String adId) { print("rewarded video impression"); }
            public void onAdClicked(String adNetwork, String adId) { print("rewarded video clicked"); }
            public void onPaidEvent(JSONObject data) { print("rewarded video paid " + data); }
            public void onUserEarnedReward(int amount, String type, String adNetwork) { print("reward: " + amount + " " + type); }
        });
        idle();
        // Shows the rewarded video for location "shop" with an empty list, and prints what show
        // returns.
        print("rewarded video shown by " + rewardedVideos.show("shop", Collections.emptyList()));
    }
}
