/* Stand-in for AdMob's Vungle adapter (not Google's code): keeps the consent it is given; see README. */
package com.vungle.mediation;

import com.vungle.warren.Vungle;

public class VungleConsent {
    public static Vungle.Consent consentStatus;
    public static String consentMessageVersion;

    public static void updateConsentStatus(Vungle.Consent consent, String version) {
        consentStatus = consent;
        consentMessageVersion = version;
    }
}
