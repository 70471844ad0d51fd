/*
 * Tests the analytics service under Robolectric. Events and user properties logged through
 * Analytics land in an event log that can be filtered by agent and event name, and the local
 * property store returns only string values. A Send Logs button on screen shares the log file
 * through a chooser. Before each test, setup clears LocalUserPropertyManager's static instance by
 * reflection and then resumes a new activity. A config with additionalConfig.exportLogEvent true,
 * or TTPTestSupport.LOGGED, turns on the log file and the button; with an empty config the file is
 * absent and no view is added.
 */
package com.privotec.ttplugins.analytics;

import static com.privotec.ttplugins.TTPTestSupport.loggedEvents;
import static com.privotec.ttplugins.TTPTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;

import com.privotec.ttplugins.TTPTestSupport;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPEventsFileHandler;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TTPAnalyticsTest {

    private Activity mActivity;

    @Before
    public void newProcess() throws Exception {
        // LocalUserPropertyManager keeps one instance a process, and each test is a new app
        Field instance = LocalUserPropertyManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // The receiver argument is null because mInstance is static; the second null clears the
        // field so getInstance cannot return the previous test's object.
        instance.set(null, null);
        mActivity = TTPTestSupport.resumedActivity().get();
    }

    @Test
    public void eventsAndUserPropertiesAreLoggedAndTheLogIsShared() throws Exception {
        TTPServiceManager.ServiceMap services = start(mActivity, "{\"additionalConfig\":{\"exportLogEvent\":true}}");
        Analytics analytics = services.getService(Analytics.class);
        analytics.logEvent(1L, "level_up", new JSONObject().put("level", 3), false, false);
        analytics.setUserProperties(Map.of("userLevel", "3"));

        // loggedEvents returns a JSONArray of the log entries that match both the agent constant
        // and the event name.
        JSONArray events = loggedEvents(services, TTPEventsFileHandler.AGENT_FIREBASE, "level_up");
        assertEquals(1, events.length());
        assertEquals(3, events.getJSONObject(0).getJSONObject("eventParams").getInt("level"));
        // A user property is logged as an entry under its own agent. The entry's name is the
        // property key and its eventParams.value holds the property value.
        assertEquals("3", loggedEvents(services, TTPEventsFileHandler.AGENT_FIREBASE_USER_PROPERTIES, "userLevel")
                .getJSONObject(0).getJSONObject("eventParams").getString("value"));
        // The same property also reaches the local store, so the Firebase path and the local path
        // both receive setUserProperties.
        assertEquals("3", LocalUserPropertyManager.Companion.getInstance(mActivity).getAllUserProperties().get("userLevel"));

        ViewGroup content = mActivity.findViewById(android.R.id.content);
        // Finds the button as the first child of the last view added to the content view, so
        // adding another view after it would break this lookup.
        Button sendLogs = (Button) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
        assertEquals("Send Logs", sendLogs.getText().toString());
        sendLogs.performClick();
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The typed getParcelableExtra(String, Class) overload needs API 33 or later, so
        // Robolectric must run at that level.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("text/plain", send.getType());
        // The log is shared as a content URI under the fileprovider authority rather than as a
        // file path.
        assertEquals("content://com.privotec.ttplugins.fileprovider/ttp_analytics/ttp-analytics-events.log",
                send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).toString());
    }

    @Test
    public void logIsFilteredByAgentAndNameAndWrittenOnlyWhenExported() throws Exception {
        start(mActivity, "{}").getService(Analytics.class).logEvent(1L, "coins", new JSONObject(), false, false);
        // The write may happen in the background, and the file is absent right after the call
        // either way. Waiting first is what makes the absence check mean that no write happens.
        Thread.sleep(100);
        assertFalse(new File(mActivity.getCacheDir(), "ttp/analytics/ttp-analytics-events.log").exists());
        // With the empty config, no Send Logs view is added to the content view.
        assertEquals(0, ((ViewGroup) mActivity.findViewById(android.R.id.content)).getChildCount());

        // A second start in the same test, this time with logging on.
        TTPServiceManager.ServiceMap services = start(mActivity, TTPTestSupport.LOGGED);
        Analytics analytics = services.getService(Analytics.class);
        analytics.logEvent(1L, "coins", new JSONObject(), false, false);
        analytics.setUserProperties(Map.of("coins", "10"));
        // The event and the property are both named coins, yet each shows up once and only under
        // its own agent. The AppsFlyer agent and an unrelated name both return nothing.
        assertEquals(1, loggedEvents(services, TTPEventsFileHandler.AGENT_FIREBASE, "coins").length());
        assertEquals(1, loggedEvents(services, TTPEventsFileHandler.AGENT_FIREBASE_USER_PROPERTIES, "coins").length());
        assertEquals(0, loggedEvents(services, TTPEventsFileHandler.AGENT_APPS_FLYER, "coins").length());
        assertEquals(0, loggedEvents(services, TTPEventsFileHandler.AGENT_FIREBASE, "gems").length());

    }

    @Test
    public void localUserPropertiesAreStringsOnly() {
        LocalUserPropertyManager manager = LocalUserPropertyManager.Companion.getInstance(mActivity);
        manager.setUserProperty("level", "7");
        // Puts an int directly into the property store's SharedPreferences file;
        // getAllUserProperties leaves it out and returns only the string entry.
        mActivity.getSharedPreferences("LocalUserProperties", Context.MODE_PRIVATE).edit().putInt("coins", 10).commit();
        assertEquals(Map.of("level", "7"), manager.getAllUserProperties());
    }
}
