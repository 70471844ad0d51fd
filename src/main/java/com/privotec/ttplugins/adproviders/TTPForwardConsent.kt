/*
 * Forwards one consent decision to each bundled ad network SDK and reports the forwarded state to
 * analytics. setConsent picks one of two paths from isCcpaJurisdiction. The GDPR path calls each
 * network's consent API and then logs a forwardConsentMode event for that network, plus one event
 * for "admob" with no SDK call. The CCPA path sets each network's do-not-sell or opt-out flag and
 * logs nothing. Facebook is set only on the CCPA path, and InMobi only on the GDPR path. No state
 * is kept between calls except the analytics reference.
 */
package com.privotec.ttplugins.adproviders

import android.content.Context
import android.util.Log
import com.applovin.sdk.AppLovinPrivacySettings
import com.facebook.ads.AdSettings
import com.google.ads.mediation.inmobi.InMobiConsent
import com.inmobi.sdk.InMobiSdk
import com.ironsource.mediationsdk.IronSource
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.unity3d.ads.metadata.MetaData
import com.vungle.mediation.VungleConsent
import com.vungle.warren.Vungle
import org.json.JSONException
import org.json.JSONObject

/**
 * mAnalytics may be null, and then consent is still forwarded to the SDKs but no analytics events
 * are sent.
 */
class TTPForwardConsent(private var mAnalytics: Analytics?) : com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPForwardConsent {
    companion object{
        private const val TAG = "TTPForwardConsent"
    }

    /**
     * Returns true when the class can be loaded by name and false on ClassNotFoundException.
     * Class.forName also initializes the class when it is found.
     */
    private fun checkIfServiceExists(className: String): Boolean {
        try{
            Class.forName(className)
            return true
        }catch (ex:ClassNotFoundException){
            return false
        }
    }

    /**
     * isCcpaJurisdiction takes priority: when it is true, the GDPR calls are skipped even if
     * isInEU is also true. The CCPA path uses only gotConsent.
     */
    override fun setConsent(context: Context, consentData: TTPConsentData ){
        Log.d(TAG, "setConsent::")
        if(consentData.isCcpaJurisdiction){
            setConsentCCPA(context, consentData.gotConsent)
        }else{
            setConsentGDPR(context, consentData.gotConsent, consentData.isUA,consentData.isInEU, consentData.version)
        }
    }

    /**
     * Each network setter logs its own analytics event right after its SDK call, so events follow
     * the order of the calls below.
     */
    private fun setConsentGDPR(context: Context, gotConsent: Boolean, isUA: Boolean, isInEU: Boolean, version:String?){
        Log.d(TAG, "setConsentGDPR:: ")
        setConsentApplovin(context, gotConsent, isUA, isInEU)
        setConsentIronSource(gotConsent, isUA, isInEU)
        setConsentVungle(gotConsent, isUA, version, isInEU)
        setConsentMintegral(context, gotConsent, isUA, isInEU)
        setConsentInMobi(gotConsent, isUA, isInEU)
        setConsentUnityAds(context, gotConsent, isUA, isInEU)
        forwardConsentMode("admob", gotConsent, isUA, isInEU)
    }

