/* Stand-in for Google Mobile Ads (not Google's code): only what this SDK calls; see README. */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize FULL_BANNER = new AdSize(468, 60);
    public static final AdSize LEADERBOARD = new AdSize(728, 90);

    private final int mWidth;
    private final int mHeight;

    public AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /** The stand-in's adaptive height: 15% of the width, kept between 50 and 90 dp. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, Math.max(50, Math.min(90, Math.round(width * 0.15f))));
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
