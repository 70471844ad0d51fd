package com.privotec.ttplugins.ttpcore.interfaces;

import com.privotec.ttplugins.ttpcore.enums.ConsentType;

import java.util.HashMap;

/** Implemented by the privacy module; optional: without it consent defaults to granted. */
public interface PrivacySettings {

    interface Listener {
        void onConsentUpdate();
    }

    ConsentType getConsent();
    HashMap<String, Object> getPrivacyMap();
    void addListener(Listener listener);
}
