package com.privotec.ttplugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.ads.StandIn;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPEventsFileHandler;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the SDK as a game does: on a resumed activity, with its configuration. */
public final class TTPTestSupport {

    private TTPTestSupport() {
    }

    /**
     * setup() runs create, start and resume, so the SDK starts on a resumed activity.
     */
    public static ActivityController<Activity> resumedActivity() {
        return Robolectric.buildActivity(Activity.class).setup();
    }

    /**
     * Each call builds a new service manager. The configuration must be valid JSON, or
     * JSONException is thrown.
     */
    public static TTPServiceManager.ServiceMap start(Activity activity, String configuration) throws Exception {
        return new TTPServiceManager(activity, new JSONObject(configuration)).getServiceMap();
    }

    /** A configuration that writes every analytics event to the events log. */
    public static final String LOGGED = "{\"additionalConfig\":{\"exportLogEvent\":true,\"addExportLogsButton\":false}}";

    /** The events logged so far under the agent and name, once the log's writer has caught up. */
    public static JSONArray loggedEvents(TTPServiceManager.ServiceMap services, String agent, String eventName) throws Exception {
        // A unique marker logged last proves the asynchronous writer has flushed every earlier
        // event.
        String marker = "marker-" + System.nanoTime();
        services.getService(Analytics.class).logEvent(1L, marker, new JSONObject(), false, true);
        // Waits at most 500 x 10 ms, about 5 s. On timeout it returns whatever has been written.
        for (int i = 0; i < 500 && events(TTPEventsFileHandler.AGENT_FIREBASE, marker).length() == 0; i++) {
            Thread.sleep(10);
        }
        return events(agent, eventName);
    }

    private static JSONArray events(String agent, String eventName) throws Exception {
        JSONArray events = new JSONObject(TTPEventsFileHandler.getInstance().getEventsFromLogFile(agent, eventName)).optJSONArray("events");
        // An absent array reads as empty, so callers can assert a zero length.
        return events != null ? events : new JSONArray();
    }

    /** Puts back what a test may have changed on the stand-in. */
    public static void resetStandIn() {
        // StandIn fields are static and outlive a test, so each test must put them back.
        StandIn.adapterClassName = "com.google.ads.mediation.admob.AdMobAdapter";
        StandIn.paidValueMicros = 1500;
        StandIn.noFill = false;
    }

    /**
     * Runs tasks posted to the main looper, such as SDK callbacks, on the test thread.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
