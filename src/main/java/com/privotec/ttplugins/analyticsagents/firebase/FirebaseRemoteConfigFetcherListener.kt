/*
 * Callbacks for the config before a fetch, the fetch's duration and outcome, and each config
 * update.
 */
package com.privotec.ttplugins.analyticsagents.firebase

import org.json.JSONObject

interface FirebaseRemoteConfigFetcherListener {
    fun configPreFetch(preConfig: JSONObject)

    fun onConfigFetchFinished(timeToFetch: Double, success: Boolean, exception: Exception?)

    fun onConfigUpdate(newConfig: JSONObject)
}
