/*
 * String keys for the user properties that are recorded: ad revenue and show counts, total game
 * time, purchase figures, days since install and level. Callers use these constants rather than
 * literals, so writers and readers share one spelling.
 */
package com.privotec.ttplugins.ttpcore.enums;

public class TTPUserProperties {

    public static final String TTP_RV_REV = "ttpRvRev";
    public static final String TTP_INTER_REV = "ttpInterRev";
    /**
     * The stored key is adECPM, without the ttp prefix that most of the other keys carry.
     */
    public static final String TTP_AD_ECPM = "adECPM";
    public static final String TTP_AD_REV = "ttpAdRev";
    public static final String TTP_RV_SHOWS = "ttpRvShows";
    public static final String TTP_INTER_SHOWS = "ttpInterShows";
    public static final String TTP_TOTAL_GAME_TIME = "ttpTotalGameTime";

    public static final String TTP_IN_APP_PURCHASES = "ttpInAppPurchases";
    public static final String TTP_IN_APP_REVENUE = "ttpInAppRevenue";
    public static final String TTP_FIRST_PURCHASE_VALUE = "ttpFirstPurchaseValue";
    public static final String TTP_DAYS_SINCE_INSTALL = "ttpDaysSinceInstall";

    /**
     * This key also lacks the ttp prefix.
     */
    public static final String TTP_USER_LEVEL = "userLevel";
}
