/*
 * Full-screen ad slot: set a listener, load by key, check loaded, show at a named location, then
 * read the event parameters.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import org.json.JSONObject;

public interface TTPInterstitialsProvider {
    void setListener(TTPInterstitialsListener listener);
    void loadAd(String key);
    boolean loaded();
    void show(String location);
    JSONObject getAdShowEventParameters();
    JSONObject createFirebaseAdImpressionEvent();
}
