/*
 * Lets callers set a floor CPM or a key-value keyword on ad requests.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

public interface TTPRequestKeywords {
    void setCpmKeywordForRequest(float floorCpm);
    void setKeywordForRequest(String key, String value);
}
