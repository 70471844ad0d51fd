/* Stand-in for Google Mobile Ads (not Google's code): only what this SDK calls; see README. */
package com.google.android.gms.ads;

public final class AdapterResponseInfo {
    private final String mAdapterClassName;
    private final String mAdSourceInstanceId;
    private final long mLatencyMillis;

    AdapterResponseInfo(String adapterClassName, String adSourceInstanceId, long latencyMillis) {
        mAdapterClassName = adapterClassName;
        mAdSourceInstanceId = adSourceInstanceId;
        mLatencyMillis = latencyMillis;
    }

    public String getAdapterClassName() {
        return mAdapterClassName;
    }

    public String getAdSourceInstanceId() {
        return mAdSourceInstanceId;
    }

    public long getLatencyMillis() {
        return mLatencyMillis;
    }
}
