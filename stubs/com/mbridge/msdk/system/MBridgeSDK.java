/* Stand-in for the Mintegral SDK (not Mintegral's code): keeps what it is given, for a run to read back; see README. */
package com.mbridge.msdk.system;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MBridgeSDK {
    public Integer consentStatus;
    public Boolean doNotTrackStatus;
    /** The ad revenue posted back, one "value currency" entry each. */
    public final List<String> trackedAdRevenue = new ArrayList<>();

    public void setConsentStatus(Context context, int status) {
        consentStatus = status;
    }

    public void setDoNotTrackStatus(Context context, boolean status) {
        doNotTrackStatus = status;
    }

    public void trackAdRevenue(Context context, double revenue, String currency) {
        trackedAdRevenue.add(revenue + " " + currency);
    }
}
