package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import android.content.Context;

import com.privotec.ttplugins.adproviders.TTPConsentData;

/** Forwards the user's consent to every ad network. */
public interface TTPForwardConsent {
    /**
     * Each call pushes the data again, so a later call overwrites what every network got before.
     */
    void setConsent(Context context, TTPConsentData consentData);
}
