/* Stand-in for Google Mobile Ads (not Google's code): only what this SDK calls; see README. */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** A banner: a load reports loaded, impression and a paid event; a click reports clicked, opened, closed. */
public class AdView extends FrameLayout {
    private AdListener mAdListener = new AdListener() { };
    private OnPaidEventListener mOnPaidEventListener;
    private String mAdUnitId;
    private AdSize mAdSize;
    private ResponseInfo mResponseInfo;
    private AdRequest mLastRequest;
    private boolean mPaused;

    public AdView(Context context) {
        super(context);
        setOnClickListener(view -> {
            mAdListener.onAdClicked();
            mAdListener.onAdOpened();
            mAdListener.onAdClosed();
        });
    }

    public void loadAd(AdRequest adRequest) {
        mLastRequest = adRequest;
        // Here every successful load also reports an impression and a paid event at once; Google
        // Mobile Ads reports those only when the ad is seen.
        StandIn.load(mAdUnitId, responseInfo -> {
            mResponseInfo = responseInfo;
            mAdListener.onAdLoaded();
            mAdListener.onAdImpression();
            if (mOnPaidEventListener != null) {
                mOnPaidEventListener.onPaidEvent(StandIn.paidValue());
            }
        }, loadAdError -> {
            mResponseInfo = null;
            mAdListener.onAdFailedToLoad(loadAdError);
        });
    }

    public AdListener getAdListener() {
        return mAdListener;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        mOnPaidEventListener = listener;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    /**
     * A second call just replaces the id here; Google Mobile Ads throws instead.
     */
    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public AdSize getAdSize() {
        return mAdSize;
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public ResponseInfo getResponseInfo() {
        return mResponseInfo;
    }

    /** The stand-in's own: the request of the last load. */
    public AdRequest getLastRequest() {
        return mLastRequest;
    }

    public boolean isPaused() {
        return mPaused;
    }

    public void resume() {
        mPaused = false;
    }

    public void pause() {
        mPaused = true;
    }
}
