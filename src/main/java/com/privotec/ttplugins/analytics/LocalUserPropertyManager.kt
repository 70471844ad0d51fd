/*
 * Keeps user properties as string key-value pairs in a private SharedPreferences file. One lazily
 * created instance serves the whole process. setUserProperty writes an entry, and
 * getAllUserProperties returns a new map of every string entry.
 */
package com.privotec.ttplugins.analytics

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit
import java.util.HashMap

class LocalUserPropertyManager private constructor(
    context: Context
) {

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("LocalUserProperties", Context.MODE_PRIVATE)

    /**
     * Overwrites any earlier value for the key; edit without commit applies, so the in-memory
     * value changes at once and the disk write happens later.
     */
    fun setUserProperty(key: String, value: String) {
        Log.v(TAG, "saving local user property $key:$value")
        sharedPreferences.edit {
            putString(key, value)
        }
    }

    fun getAllUserProperties(): HashMap<String, String> {
        val localUserProperties = HashMap<String, String>()
        val allEntries = sharedPreferences.all

        for ((key, value) in allEntries) {
            // Entries of other types are logged and left out of the returned map.
            if (value is String) {
                localUserProperties[key] = value
            } else {
                Log.w(TAG, "User properties should not have non string values key:$key value:$value")
            }
        }

        return localUserProperties
    }


    companion object {
        private const val TAG = "LocalUserPropertyManager"

        @Volatile
        private var mInstance: LocalUserPropertyManager? = null

        /**
         * The volatile read skips the lock once the instance exists, and the second check inside
         * synchronized stops two threads from each building one; later context arguments are
         * ignored.
         */
        fun getInstance(context: Context): LocalUserPropertyManager {
            return mInstance ?: synchronized(this) {
                mInstance ?: LocalUserPropertyManager(context).also { mInstance = it }
            }
        }
    }

}
