/* Stand-in for the InMobi SDK (not InMobi's code): the consent key that this SDK names; see README. */
package com.inmobi.sdk;

public class InMobiSdk {
    public static final String IM_GDPR_CONSENT_AVAILABLE = "gdpr_consent_available";
}
