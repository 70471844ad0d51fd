/* Stand-in for Google Mobile Ads (not Google's code): only what this SDK calls; see README. */
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.Collections;
import java.util.List;

/** Names the adapter that served the ad; the stand-in's ad source instance is the ad unit. */
public final class ResponseInfo {
    private final AdapterResponseInfo mLoadedAdapterResponseInfo;
    private final Bundle mResponseExtras = new Bundle();

    ResponseInfo(String adapterClassName, String adUnitId, long latencyMillis) {
        mLoadedAdapterResponseInfo = new AdapterResponseInfo(adapterClassName, adUnitId, latencyMillis);
    }

    public String getMediationAdapterClassName() {
        return mLoadedAdapterResponseInfo.getAdapterClassName();
    }

    public List<AdapterResponseInfo> getAdapterResponses() {
        return Collections.singletonList(mLoadedAdapterResponseInfo);
    }

    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return mLoadedAdapterResponseInfo;
    }

    public Bundle getResponseExtras() {
        return mResponseExtras;
    }
}
