/*
 * Wraps one feature's config JSON and splits it into metadata and a flat parameter object that
 * callers read by key. Keys from a nested "parameters" object and the other top-level keys end up
 * together.
 */
package com.privotec.ttplugins.analyticsagents.firebase.models

import android.util.Log
import com.privotec.ttplugins.analyticsagents.firebase.RemoteConfigDataManager
import org.json.JSONObject

open class FeatureConfig(
    newConfig: JSONObject,
    val featureName: String
) {
    private var data: JSONObject? = null
    private var metadata: JSONObject? = null

    companion object {
        val TAG = "FeatureConfig"
        val CONFIG_KEY_META_DATA = "metadata"
        const val PARAMETERS_KEY = "parameters"
    }

    init {
        setConfig(newConfig)
    }

    private fun setConfig(newConfig: JSONObject) {
        Log.d(TAG, "setConfig: featureName: $featureName")
        metadata = newConfig.optJSONObject(CONFIG_KEY_META_DATA)
        // When "parameters" is present, data is that nested object itself, so the merge below also
        // changes it inside newConfig. Top-level keys overwrite parameters with the same name.
        data = newConfig.optJSONObject(PARAMETERS_KEY) ?: JSONObject()
        newConfig.keys().forEach {
            if (it != CONFIG_KEY_META_DATA && it != PARAMETERS_KEY) {
                // A value that put rejects is skipped instead of stopping the merge.
                runCatching {
                    data?.put(it, newConfig.opt(it))
                }
            }
        }
    }

    fun getJSON(): JSONObject? = data

    fun getKeys(): List<String> = data?.keys()?.asSequence()?.toList() ?: mutableListOf()

    operator fun get(key: String): Any? = data?.opt(key)

    operator fun contains(key: String?): Boolean {
        return if (data?.has(key) == true) {
            true
        } else {
            false
        }
    }

    fun getMetadata(): JSONObject? = metadata

    fun isSticky(): Boolean {
        // True only when metadata exists and its sticky entry reads as true.
        if (metadata?.has(RemoteConfigDataManager.CONFIG_KEY_STICKY) == true) {
            if (metadata?.optBoolean(RemoteConfigDataManager.CONFIG_KEY_STICKY) == true) {
                return true
            }
        }
        return false
    }

    /**
     * Null only when there is no metadata; a missing MD5 key gives an empty string.
     */
    fun getMD5Metadata(): String? = metadata?.optString(FilesConfigDownloader.FILE_MD5)
}
