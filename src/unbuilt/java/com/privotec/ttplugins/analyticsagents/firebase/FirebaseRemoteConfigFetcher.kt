/*
 * Loads Firebase Remote Config and reports it to a listener as JSON. Construction applies the
 * fetch settings first; if that succeeds loadConfig runs, otherwise the current values are sent
 * unchanged. loadConfig, which forceReload also calls, sets defaults from a bundled file, sends a
 * pre-fetch snapshot, then fetches and activates. On each outcome it sends the resulting config
 * and the elapsed seconds. Values are turned into JSON objects, booleans, longs, doubles or
 * strings before sending.
 */
package com.privotec.ttplugins.analyticsagents.firebase

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue
import com.google.firebase.remoteconfig.get
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs
import com.privotec.ttplugins.ttpcore.common.TTPFileUtils
import com.privotec.ttplugins.ttpcore.common.TTPUtils
import org.json.JSONException
import org.json.JSONObject

class FirebaseRemoteConfigFetcher(
    private val serviceMap: TTPServiceManager.ServiceMap,
    private val appInfo: TTPAppInfo,
    private val listener: FirebaseRemoteConfigFetcherListener
) {
    private val firebaseRemoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

    init {
        setConfigSettings { isSuccess ->
            if (isSuccess) {
                loadConfig()
            } else {
                sendConfigToListener()
            }
        }
    }

    fun forceReload() {
        loadConfig()
    }

    private fun sendConfigToListener() {
        listener.onConfigUpdate(getFirebaseConfigAsJson())
    }

    /**
     * Static-sourced keys come back as null, and JSONObject.put with null removes the key, so such
     * keys are left out.
     */
    private fun getFirebaseConfigAsJson(): JSONObject {
        val resultJson = JSONObject()
        firebaseRemoteConfig.all.keys.forEach { key ->
            val value = getValueNotStatic(key)
            val actualValue = value?.let { asCorrectObject(it) }
            resultJson.put(key, actualValue)
        }
        return resultJson
    }

    private fun getValueNotStatic(key: String): FirebaseRemoteConfigValue? {
        val value = firebaseRemoteConfig[key]
        return if (value.source == FirebaseRemoteConfig.VALUE_SOURCE_STATIC) {
            null
        } else {
            value
        }
    }

    private fun loadConfig() {
        setDefaultConfig()
        listener.configPreFetch(getFirebaseConfigAsJson())
        val startLoadTimeMillis = TTPUtils.nowInMillis()
        TTPBreadCrumbs.writeBreadCrumb("remoteConfigStartDownload:")
        // The lock on the fetcher instance serializes these completion handlers; the activate
        // callback runs later, outside it.
        firebaseRemoteConfig.fetch().addOnCompleteListener { task ->
            synchronized(this) {
                if (task.isSuccessful) {
                    firebaseRemoteConfig.activate().addOnCompleteListener { activatedTask ->
                        TTPBreadCrumbs.writeBreadCrumb(if (activatedTask.isSuccessful) "remoteConfigDownloaded" else "remoteConfigActivationFailed")
                        sendConfigToListener()
                        // Seconds elapsed, e.g. 2350 ms gives 2.35; success is reported only if
                        // activation succeeded, and no exception is passed.
                        val timeToFetch: Double = ((TTPUtils.nowInMillis() - startLoadTimeMillis).toDouble() / 1000)
                        listener.onConfigFetchFinished(timeToFetch, activatedTask.isSuccessful, null)
                    }
                } else {
                    TTPBreadCrumbs.writeBreadCrumb("remoteConfigFetchFailed")
                    // Even when the fetch fails, the listener gets the currently active and
                    // default values, then the failure with the task's exception.
                    sendConfigToListener()
                    val timeToFetch: Double = ((TTPUtils.nowInMillis() - startLoadTimeMillis).toDouble() / 1000)
                    listener.onConfigFetchFinished(timeToFetch, false, task.exception)
                }
            }
        }
    }

    private fun setDefaultConfig() {
        val fileUtils = serviceMap.getService(TTPFileUtils::class.java)
        val json: JSONObject = fileUtils.getConfiguration(
            "ttpGameConfig/keyvalue/defaults.json",
            appInfo
        )
        // Starts empty, so if the defaults JSON cannot be converted an empty map is still passed
        // to setDefaultsAsync.
        var jsonToMap: Map<String, Any> = LinkedHashMap()
        try {
            jsonToMap = TTPUtils.jsonKeyValueToMap(json)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        firebaseRemoteConfig.setDefaultsAsync(jsonToMap)
    }

    private fun setConfigSettings(downloadListener: (Boolean) -> Unit) {
        // In debug mode the interval is zero, so every fetch goes to the server; otherwise fetched
        // values younger than 600 seconds are reused. A fetch gives up after 10 seconds.
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(if (TTPUtils.isDebugMode()) 0 else MINIMUM_FETCH_INTERVAL_IN_SECONDS)
            .setFetchTimeoutInSeconds(FETCH_TIMEOUT_IN_SECONDS)
            .build()
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings).addOnCompleteListener { task ->
            downloadListener(task.isSuccessful)
        }
    }

    /**
     * Tries the most specific type first: "{"a":1}" becomes a JSONObject, "TRUE" a Boolean, "42" a
     * Long. "1.5" fails as a Long, giving null, so it becomes a Double. "abc" fails both and stays
     * a String.
     */
    private fun asCorrectObject(thisValue: FirebaseRemoteConfigValue): Any {
        val jsonString = thisValue.asString()
        return runCatching {
            JSONObject(jsonString)
        }.getOrElse {
            if (jsonString.equals("true", ignoreCase = true) || jsonString.equals("false", ignoreCase = true)) {
                runCatching { thisValue.asBoolean() }.getOrNull()
            } else {
                runCatching { thisValue.asLong() }.getOrNull()
            }
        } ?: runCatching {
            thisValue.asDouble()
        }.getOrElse {
            thisValue.asString()
        }
    }

    companion object {
        private const val MINIMUM_FETCH_INTERVAL_IN_SECONDS: Long = 10 * 60
        private const val FETCH_TIMEOUT_IN_SECONDS: Long = 10
    }
}
