/*
 * The common face of one ad of any format: load by key, a loaded flag, and the mediation details
 * of what served it.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import android.util.Pair;

import java.util.List;

public interface TTPAd {
    void loadAd(String key);
    boolean isLoaded();
    String getAdNetwork();
    List<Pair<String, Long>> getAdapterResponseInfo();
    String getAdSourceInstanceId();
    String getMediationGroupName();
    String getMediationAbTestName();
    String getAbTestVariantName();
    String getTag();
}
