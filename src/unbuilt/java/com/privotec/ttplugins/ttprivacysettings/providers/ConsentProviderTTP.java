/*
 * Consent provider that relies on the server's consent decision instead of an on-device consent
 * SDK. manageConsent sends no request, handleServerResponse stores the server's consent and
 * jurisdiction unchanged, and both personal-data checks always answer true. It uses the inherited
 * default privacy-form page and opens it only for a PA or NPA consent type. Consent popups are
 * either shown through the passed form or handed back to the delegate, depending on a flag fixed
 * at construction.
 */
package com.privotec.ttplugins.ttprivacysettings.providers;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.enums.JurisdictionType;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;
import com.privotec.ttplugins.ttprivacysettings.consent.ConsentFormType;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPCachedListenableConsentState;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPConsentState;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPGDPRExplicitConsentWebViewForm;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPPrivacySettingsDelegate;

import javax.annotation.Nullable;

public class ConsentProviderTTP extends ConsentProviderTTPWebForm {
    private static final String TAG = ConsentProviderTTP.class.getSimpleName();
    /**
     * Chosen once in the constructor: true shows the supplied explicit-consent form here, false
     * leaves showing it to the delegate.
     */
    private final boolean mUsePSDKGDPRPopups;
    /**
     * Set by handleServerResponse; true only for an UNKNOWN consent type under GDPR jurisdiction.
     */
    private boolean mIsConsentRequired;

    public ConsentProviderTTP(TTPAppInfo appInfo, TTPCachedListenableConsentState serviceState, String store, boolean usePSDKGDPRPopups) {
        // false selects the default privacy form path instead of the TCF one.
        super(appInfo, serviceState, store, false);
        mUsePSDKGDPRPopups = usePSDKGDPRPopups;
    }

    @Override
    public void manageConsent() {
        Log.d(TAG, "manageConsent::");
    }

    @Override
    public void showPrivacySettings(String url, @Nullable TTPPrivacySettingsDelegate delegate) {
        Log.d(TAG, "showPrivacySettings::");
        // Any other consent type, such as UNKNOWN, blocks the privacy settings form.
        if((mConsentState.getConsentType() != ConsentType.NPA) && (mConsentState.getConsentType() != ConsentType.PA))
        {
            Log.e(TAG, "showPrivacySettings: won't show privacy settings dialog. Consent mode is: " + mConsentState.getConsentType().toString());
            return;

        }
        showPrivacyFormWebView(url, delegate, null);
    }

    @Override
    public void showConsentForm(@Nullable TTPPrivacySettingsDelegate delegate, ConsentFormType consentFormType, @Nullable TTPGDPRExplicitConsentWebViewForm displayForm) {
        if(mUsePSDKGDPRPopups){
            // If the form reports it was shown, other popups are paused and the delegate gets
            // NONE, so it does not open a form of its own.
            if (displayForm.show(isNetworkAvailable(), mAppInfo.getActivity(), mAnalytics)) {
                if(mPopupNotifier != null)
                    mPopupNotifier.requestPopupAction(PopupNotifier.Action.PAUSE, getClass().getSimpleName());

                if(delegate != null)
                    delegate.onRemoteConsentModeReady(ConsentFormType.NONE);
            }
        }
        else{
            // Without the flag, the requested form type goes back to the delegate to display.
            if(delegate != null)
                delegate.onRemoteConsentModeReady(consentFormType);
        }

    }
    
    @Override
    public void handleServerResponse(TTPConsentState state, ConsentType consentType, JurisdictionType jurisdictionType) {
        mIsConsentRequired = (consentType == ConsentType.UNKNOWN) && (jurisdictionType == JurisdictionType.GDPR);
        state.setConsent(consentType, jurisdictionType);
    }
    
    @Override
    public boolean hasUserGrantedConsentToPersonalData() {
        return true;
    }

    @Override
    public boolean hasUserConsentedToPersonalizedAds() {
        return true;
    }

    public boolean isConsentRequired() {
        return mIsConsentRequired;
    }
}
