/*
 * Contract shared by the consent providers: a readiness check, consent management and form display
 * calls, a server-response hook that writes the resolved consent into a TTPConsentState, and two
 * yes/no consent checks used by callers.
 */
package com.privotec.ttplugins.ttprivacysettings.providers;

import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.enums.JurisdictionType;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;
import com.privotec.ttplugins.ttprivacysettings.audience.TTPAudience;
import com.privotec.ttplugins.ttprivacysettings.consent.ConsentFormType;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPConsentJurisdictionCCPA;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPConsentJurisdictionGDPR;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPConsentState;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPGDPRExplicitConsentWebViewForm;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPPrivacySettingsDelegate;

import javax.annotation.Nullable;

public interface ITTPConsentProvider {
    void manageConsent();
    void showPrivacySettings(String url, @Nullable TTPPrivacySettingsDelegate delegate);
    void showConsentForm(@Nullable TTPPrivacySettingsDelegate delegate, ConsentFormType consentFormType, @Nullable TTPGDPRExplicitConsentWebViewForm displayForm);
    void handleServerResponse(TTPConsentState state, ConsentType consentType, JurisdictionType jurisdictionType);
    boolean hasUserGrantedConsentToPersonalData();
    boolean hasUserConsentedToPersonalizedAds();
    /**
     * In the shown web-form providers, the audience and jurisdiction objects set here and below
     * are read later without null checks, so both setters come before any display or consent
     * calls.
     */
    void setAdditionalServices(@Nullable Analytics analytics, TTPAudience audience, @Nullable PopupNotifier popupNotifier);
    void setJurisdictionProviders(TTPConsentJurisdictionGDPR consentJurisdictionGDPR, TTPConsentJurisdictionCCPA consentJurisdictionCCPA);
    /**
     * Web-form providers answer true at once; the UMP provider answers true only after its consent
     * request finishes.
     */
    boolean isProviderReady();
}
