/*
 * Sends named events with JSON parameters to analytics, and sets string user properties.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import java.util.Map;

import org.json.JSONObject;

public interface Analytics {
    void logEvent(long targets, String eventName, JSONObject eventParams, boolean timed, boolean ttpInternal);
    void setUserProperties(Map<String, String> userProperties);
}
