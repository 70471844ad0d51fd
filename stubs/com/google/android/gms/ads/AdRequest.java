/* Stand-in for Google Mobile Ads (not Google's code): only what this SDK calls; see README. */
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AdRequest {
    private final Set<String> mKeywords;
    private final Map<Class<?>, Bundle> mNetworkExtras;

    private AdRequest(Builder builder) {
        mKeywords = builder.mKeywords;
        mNetworkExtras = builder.mNetworkExtras;
    }

    public Set<String> getKeywords() {
        return mKeywords;
    }

    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
        return mNetworkExtras.get(adapterClass);
    }

    public static class Builder {
        private final Set<String> mKeywords = new LinkedHashSet<>();
        private final Map<Class<?>, Bundle> mNetworkExtras = new HashMap<>();

        public Builder addKeyword(String keyword) {
            mKeywords.add(keyword);
            return this;
        }

        /**
         * This stub accepts any class as the key, whereas Google Mobile Ads accepts only mediation
         * adapter classes.
         */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            mNetworkExtras.put(adapterClass, networkExtras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
