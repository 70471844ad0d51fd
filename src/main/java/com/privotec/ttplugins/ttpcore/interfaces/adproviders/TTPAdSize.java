/*
 * Holds four final values set once in the constructor; only getHeightInPixels computes anything,
 * by scaling the dp height by the display density.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import android.content.Context;

/** A banner size in dp: one of the standard sizes, or an adaptive one. */
public class TTPAdSize {

    public enum TTPAdSizeType {
        BANNER,
        FULL_BANNER,
        LEADERBOARD
    }

    private final int mWidth;
    private final int mHeight;
    private final boolean mAdaptive;
    private final TTPAdSizeType mAdSizeType;

    public TTPAdSize(int width, int height, boolean adaptive, TTPAdSizeType adSizeType) {
        mWidth = width;
        mHeight = height;
        mAdaptive = adaptive;
        mAdSizeType = adSizeType;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public boolean isAdaptive() {
        return mAdaptive;
    }

    public TTPAdSizeType getAdSizeType() {
        return mAdSizeType;
    }

    public int getHeightInPixels(Context context) {
        // Rounds dp times density: a 50 dp banner at density 2.75 gives 137.5, which rounds to 138
        // pixels.
        return Math.round(mHeight * context.getResources().getDisplayMetrics().density);
    }
}
