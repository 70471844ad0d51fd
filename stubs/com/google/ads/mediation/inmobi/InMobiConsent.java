/* Stand-in for AdMob's InMobi adapter (not Google's code): keeps the consent it is given; see README. */
package com.google.ads.mediation.inmobi;

import org.json.JSONObject;

public class InMobiConsent {
    public static JSONObject gdprConsent;

    public static void updateGDPRConsent(JSONObject consent) {
        gdprConsent = consent;
    }
}
