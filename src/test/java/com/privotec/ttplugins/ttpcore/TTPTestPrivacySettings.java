/*
 * PrivacySettings for tests, installed into a ServiceMap with register. update sets consent to PA
 * or NPA, stores gotConsent in the privacy map, and then calls onConsentUpdate on each added
 * listener in the order they were added.
 */
package com.privotec.ttplugins.ttpcore;

import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Plays the privacy module's part: unknown consent until the test updates it. */
public class TTPTestPrivacySettings implements PrivacySettings {
    private ConsentType mConsent = ConsentType.UNKNOWN;
    private final HashMap<String, Object> mPrivacyMap = new HashMap<>();
    private final List<Listener> mListeners = new ArrayList<>();

    public static void register(TTPServiceManager.ServiceMap services, PrivacySettings privacySettings) {
        services.put(PrivacySettings.class, privacySettings);
    }

    public void update(boolean gotConsent) {
        mConsent = gotConsent ? ConsentType.PA : ConsentType.NPA;
        // The map is written before listeners run, so a listener that reads getPrivacyMap sees the
        // new value.
        mPrivacyMap.put("gotConsent", gotConsent);
        for (Listener listener : mListeners) {
            listener.onConsentUpdate();
        }
    }

    @Override
    public ConsentType getConsent() {
        return mConsent;
    }

    @Override
    public HashMap<String, Object> getPrivacyMap() {
        // Returns a shallow copy, so callers' edits never change the stored map.
        return new HashMap<>(mPrivacyMap);
    }

    @Override
    public void addListener(Listener listener) {
        // Listeners are never removed; a listener added twice is called twice.
        mListeners.add(listener);
    }
}
