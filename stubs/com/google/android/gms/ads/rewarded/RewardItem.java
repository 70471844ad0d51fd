/* Stand-in for Google Mobile Ads (not Google's code): only what this SDK calls; see README. */
package com.google.android.gms.ads.rewarded;

public class RewardItem {
    private final int mAmount;
    private final String mType;

    public RewardItem(int amount, String type) {
        mAmount = amount;
        mType = type;
    }

    public int getAmount() {
        return mAmount;
    }

    public String getType() {
        return mType;
    }
}
