/* Stand-in for Google Mobile Ads (not Google's code): only what this SDK calls; see README. */
package com.google.android.gms.ads;

import android.app.Activity;

import com.google.android.gms.ads.rewarded.RewardItem;

/** What the full-screen formats share: show() reports shown, impression, click, paid, reward, dismissed. */
public abstract class FullScreenAd {
    private final ResponseInfo mResponseInfo;
    private FullScreenContentCallback mFullScreenContentCallback;
    private OnPaidEventListener mOnPaidEventListener;

    protected FullScreenAd(ResponseInfo responseInfo) {
        mResponseInfo = responseInfo;
    }

    public ResponseInfo getResponseInfo() {
        return mResponseInfo;
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return mFullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        mFullScreenContentCallback = callback;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return mOnPaidEventListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        mOnPaidEventListener = listener;
    }

    protected void present(Activity activity, OnUserEarnedRewardListener rewardListener) {
        FullScreenContentCallback callback = mFullScreenContentCallback != null
                ? mFullScreenContentCallback : new FullScreenContentCallback() { };
        if (activity.isFinishing()) {
            callback.onAdFailedToShowFullScreenContent(new AdError("The ad can't be shown: the activity is finishing"));
            return;
        }
        // Here one show also reports a click and a dismissal at once; Google Mobile Ads reports
        // those only when the user taps the ad and closes it.
        callback.onAdShowedFullScreenContent();
        callback.onAdImpression();
        callback.onAdClicked();
        if (mOnPaidEventListener != null) {
            mOnPaidEventListener.onPaidEvent(StandIn.paidValue());
        }
        if (rewardListener != null) {
            rewardListener.onUserEarnedReward(new RewardItem(StandIn.rewardAmount, StandIn.rewardType));
        }
        callback.onAdDismissedFullScreenContent();
    }
}
