/* Stand-in for the AppLovin SDK (not AppLovin's code): keeps what it is given, for a run to read back; see README. */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    public static Boolean userConsent;
    public static Boolean ageRestrictedUser;
    public static Boolean doNotSell;

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
        userConsent = hasUserConsent;
    }

    public static void setIsAgeRestrictedUser(boolean isAgeRestrictedUser, Context context) {
        ageRestrictedUser = isAgeRestrictedUser;
    }

    public static void setDoNotSell(boolean isDoNotSell, Context context) {
        doNotSell = isDoNotSell;
    }
}
