/* Stand-in for the Vungle SDK (not Vungle's code): keeps what it is given, for a run to read back; see README. */
package com.vungle.warren;

public class Vungle {

    public enum Consent {
        OPTED_IN,
        OPTED_OUT
    }

    public static Consent ccpaStatus;

    public static void updateCCPAStatus(Consent status) {
        ccpaStatus = status;
    }
}
