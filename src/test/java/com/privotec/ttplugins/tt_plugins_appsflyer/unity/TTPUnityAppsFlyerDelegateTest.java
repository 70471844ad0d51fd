/*
 * Checks that TTPUnityAppsFlyerDelegate turns one installation callback into exactly one message,
 * sent under the method name AppsFlyerInstallationReceived. Empty fields become "NA", and a
 * non-empty field passes through unchanged.
 */
package com.privotec.ttplugins.tt_plugins_appsflyer.unity;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TTPUnityAppsFlyerDelegateTest {

    @Test
    public void installationReachesUnityWithNAForEmptyFields() throws Exception {
        List<String> sent = new ArrayList<>();
        // The arguments go in as campaign id, campaign name and media source, as the assertions
        // below show.
        new TTPUnityAppsFlyerDelegate((methodName, message) -> sent.add(methodName + " " + message))
                .onInstallationChanged("", "summer", "");
        assertEquals(1, sent.size());
        // A split limit of 2 keeps any spaces inside the JSON payload in the second part.
        assertEquals("AppsFlyerInstallationReceived", sent.get(0).split(" ", 2)[0]);
        JSONObject json = new JSONObject(sent.get(0).split(" ", 2)[1]);
        assertEquals("NA", json.getString("campaignId"));
        assertEquals("summer", json.getString("campaignName"));
        assertEquals("NA", json.getString("mediaSource"));
    }
}
