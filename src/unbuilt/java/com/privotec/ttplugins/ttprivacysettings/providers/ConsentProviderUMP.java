/*
 * Consent provider built on the User Messaging Platform SDK. manageConsent requests a consent-info
 * update and loads the UMP form when one is available. After a request is sent, it reports
 * readiness to the callback once through manageConsentPostProcess, whether those steps succeed or
 * fail. Under GDPR the privacy page is the bundled TCF page, whose showUMP action opens the loaded
 * form. On dismissal the IAB TCF purpose-consent string in default shared preferences is
 * classified, logged to analytics and stored as explicit consent, and the form is reloaded.
 * handleServerResponse maps the UMP consent status onto a consent type, and the personal-data
 * checks read single positions of that string.
 */
package com.privotec.ttplugins.ttprivacysettings.providers;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPFormWebView;
import com.privotec.ttplugins.ttpcore.enums.AudienceMode;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.enums.JurisdictionType;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;
import com.privotec.ttplugins.ttprivacysettings.consent.ConsentFormType;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPCachedListenableConsentState;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPConsentState;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPGDPRExplicitConsentWebViewForm;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPPrivacySettingsDelegate;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsentProviderUMP extends ConsentProviderTTPWebForm {
    private static final String TAG = ConsentProviderUMP.class.getSimpleName();
    /**
     * Told once, from manageConsentPostProcess, when the UMP request and optional form load have
     * finished.
     */
    private final ConsentProviderCallback mCallback;
    /**
     * Null until a UMP form load succeeds; replaced by each reload after a dismissal.
     */
    private ConsentForm mConsentForm;
    /**
     * Null until manageConsent sends its first request; handleServerResponse falls back to NPA
     * while it is null.
     */
    private ConsentInformation mConsentInformation;
    /**
     * Set in manageConsentPostProcess and never cleared, so later manageConsent calls return
     * without a new request once it is set.
     */
    private boolean mProviderReady;
    private boolean mIsConsentRequired;
    /**
     * Set when UMP reports REQUIRED or OBTAINED for a GDPR response; never reset.
     */
    private boolean mIsUmpConsentMode;

    public ConsentProviderUMP(TTPAppInfo appInfo, TTPCachedListenableConsentState serviceState, @Nullable String store, ConsentProviderCallback callback) {
        // true selects the TCF privacy page path.
        super(appInfo, serviceState, store, true);
        mCallback = callback;
    }

    private boolean shouldSendConsentRequest(){
        // Requires setAdditionalServices to have supplied the audience. While the mode is
        // MIXED_UNKNOWN no request goes out and the provider stays not ready, so manageConsent has
        // to be called again after the mode changes.
        if(mAudience.getAudienceMode() == AudienceMode.MIXED_UNKNOWN){
            Log.v(TAG, "shouldSendConsentRequest:not calling consent since we are mixed mode and age was not set yet.");
            return false;
        }

        return true;
    }

    @Override
    public void manageConsent() {
        Log.d(TAG, "manageConsent::");
        if(!shouldSendConsentRequest())
        {
            Log.d(TAG, "manageConsent::not shouldSendConsentRequest");
            return;
        }

        if (mProviderReady) {
            Log.d(TAG, "manageConsent::consent is ready");
            return;
        }

        // The audience's under-age flag goes into the request parameters.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(mAudience.isUnderAged()).build();
        mConsentInformation = UserMessagingPlatform.getConsentInformation(mAppInfo.getActivity());
        mConsentInformation.requestConsentInfoUpdate(
                mAppInfo.getActivity(),
                params,
                () -> {
                    Log.d(TAG, "manageConsent::requestConsentInfoUpdate:onConsentInfoUpdateSuccess:consent=" + getConsent());
                    // Whether or not a form is available, this path ends in
                    // manageConsentPostProcess, either directly or after the form load.
                    if (mConsentInformation.isConsentFormAvailable()) {
                        loadConsentForm();
                    } else {
                        manageConsentPostProcess();
                    }
                },
                (formError) -> {
                    Log.d(TAG, "manageConsent::requestConsentInfoUpdate:onConsentInfoUpdateFailure:" + formError.getMessage());
                    Log.d(TAG, "manageConsent::requestConsentInfoUpdate:onConsentInfoUpdateFailure:consent=" + getConsent());
                    // A failed update still marks the provider ready, leaving mConsentForm null so
                    // form requests are only logged.
                    manageConsentPostProcess();
                });
    }

    @Override
    public void showPrivacySettings(String url, @Nullable TTPPrivacySettingsDelegate delegate) {
        Log.d(TAG, "showPrivacySettings::");
        if (isGdprJurisdiction()) {
            Log.d(TAG, "showPrivacySettings:showConsentForm:");
            // Under GDPR the server URL is ignored and the bundled page is opened with a showUMP
            // action. Without network that action shows a dialog, and without a loaded form it
            // only logs.
            showPrivacyFormWebView(null, delegate, new TTPFormWebView.TTPFormAction("showUMP", wv -> {
                Log.d(TAG, "webFormAddActions::showUMP: ");
                if (!isNetworkAvailable()) {
                    showNoInternetConnectionDialog();
                } else {
                    if (mConsentForm != null) {
                        showConsentForm();
                    } else {
                        Log.d(TAG, "showPrivacySettings:showConsentForm: consent form is null");
                    }
                }
            }));
        }
        else{
            // Other jurisdictions get the server URL and no extra action.
            showPrivacyFormWebView(url, delegate, null);
        }
    }

    private void showNoInternetConnectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mAppInfo.getActivity());
        builder.setMessage("In order to manage consent please turn on your internet connection.")
                .setTitle("No Internet Connection")
                .setNeutralButton("OK", null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Readable status for logs only; "null" means no request has been made yet.
     */
    private String getConsent() {
        if (mConsentInformation == null) return "null";

        int status = mConsentInformation.getConsentStatus();
        switch (status) {
            case ConsentInformation.ConsentStatus.UNKNOWN:
                return "UNKNOWN";
            case ConsentInformation.ConsentStatus.NOT_REQUIRED:
                return "NOT_REQUIRED";
            case ConsentInformation.ConsentStatus.REQUIRED:
                return "REQUIRED";
            case ConsentInformation.ConsentStatus.OBTAINED:
                return "OBTAINED";
            default:
                return "UNKNOWN";
        }
    }

    @Nullable
    private String getTCFStringFromSharedPreferences() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mAppInfo.getActivity().getApplicationContext());
        // IAB TCF key holding one '0' or '1' character per purpose; null when nothing has written
        // it.
        String tcfPreferenceKey = "IABTCF_PurposeConsents";
        return sharedPreferences.getString(tcfPreferenceKey, null);
    }

    private TTPUMPConsentState getConsentState() {
        String tcfValue = getTCFStringFromSharedPreferences();
        if (tcfValue != null) {
            Log.d(TAG, "readTCFConsentFlag:IABTCF_PurposeConsents=" + tcfValue + " length = " + tcfValue.length());
            // Examples: null gives UNKNOWN and 0000000000 gives DECLINE. 1101111111 gives PARTIAL,
            // and ten 1s also give PARTIAL because fewer than 11 characters are present. Eleven 1s
            // give ACCEPT.
            if (tcfValue.contains("1")) {
                if (tcfValue.contains("0") || (tcfValue.length() < 11)) {
                    return TTPUMPConsentState.PARTIAL;
                }
                return TTPUMPConsentState.ACCEPT;
            }
            return TTPUMPConsentState.DECLINE;
        } else {
            Log.d(TAG, "readTCFConsentFlag:IABTCF_PublisherConsent doesn't exist");
            return TTPUMPConsentState.UNKNOWN;
        }
    }

    private void sendConsentEvent(TTPUMPConsentState consentState) {
        Analytics analytics = mAnalytics;
        if (analytics == null) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject();
            // The ordinal is sent (DECLINE 0, ACCEPT 1, PARTIAL 2, UNKNOWN 3), so reordering the
            // enum changes the logged values.
            jsonObject.put("consent", consentState.ordinal());

            analytics.logEvent(4L, "ttpUmpConsentForm", jsonObject, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * ACCEPT maps to PA, and PARTIAL and DECLINE map to NPA. UNKNOWN maps to UA for an under-aged
     * audience and to UNKNOWN otherwise.
     */
    private ConsentType getConsentType(TTPUMPConsentState consentState) {
        if (consentState == TTPUMPConsentState.ACCEPT) {
            return ConsentType.PA;
        }

        if (consentState == TTPUMPConsentState.UNKNOWN) {
            if(mAudience.isUnderAged()){
                return ConsentType.UA;
            }
            else{
                return ConsentType.UNKNOWN;
            }

        }

        return ConsentType.NPA;
    }


    private void loadConsentForm() {
        Log.d(TAG, "loadConsentForm:consent=" + getConsent());
        // The form load is posted to the UI thread; it runs both from the update callback and
        // after each dismissal.
        mAppInfo.getActivity().runOnUiThread(() -> {
            UserMessagingPlatform.loadConsentForm(
                    mAppInfo.getActivity(),
                    (consentForm) -> {
                        Log.d(TAG, "loadConsentForm:onConsentFormLoadSuccess:");
                        mConsentForm = consentForm;
                        // On a reload after dismissal this returns at once, so the callback is not
                        // notified again.
                        manageConsentPostProcess();
                    },
                    (formError) -> {
                        Log.d(TAG, "loadConsentForm:onConsentFormLoadFailure:" + formError.getMessage());
                        manageConsentPostProcess();
                    }
            );
        });
    }

    private void manageConsentPostProcess() {
        Log.d(TAG, "manageConsentPostProcess:mConsentDone=" + mProviderReady);
        // Guards the callback: only the first of the update and load outcomes notifies it.
        if (mProviderReady) {
            return;
        }

        mProviderReady = true;
        mCallback.consentProviderIsReady();
    }

    private void showConsentForm() {
        Log.d(TAG, "showConsentForm:consentUMP=" + getConsent());
        // Other popups are paused while the UMP form is on screen and resumed in the dismiss
        // callback.
        if(mPopupNotifier != null)
            mPopupNotifier.requestPopupAction(PopupNotifier.Action.PAUSE, getClass().getSimpleName());

        mAppInfo.getActivity().runOnUiThread(() -> {
            // Assumes mConsentForm is non-null; both callers check it before reaching here.
            mConsentForm.show(mAppInfo.getActivity(), (formError) -> {
                Log.d(TAG, "showConsentForm:onConsentFormDismissed=" + getConsent());
                if (formError != null) {
                    Log.d(TAG, "showConsentForm:formError=" + formError.getMessage());
                }
                if(mPopupNotifier != null)
                    mPopupNotifier.requestPopupAction(PopupNotifier.Action.RESUME, getClass().getSimpleName());

                // After dismissal the TCF string decides the consent. UNKNOWN is turned into NPA,
                // so an explicit choice is never stored as UNKNOWN, while UA passes through
                // unchanged.
                TTPUMPConsentState consentState = getConsentState();
                sendConsentEvent(consentState);
                ConsentType consentType = getConsentType(consentState);
                if(consentType == ConsentType.UNKNOWN){
                    consentType = ConsentType.NPA;
                }

                mConsentState.setUserExplicitConsent(consentType);
                // Reloads so a fresh form is ready for the next showUMP action.
                loadConsentForm();
            });
        });
    }

    @Override
    public boolean isProviderReady() {
        return mProviderReady;
    }

    @Override
    public void showConsentForm(@Nullable TTPPrivacySettingsDelegate delegate, ConsentFormType consentFormType, @Nullable TTPGDPRExplicitConsentWebViewForm displayForm) {
        Log.d(TAG, "showConsentForm:: ");
        // Ignores the delegate, form type and display form; only the loaded UMP form can be shown.
        if (mConsentForm != null) {
            showConsentForm();
        } else {
            Log.e(TAG, "forwardToConsentFormIfNeeded::consent form UMP is null");
        }
    }
    
    @Override
    public void handleServerResponse(TTPConsentState state, ConsentType consentType, JurisdictionType jurisdictionType) {
        mIsConsentRequired = false;
        // UMP status is consulted only for a GDPR response whose type is not NE; all other
        // responses are stored as given.
        if ((jurisdictionType == JurisdictionType.GDPR) && (consentType != ConsentType.NE)) {
            if (mConsentInformation == null) {
                state.setConsent(ConsentType.NPA, jurisdictionType);
                return;
            }
            int status = mConsentInformation.getConsentStatus();
            switch (status) {
                case ConsentInformation.ConsentStatus.UNKNOWN:
                    mIsConsentRequired = true;
                    state.setConsent(ConsentType.UNKNOWN, jurisdictionType);
                    break;

                case ConsentInformation.ConsentStatus.NOT_REQUIRED:
                    state.setConsent(ConsentType.NE, jurisdictionType);
                    break;

                case ConsentInformation.ConsentStatus.REQUIRED:
                    mIsConsentRequired = true;
                    mIsUmpConsentMode = true;
                    state.setConsent(ConsentType.UNKNOWN, jurisdictionType);
                    break;

                case ConsentInformation.ConsentStatus.OBTAINED:
                    // Example: OBTAINED with server type UNKNOWN marks consent as required, while
                    // the stored type still comes from the TCF string, such as PA for an ACCEPT
                    // result.
                    mIsConsentRequired = (consentType == ConsentType.UNKNOWN);
                    mIsUmpConsentMode = true;
                    state.setConsent(getConsentType(getConsentState()), jurisdictionType);
                    break;
            }
        } else {
            state.setConsent(consentType, jurisdictionType);
        }
    }
    
    @Override
    public boolean hasUserGrantedConsentToPersonalData() {
        String tcfValue = getTCFStringFromSharedPreferences();
        Log.d(TAG, "hasUserGrantedConsentToPersonalData:" + tcfValue);

        // With seven or more characters, both position 0 and position 6 must be '1', so 1111110
        // gives false. A shorter or absent string counts as granted.
        if (tcfValue != null) {
            final int ongoingAnalytics = 0;
            final int informationStoredAndOrAccessedOnDevice = 6;
            if (tcfValue.length() >= 7) {
                return (tcfValue.charAt(ongoingAnalytics) == '1') && (tcfValue.charAt(informationStoredAndOrAccessedOnDevice) == '1');
            }
        }
        return true;
    }
    
    @Override
    public boolean hasUserConsentedToPersonalizedAds() {
        String tcfValue = getTCFStringFromSharedPreferences();
        Log.d(TAG, "hasUserConsentedToPersonalizedAds:" + tcfValue);
        if (tcfValue != null) {
            final int personalizedAdsProfile = 2;
            final int selectBasicAds = 3;
            // With four or more characters, positions 2 and 3 must both be '1', so 1101 gives
            // false. Shorter or absent strings count as consent.
            if (tcfValue.length() >= 4) {
                return (tcfValue.charAt(personalizedAdsProfile) == '1') && (tcfValue.charAt(selectBasicAds) == '1');
            }
        }
        return true;
    }

    /**
     * Valid only after handleServerResponse has run for the current response.
     */
    public boolean isConsentRequired() {
        return mIsConsentRequired;
    }

    public boolean isUmpConsentMode() {
        return mIsUmpConsentMode;
    }

    /**
     * Classification of the TCF purpose string made by getConsentState; its ordinals are the
     * analytics values.
     */
    enum TTPUMPConsentState {
        DECLINE,
        ACCEPT,
        PARTIAL,
        UNKNOWN
    }
}
