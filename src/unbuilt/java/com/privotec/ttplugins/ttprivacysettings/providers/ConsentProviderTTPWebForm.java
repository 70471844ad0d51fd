/*
 * Base for the consent providers that can show a privacy-settings page in a form web view. The
 * constructor resolves a bundled asset page once. showPrivacyFormWebView prefers a non-empty
 * server URL when the network is up and falls back to that page otherwise. It wires the GDPR and
 * CCPA jurisdiction actions plus an optional extra action into the view, and appends consent type,
 * store and plugin version as query parameters. setAdditionalServices and setJurisdictionProviders
 * fill fields that subclasses and the form code read later, and a flag keeps a single form open at
 * a time, which onBackPressed closes.
 */
package com.privotec.ttplugins.ttprivacysettings.providers;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPFileUtils;
import com.privotec.ttplugins.ttpcore.common.TTPFormWebView;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.enums.JurisdictionType;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;
import com.privotec.ttplugins.ttprivacysettings.audience.TTPAudience;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPCachedListenableConsentState;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPConsentJurisdictionCCPA;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPConsentJurisdictionGDPR;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPPrivacySettingsDelegate;

import javax.annotation.Nullable;

public abstract class ConsentProviderTTPWebForm extends AppLifeCycleOptionalListener implements ITTPConsentProvider {
    private static final String TAG = ConsentProviderTTPWebForm.class.getSimpleName();
    private static final String PRIVACY_SETTINGS_DEFAULT_URL = "privacyForm/index.html";
    private static final String PRIVACY_SETTINGS_TCF_URL = "privacyFormTCF/index.html";

    TTPAppInfo mAppInfo;
    TTPCachedListenableConsentState mConsentState;
    TTPAudience mAudience;
    @Nullable Analytics mAnalytics;
    @Nullable PopupNotifier mPopupNotifier;
    TTPConsentJurisdictionGDPR mConsentJurisdictionGDPR;
    TTPConsentJurisdictionCCPA mConsentJurisdictionCCPA;
    /**
     * Only meaningful while mPrivacyWebViewDisplayed is true; a new view replaces it on each
     * display.
     */
    private TTPFormWebView mTTFormWebViewPrivacySettings;
    private String mLocalPrivacySettingsUrl;
    /**
     * Set when a form starts and cleared by the view's close callback, so repeated calls do not
     * stack forms.
     */
    private boolean mPrivacyWebViewDisplayed = false;
    private final String mStore;

    public ConsentProviderTTPWebForm(TTPAppInfo appInfo, TTPCachedListenableConsentState serviceState, String store, boolean useExternalTCFUrl) {
        mAppInfo = appInfo;
        mConsentState = serviceState;
        mStore = store;
        if (useExternalTCFUrl) {
            mLocalPrivacySettingsUrl = PRIVACY_SETTINGS_TCF_URL;
        } else {
            mLocalPrivacySettingsUrl = PRIVACY_SETTINGS_DEFAULT_URL;
        }
        if (TTPUtils.fileExistsInAssets(mLocalPrivacySettingsUrl, TTPFileUtils.getAssetManager(appInfo.getActivity()))) {
            mLocalPrivacySettingsUrl = "file:///android_asset/" + mLocalPrivacySettingsUrl;
        } else {
            mLocalPrivacySettingsUrl = null;
            Log.e(TAG, "Missing from assets privacySettings.html file.");
        }
    }

    public boolean isGdprJurisdiction() {
        return (mConsentState.getJurisdictionType() == JurisdictionType.GDPR);
    }
    
    boolean isNetworkAvailable() {
        return TTPUtils.isNetworkAvailable(mAppInfo.getActivity());
    }

    TTPFormWebView createFormWebView() {
        return new TTPFormWebView(mStore);
    }

    public void showPrivacyFormWebView(@Nullable String urlFromServer, @Nullable TTPPrivacySettingsDelegate delegate, @Nullable TTPFormWebView.TTPFormAction formAction) {
        Log.d(TAG, "showPrivacyFormWebView::");
        String url = mLocalPrivacySettingsUrl;
        // A server URL is used only with network and non-empty text; with a null local page and no
        // usable server URL, nothing is shown.
        if (isNetworkAvailable() && urlFromServer != null && !urlFromServer.isEmpty()) {
            url = urlFromServer;
        }

        if ((url != null) && (!mPrivacyWebViewDisplayed)) {
            mPrivacyWebViewDisplayed = true;
            mTTFormWebViewPrivacySettings = createFormWebView();
            // Clearing the flag on close is what lets the next call open a form again.
            mTTFormWebViewPrivacySettings.setDelegate((reason) -> {
                mPrivacyWebViewDisplayed = false;
                if (delegate != null) {
                    delegate.onPrivacySettingsPopUpClosed();
                }
            });

            // Requires setJurisdictionProviders to have run, since both providers are dereferenced
            // here.
            mConsentJurisdictionCCPA.webFormAddActions(mTTFormWebViewPrivacySettings);
            mConsentJurisdictionGDPR.webFormAddActions(mTTFormWebViewPrivacySettings);

            if (formAction != null) {
                mTTFormWebViewPrivacySettings.mapAction(formAction.actionName, formAction.action);
            }

            url += "?consentType=" + mConsentState.getConsentType().toString();
            url += "&store=" + mStore;
            url += "&ttPluginsVersion=" + TTPServiceManager.getTTPVersion();
            mTTFormWebViewPrivacySettings.start(url, mAppInfo.getActivity());
        }
    }

    @Override
    public boolean onBackPressed() {
        if (mPrivacyWebViewDisplayed) {
            // Closing goes through the view, whose close callback clears mPrivacyWebViewDisplayed;
            // true is returned only while a form is open.
            mTTFormWebViewPrivacySettings.closeWebView(null);
            return true;
        }
        return false;
    }

    @Override
    public void setAdditionalServices(@Nullable Analytics analytics, TTPAudience audience, @Nullable PopupNotifier popupNotifier){
        mAnalytics = analytics;
        mAudience = audience;
        mPopupNotifier = popupNotifier;
    }

    @Override
    public void setJurisdictionProviders(TTPConsentJurisdictionGDPR gdpr, TTPConsentJurisdictionCCPA ccpa) {
        mConsentJurisdictionGDPR = gdpr;
        mConsentJurisdictionCCPA = ccpa;
    }

    @Override
    public boolean isProviderReady() {
        // Web-form providers need no asynchronous setup; ConsentProviderUMP overrides this.
        return true;
    }
    
    
}
