package com.privotec.ttplugins.analytics

import android.util.Log

import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPEventsFileHandler
import com.privotec.ttplugins.ttpcore.interfaces.Analytics

import org.json.JSONObject

/**
 * The SDK's Analytics: every event goes to the events log (TTPEventsFileHandler), every user
 * property to LocalUserPropertyManager and to the log.
 */
class TTPAnalyticsImpl(serviceMap: TTPServiceManager.ServiceMap) : Analytics {

    companion object {
        private const val TAG = "TTPAnalyticsImpl"
    }

    /**
     * Uses the application context of the activity from TTPAppInfo, so TTPAppInfo must already be
     * in the map.
     */
    private val mLocalUserPropertyManager: LocalUserPropertyManager =
        LocalUserPropertyManager.getInstance(serviceMap.getService(TTPAppInfo::class.java).activity.applicationContext)

    /**
     * targets, timed and ttpInternal appear only in the log line. The event is written for the
     * Firebase agent, and null parameters are written as an empty object.
     */
    override fun logEvent(targets: Long, eventName: String, eventParams: JSONObject?, timed: Boolean, ttpInternal: Boolean) {
        Log.d(TAG, "logEvent: $eventName targets=$targets params=$eventParams")
        TTPEventsFileHandler.getInstance().writeEvent(eventName, TTPEventsFileHandler.AGENT_FIREBASE, eventParams ?: JSONObject())
    }

    override fun setUserProperties(userProperties: Map<String, String>) {
        // Each property is stored locally and also written as its own log entry, named by its key,
        // with {"value": value}.
        for ((key, value) in userProperties) {
            mLocalUserPropertyManager.setUserProperty(key, value)
            TTPEventsFileHandler.getInstance().writeEvent(key, TTPEventsFileHandler.AGENT_FIREBASE_USER_PROPERTIES, JSONObject().put("value", value))
        }
    }
}
