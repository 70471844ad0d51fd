/* Stand-in for Google Mobile Ads (not Google's code): only what this SDK calls; see README. */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandIn;

public class RewardedAd extends FullScreenAd {

    private RewardedAd(ResponseInfo responseInfo) {
        super(responseInfo);
    }

    /**
     * Here only the ad unit id matters; Google Mobile Ads also uses the context and request.
     */
    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback callback) {
        StandIn.load(adUnitId, responseInfo -> callback.onAdLoaded(new RewardedAd(responseInfo)), callback::onAdFailedToLoad);
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        present(activity, rewardListener);
    }
}
