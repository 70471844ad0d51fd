/*
 * Turns an install-attribution callback into one JSON message for the Unity side: the three values
 * are written under fixed keys, with "NA" in place of any empty value, and the result is sent to
 * the messenger as "AppsFlyerInstallationReceived".
 */
package com.privotec.ttplugins.tt_plugins_appsflyer.unity;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPUnityAppsFlyerDelegate {

    private TTPUnityMessenger mUnityMessenger;
    
    public TTPUnityAppsFlyerDelegate(TTPUnityMessenger messenger) {
        mUnityMessenger = messenger;
    }

    public void onInstallationChanged(String campaignId, String campaignName, String mediaSource) {
        Log.d("TTPUnityAppsFlyerDelegate", "onInstallationChanged called with campaignId: " + campaignId + ", campaignName: " + campaignName + ", mediaSource: " + mediaSource);
        JSONObject obj = new JSONObject();
        try {
            // Empty strings are replaced, so mediaSource "" with campaignId "42" yields
            // {"campaignId":"42","mediaSource":"NA",...}.
            obj.put("campaignId", campaignId.isEmpty() ? "NA" : campaignId);
            obj.put("mediaSource", mediaSource.isEmpty() ? "NA" : mediaSource);
            obj.put("campaignName", campaignName.isEmpty() ? "NA" : campaignName);
            mUnityMessenger.unitySendMessage("AppsFlyerInstallationReceived", obj.toString());
        } catch (JSONException e) {
            // When building the JSON fails, nothing reaches Unity; the failure is only logged.
            Log.e("TTPUnityAppsFlyerDelegate", "Error creating JSON object for OnInstallationChanged", e);
        }
    }

}
