/*
 * Static helpers for the ad services: version parsing and the adLoadedInfo analytics event. Both
 * send methods build a JSON array of adapter entries and route it through logAdLoadedInfo, which
 * wraps it with the ad type and hands it to Analytics.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.util.Log;
import android.util.Pair;

import com.privotec.ttplugins.ttpcore.interfaces.Analytics;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTPUtils {
    private static final String TAG = "TTPUtils";

    /** The version without its build suffix: "1.2.3-beta" gives "1.2.3". */
    public static String parseServiceVersion(String version) {
        // A version without '-' comes back whole, and a null version throws.
        return version.split("-")[0];
    }

    /** Logs which adapters answered the last ad request, and how long each took. */
    public static void sendAdLoadedInfo(String adType, List<Pair<String, Long>> adapterResponseInfoList, Analytics analytics) {
        JSONArray adapters = new JSONArray();
        for (Pair<String, Long> adapterResponseInfo : adapterResponseInfoList) {
            // Each entry is one string "name:millis", so the pair ("AdMobAdapter", 120) gives
            // "AdMobAdapter:120".
            adapters.put(adapterResponseInfo.first + ":" + adapterResponseInfo.second);
        }
        logAdLoadedInfo(adType, adapters, analytics);
    }

    public static void sendEmptyAdLoadedInfo(String adType, Analytics analytics) {
        // Sends the same event with an empty adapters array.
        logAdLoadedInfo(adType, new JSONArray(), analytics);
    }

    private static void logAdLoadedInfo(String adType, JSONArray adapters, Analytics analytics) {
        try {
            JSONObject params = new JSONObject();
            params.put("adType", adType);
            params.put("adapters", adapters);
            // With a null analytics the params are built and then dropped, so nothing is sent.
            if (analytics != null) {
                analytics.logEvent(4L, "adLoadedInfo", params, false, true);
            }
        } catch (JSONException e) {
            Log.e(TAG, "logAdLoadedInfo: " + e.getMessage());
        }
    }
}
