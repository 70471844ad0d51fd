/* Stand-in for the ironSource SDK (not ironSource's code): keeps what it is given, for a run to read back; see README. */
package com.ironsource.mediationsdk;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class IronSource {
    public static boolean resumed;
    public static Boolean consent;
    public static final Map<String, String> metaData = new HashMap<>();

    public static void onResume(Activity activity) {
        resumed = true;
    }

    public static void onPause(Activity activity) {
        resumed = false;
    }

    public static void setConsent(boolean hasConsent) {
        consent = hasConsent;
    }

    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
    }
}
