/* Stand-in for Google Mobile Ads (not Google's code): only what this SDK calls; see README. */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.function.Consumer;

/** The stand-in's own settings, which a run may change, and the load that every format shares. */
public final class StandIn {
    /** The mediation adapter that serves every ad loaded from here on. */
    public static String adapterClassName = "com.google.ads.mediation.admob.AdMobAdapter";
    /** The value of each paid event, in micros of USD. */
    public static long paidValueMicros = 1500;
    public static int rewardAmount = 1;
    public static String rewardType = "reward";
    /** When true, every load fails with "No fill", as when no network has an ad to serve. */
    public static boolean noFill = false;

    private StandIn() {
    }

    /** Answers later on the main thread, as the real SDK answers asynchronously. */
    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** An ad unit id that is not empty loads (unless noFill); an empty one fails. */
    public static void load(String adUnitId, Consumer<ResponseInfo> onLoaded, Consumer<LoadAdError> onFailed) {
        long start = SystemClock.elapsedRealtime();
        post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                onFailed.accept(new LoadAdError("Invalid request: the ad unit id is empty", null));
            } else if (noFill) {
                onFailed.accept(new LoadAdError("No fill", null));
            } else {
                onLoaded.accept(new ResponseInfo(adapterClassName, adUnitId, SystemClock.elapsedRealtime() - start));
            }
        });
    }

    static AdValue paidValue() {
        return new AdValue(AdValue.PrecisionType.PRECISE, "USD", paidValueMicros);
    }
}
