/*
 * Wraps one private SharedPreferences file named TTPLocalStorage, through which string and float
 * values are read and written by key.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.content.Context;
import android.content.SharedPreferences;

/** Values the SDK keeps on the device from one start to the next. */
public class TTPLocalStorage {
    private final SharedPreferences mSharedPreferences;

    public TTPLocalStorage(Context context) {
        mSharedPreferences = context.getSharedPreferences("TTPLocalStorage", Context.MODE_PRIVATE);
    }

    /**
     * Null when the key was never set.
     */
    public String getString(String key) {
        return mSharedPreferences.getString(key, null);
    }

    public void setString(String key, String value) {
        // apply() updates memory at once and writes to disk later, so a read right after sees the
        // new value, but a crash before the disk write can lose it.
        mSharedPreferences.edit().putString(key, value).apply();
    }

    /**
     * A key stored with another type throws ClassCastException instead of giving the default.
     */
    public float getFloat(String key, float defaultValue) {
        return mSharedPreferences.getFloat(key, defaultValue);
    }

    public void setFloat(String key, float value) {
        mSharedPreferences.edit().putFloat(key, value).apply();
    }
}
