/*
 * Builds TTPAdSize values, either by matching the screen to one of three standard banner sizes or
 * by taking the adaptive size that the banner ad itself reports.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Pair;

public class TTPAdSizeFactory {

    /** The widest standard banner that fits the screen's width in the given orientation. */
    public static TTPAdSize createGenericAdSize(Activity activity, boolean landscape) {
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        // Landscape takes the longer screen side and portrait the shorter, so the result does not
        // depend on how the display is turned when this runs.
        int widthPixels = landscape ? Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels)
                : Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        // The cast truncates: 1080 px at density 2.625 gives 411 dp, which is below 468, so the
        // 320x50 BANNER is chosen.
        int widthDp = (int) (widthPixels / displayMetrics.density);
        if (widthDp >= 728) {
            return new TTPAdSize(728, 90, false, TTPAdSize.TTPAdSizeType.LEADERBOARD);
        }
        if (widthDp >= 468) {
            return new TTPAdSize(468, 60, false, TTPAdSize.TTPAdSizeType.FULL_BANNER);
        }
        return new TTPAdSize(320, 50, false, TTPAdSize.TTPAdSizeType.BANNER);
    }

    public static TTPAdSize createAdaptiveBannersAdSize(TTPBannerAd bannerAd) {
        Pair<Integer, Integer> size = bannerAd.getAdaptiveBannerSize();
        // The size is marked adaptive and typed BANNER; width comes from the pair's first value
        // and height from its second.
        return new TTPAdSize(size.first, size.second, true, TTPAdSize.TTPAdSizeType.BANNER);
    }
}
