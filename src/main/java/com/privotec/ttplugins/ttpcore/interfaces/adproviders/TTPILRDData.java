/*
 * An immutable record whose five values are set once in the constructor and read through getters;
 * nothing checks them, so null strings pass through as given.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

/** The revenue data of one paid ad event (impression-level revenue). */
public class TTPILRDData {
    private final float mRevenue;
    private final String mCurrency;
    private final String mPrecision;
    private final String mAdNetwork;
    private final String mAdUnitId;

    /**
     * Four of the five arguments are Strings, so swapping any two of them still compiles and goes
     * unnoticed.
     */
    public TTPILRDData(float revenue, String currency, String precision, String adNetwork, String adUnitId) {
        mRevenue = revenue;
        mCurrency = currency;
        mPrecision = precision;
        mAdNetwork = adNetwork;
        mAdUnitId = adUnitId;
    }

    public float getRevenue() {
        return mRevenue;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public String getPrecision() {
        return mPrecision;
    }

    public String getAdNetwork() {
        return mAdNetwork;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }
}
