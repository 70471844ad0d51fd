package com.privotec.ttplugins.ttpcore.common;

import org.json.JSONObject;

/** The game's configuration: named objects such as "global" and "additionalConfig". */
public class TTPConfiguration {
    private final JSONObject mConfiguration;

    public TTPConfiguration(JSONObject configuration) {
        mConfiguration = configuration;
    }

    public JSONObject getConfiguration(String name) {
        JSONObject configuration = mConfiguration.optJSONObject(name);
        return configuration != null ? configuration : new JSONObject();
    }
}
