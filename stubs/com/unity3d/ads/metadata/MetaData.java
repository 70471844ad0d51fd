/* Stand-in for the Unity Ads SDK (not Unity's code): keeps what is committed, for a run to read back; see README. */
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MetaData {
    public static final Map<String, Object> committed = new HashMap<>();

    private final Map<String, Object> mEntries = new HashMap<>();

    public MetaData(Context context) {
    }

    public boolean set(String key, Object value) {
        mEntries.put(key, value);
        return true;
    }

    public void commit() {
        committed.putAll(mEntries);
    }
}