    /**
     * isInEU is reported as isConsentRequired and gotConsent as requestPersonalizedAds. A
     * JSONException is printed and the event is dropped, so it never reaches the caller.
     */
    private fun forwardConsentMode(providerName: String, gotConsent: Boolean, isUA: Boolean, isInEU: Boolean){
        // report the consent state forwarded to the given ad network
        try {
            val jsonObject = JSONObject()
            jsonObject.put("adNetwork", providerName)
            jsonObject.put("isConsentRequired",isInEU)
            jsonObject.put("isUnderAge",isUA)
            jsonObject.put("requestPersonalizedAds",gotConsent)
            if(mAnalytics != null) {
                mAnalytics!!.logEvent(1, "forwardConsentMode", jsonObject, false, true)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    private fun setConsentCCPA(context: Context, gotConsent: Boolean){
        Log.d(TAG, "setConsentCCPA:: ")
        setConsentAppLovinCCPA(context, gotConsent)
        setConsentFacebookCCPA(gotConsent)
        setConsentIronSourceCCPA(gotConsent)
        setConsentVungleCCPA(gotConsent)
        setConsentMintegralCCPA(gotConsent, context)
        setConsentUnityAdsCCPA(context, gotConsent)
    }

    /**
     * AppLovin receives both the consent flag and the age restriction. isUA maps directly to
     * setIsAgeRestrictedUser.
     */
    private fun setConsentApplovin(context: Context, gotConsent: Boolean, isUA: Boolean, isInEU: Boolean){
        Log.d(TAG, "setConsentApplovin gotConsent ${if(gotConsent) "YES" else "NO"} isUA ${if(isUA) "YES" else "NO"}")
        AppLovinPrivacySettings.setHasUserConsent(gotConsent, context)
        AppLovinPrivacySettings.setIsAgeRestrictedUser(isUA, context)
        forwardConsentMode("applovin", gotConsent, isUA, isInEU)
    }

    private fun setConsentIronSource(gotConsent: Boolean, isUA: Boolean, isInEU: Boolean){
        Log.d(TAG, "setConsentIronSource gotConsent ${if(gotConsent) "YES" else "NO"} isUA ${if(isUA) "YES" else "NO"}")
        IronSource.setConsent(gotConsent)
        forwardConsentMode("ironsource", gotConsent, isUA, isInEU)
    }

    private fun setConsentVungle(gotConsent: Boolean, isUA: Boolean, version: String?, isInEU: Boolean){
        Log.d(TAG, "setConsentVungle gotConsent ${if(gotConsent) "YES" else "NO"} isUA ${if(isUA) "YES" else "NO"}")
        // A null consent version falls back to "1.0" as the string passed with the consent status.
        VungleConsent.updateConsentStatus(if(gotConsent) Vungle.Consent.OPTED_IN else Vungle.Consent.OPTED_OUT, version ?: "1.0")
        forwardConsentMode("vungle", gotConsent, isUA, isInEU)
    }

    private fun setConsentUnityAds(context: Context, gotConsent: Boolean, isUA: Boolean, isInEU: Boolean){
        Log.d(TAG, "setConsentUnityAds gotConsent ${if(gotConsent) "YES" else "NO"} isUA ${if(isUA) "YES" else "NO"}")
        val gdprMetaData = MetaData(context)
        // Setting a key on MetaData has no effect until commit() is called on the next line.
        gdprMetaData["gdpr.consent"] = gotConsent
        gdprMetaData.commit()
        forwardConsentMode("unityads", gotConsent, isUA, isInEU)
    }

    private fun setConsentInMobi(gotConsent: Boolean, isUA: Boolean, isInEU: Boolean){
        Log.d(TAG, "setConsentInMobi gotConsent ${if(gotConsent) "YES" else "NO"} isUA ${if(isUA) "YES" else "NO"}")
        val consentObj = JSONObject()
        try {
            // The "gdpr" value is always the string "1", whatever isInEU is. If put fails, the
            // object is still sent as far as it was filled.
            consentObj.put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE, gotConsent)
            consentObj.put("gdpr", "1")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        InMobiConsent.updateGDPRConsent(consentObj)
        forwardConsentMode("inmobi", gotConsent, isUA, isInEU)
    }

    private fun setConsentMintegral(context: Context, gotConsent: Boolean, isUA: Boolean, isInEU: Boolean){
        Log.d(TAG, "setConsentMintegral gotConsent ${if(gotConsent) "YES" else "NO"} isUA ${if(isUA) "YES" else "NO"}")
        // The SDK takes an int status here: 1 for consent and 0 without it.
        MBridgeSDKFactory.getMBridgeSDK().setConsentStatus(context, if(gotConsent) 1 else 0)
        forwardConsentMode("mintegral", gotConsent, isUA, isInEU)
    }

    private fun setConsentAppLovinCCPA(context: Context, gotConsent: Boolean){
        Log.d(TAG, "setConsentAppLovinCCPA gotConsent ${if(gotConsent) "YES" else "NO"}")
        // The flag is inverted: without consent, do-not-sell is set to true.
        AppLovinPrivacySettings.setDoNotSell(!gotConsent, context)
    }

    private fun setConsentFacebookCCPA(gotConsent: Boolean){
        Log.d(TAG, "setConsentFacebookCCPA gotConsent ${if(gotConsent) "YES" else "NO"}")
        // With consent, an empty options array is passed. Without it, "LDU" is passed with the two
        // numeric arguments exactly as written.
        if (gotConsent) {
            AdSettings.setDataProcessingOptions(emptyArray())
        } else {
            AdSettings.setDataProcessingOptions(arrayOf("LDU"), 1, 1000)
        }
    }

    private fun setConsentIronSourceCCPA(gotConsent: Boolean){
        Log.d(TAG, "setConsentIronSourceCCPA gotConsent ${if(gotConsent) "YES" else "NO"}")
        // The value is inverted and sent as text: consent gives "NO" and no consent gives "YES".
        IronSource.setMetaData("do_not_sell", if (gotConsent) "NO" else "YES")
    }

    private fun setConsentVungleCCPA(gotConsent: Boolean){
        Log.d(TAG, "setConsentVungleCCPA gotConsent ${if(gotConsent) "YES" else "NO"}")
        Vungle.updateCCPAStatus(if(gotConsent) Vungle.Consent.OPTED_IN else Vungle.Consent.OPTED_OUT)
    }

    private fun setConsentUnityAdsCCPA(context: Context, gotConsent: Boolean){
        Log.d(TAG, "setConsentUnityAdsCCPA gotConsent ${if(gotConsent) "YES" else "NO"}")
        val ccpaMetaData = MetaData(context)
        // The CCPA path uses the "privacy.consent" key, while the GDPR path above uses
        // "gdpr.consent".
        ccpaMetaData["privacy.consent"] = gotConsent
        ccpaMetaData.commit()
    }

    private fun setConsentMintegralCCPA(gotConsent: Boolean, context: Context){
        Log.d(TAG, "setConsentMintegralCCPA gotConsent ${if(gotConsent) "YES" else "NO"}")
        // Do-not-track is the opposite of consent, so gotConsent false turns tracking off.
        MBridgeSDKFactory.getMBridgeSDK().setDoNotTrackStatus(context, !gotConsent)
    }

    private fun sendConsentEvent(providerName: String, gotConsent: Boolean, isUA: Boolean, isInEU: Boolean){
    }
}
