package com.privotec.ttplugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the SDK as a game does: on a resumed activity, with its configuration. */
public final class TTPTestSupport {

    private TTPTestSupport() {
    }

    public static ActivityController<Activity> resumedActivity() {
        return Robolectric.buildActivity(Activity.class).setup();
    }

    public static TTPServiceManager.ServiceMap start(Activity activity, String configuration) throws Exception {
        return new TTPServiceManager(activity, new JSONObject(configuration)).getServiceMap();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
