/* Stand-in for Google Mobile Ads (not Google's code): only what this SDK calls; see README. */
package com.google.android.gms.ads.rewardedinterstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandIn;

public class RewardedInterstitialAd extends FullScreenAd {

    private RewardedInterstitialAd(ResponseInfo responseInfo) {
        super(responseInfo);
    }

    /**
     * Context and request are ignored in this stub; Google Mobile Ads loads with both.
     */
    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedInterstitialAdLoadCallback callback) {
        StandIn.load(adUnitId, responseInfo -> callback.onAdLoaded(new RewardedInterstitialAd(responseInfo)), callback::onAdFailedToLoad);
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        present(activity, rewardListener);
    }
}
