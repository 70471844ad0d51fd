/*
 * Robolectric tests that start the whole SDK on a resumed activity and check the AdMob path:
 * mediation start, consent forwarding to each network, banner loading, sizing, keywords and debug
 * events, and the helpers for consent data, network names and revenue. Banner callbacks are
 * recorded as strings in mBannerEvents, so one assertEquals checks their order. Logged analytics
 * events are read back with loggedEvents, which needs exportLogEvent turned on, as in LOGGED. SDK
 * callbacks queued on the main thread arrive only after idle().
 */
package com.privotec.ttplugins.adproviders;

import static com.privotec.ttplugins.TTPTestSupport.LOGGED;
import static com.privotec.ttplugins.TTPTestSupport.idle;
import static com.privotec.ttplugins.TTPTestSupport.loggedEvents;
import static com.privotec.ttplugins.TTPTestSupport.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.facebook.ads.AdSettings;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.ads.mediation.inmobi.InMobiConsent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.StandIn;
import com.inmobi.sdk.InMobiSdk;
import com.ironsource.mediationsdk.IronSource;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.privotec.adsmanager.TTPAdmobBaseAd;
import com.privotec.adsmanager.TTPAdmobRequestKeywords;
import com.privotec.ttplugins.TTPTestSupport;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.TTPTestPrivacySettings;
import com.privotec.ttplugins.ttpcore.common.TTPEventsFileHandler;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannersAdProvider;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannersListener;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRequestKeywords;
import com.unity3d.ads.metadata.MetaData;
import com.vungle.mediation.VungleConsent;
import com.vungle.warren.Vungle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The 400dp-wide portrait screen sets the adaptive banner width that the size test expects.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class TTPAdsTest {

    private final List<String> mBannerEvents = new ArrayList<>();
    /**
     * Each callback becomes one short string, so a test can compare the whole sequence at once,
     * for example loaded admob, impression, ilrd banner-key.
     */
    private final TTPBannersListener mBannersListener = new TTPBannersListener() {
        public void onAdLoaded(String adNetwork) { mBannerEvents.add("loaded " + adNetwork); }
        public void onAdFailedToLoad(String error) { mBannerEvents.add("failed " + error); }
        public void onAdOpened() { mBannerEvents.add("opened"); }
        public void onAdClicked() { mBannerEvents.add("clicked"); }
        public void onAdImpression() { mBannerEvents.add("impression"); }
        public void onAdClosed() { mBannerEvents.add("closed"); }
        public void onILRD(JSONObject ilrdJson) { mBannerEvents.add("ilrd " + ilrdJson.optString("adUnitId")); }
    };

    /**
     * Undoes the noFill and adapter changes a test made, so they don't reach the next test.
     */
    @Before
    public void resetStandIn() {
        TTPTestSupport.resetStandIn();
    }

    /**
     * Sets the key before initBanners, since an empty key leaves the provider uninitialised. The
     * listener goes on last, which is still early enough because nothing loads before
     * requestBanner.
     */
    private TTPBannersAdProvider banners(TTPServiceManager.ServiceMap services, String key) {
        TTPBannersAdProvider banners = services.getService(TTPAdProvider.class).getBannersAdProvider();
        banners.setAdKey(key);
        banners.calculateBannerSizes(false);
        banners.initBanners();
        banners.setListener(mBannersListener);
        return banners;
    }

    /**
     * register alone doesn't finish initialisation: the listener stays silent and
     * isMediationInitiated stays false until idle() runs the SDK callback, which is then heard
     * once. The global testDevices pass through in order, and with no privacy module both tags are
     * FALSE.
     */
    @Test
    public void mediationInitializesOnceWithTheRequestConfiguration() throws Exception {
        Activity activity = TTPTestSupport.resumedActivity().get();
        TTPAdProvider adProvider = start(activity, "{\"global\":{\"testDevices\":[\"device-1\",\"device-2\"]}}")
                .getService(TTPAdProvider.class);
        List<String> heard = new ArrayList<>();
        adProvider.register(() -> heard.add("init"));
        assertFalse(adProvider.isMediationInitiated());

        idle();
        assertEquals(List.of("init"), heard);
        assertTrue(adProvider.isMediationInitiated());
        RequestConfiguration configuration = MobileAds.getRequestConfiguration();
        assertEquals(List.of("device-1", "device-2"), configuration.getTestDeviceIds());
        assertEquals(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE, configuration.getTagForChildDirectedTreatment());
        assertEquals(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE, configuration.getTagForUnderAgeOfConsent());
    }

    /**
     * Starting the SDK with no privacy settings registered pushes granted consent to every
     * network, and one forwardConsentMode event is logged per network.
     */
    @Test
    public void gdprConsentReachesEveryNetworkAndIsLogged() throws Exception {
        // The field is static, so it is cleared first; otherwise a value set by another test could
        // satisfy the check below.
        VungleConsent.consentStatus = null;
        TTPServiceManager.ServiceMap services = start(TTPTestSupport.resumedActivity().get(), LOGGED);

        assertEquals(Boolean.TRUE, AppLovinPrivacySettings.userConsent);
        assertEquals(Boolean.FALSE, AppLovinPrivacySettings.ageRestrictedUser);
        assertEquals(Boolean.TRUE, IronSource.consent);
        assertEquals(Vungle.Consent.OPTED_IN, VungleConsent.consentStatus);
        assertEquals("1.0", VungleConsent.consentMessageVersion);
        assertEquals(Integer.valueOf(1), MBridgeSDKFactory.getMBridgeSDK().consentStatus);
        assertTrue(InMobiConsent.gdprConsent.getBoolean(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE));
        assertEquals(Boolean.TRUE, MetaData.committed.get("gdpr.consent"));
        // The adNetwork of each logged event, in log order, pins the order in which networks get
        // consent, with admob last.
        JSONArray events = loggedEvents(services, TTPEventsFileHandler.AGENT_FIREBASE, "forwardConsentMode");
        List<String> networks = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            networks.add(events.getJSONObject(i).getJSONObject("eventParams").getString("adNetwork"));
        }
        assertEquals(List.of("applovin", "ironsource", "vungle", "mintegral", "inmobi", "unityads", "admob"), networks);
    }

    /**
     * Calls the forwarder directly; as consentDataDefaultsAndRequestExtras shows, the third
     * argument is gotConsent and the sixth is isCcpaJurisdiction. With CCPA on and no consent,
     * every network gets do-not-sell, from AppLovin doNotSell and Facebook's LDU option to Unity
     * privacy.consent false.
     */
    @Test
    public void ccpaConsentSetsDoNotSellAndFollowsGotConsent() throws Exception {
        Activity activity = TTPTestSupport.resumedActivity().get();
        TTPAdsManager adsManager = start(activity, "{}").getService(TTPAdsManager.class);

        adsManager.getForwardConsent().setConsent(activity, new TTPConsentData(false, false, false, null, false, true));
        assertEquals(Boolean.TRUE, AppLovinPrivacySettings.doNotSell);
        assertArrayEquals(new String[] {"LDU"}, AdSettings.dataProcessingOptions);
        assertEquals("YES", IronSource.metaData.get("do_not_sell"));
        assertEquals(Vungle.Consent.OPTED_OUT, Vungle.ccpaStatus);
        assertEquals(Boolean.TRUE, MBridgeSDKFactory.getMBridgeSDK().doNotTrackStatus);
        assertEquals(Boolean.FALSE, MetaData.committed.get("privacy.consent"));

        // Only gotConsent flips to true, and every flag reverses; the Facebook options become an
        // empty array, not null.
        adsManager.getForwardConsent().setConsent(activity, new TTPConsentData(false, false, true, null, false, true));
        assertEquals(Boolean.FALSE, AppLovinPrivacySettings.doNotSell);
        assertEquals(0, AdSettings.dataProcessingOptions.length);
        assertEquals("NO", IronSource.metaData.get("do_not_sell"));
        assertEquals(Vungle.Consent.OPTED_IN, Vungle.ccpaStatus);
        assertEquals(Boolean.FALSE, MBridgeSDKFactory.getMBridgeSDK().doNotTrackStatus);
        assertEquals(Boolean.TRUE, MetaData.committed.get("privacy.consent"));
    }

    /**
     * Loading reports loaded, impression and ILRD to the listener at once, but the Banner Ad
     * Impression analytics event waits for notifyShow, so the count is zero before it and one
     * after.
     */
    @Test
    public void bannerLoadsShowsAndLogsImpressionAndClick() throws Exception {
        TTPServiceManager.ServiceMap services = start(TTPTestSupport.resumedActivity().get(), LOGGED);
        TTPBannersAdProvider banners = banners(services, "banner-key");
        assertTrue(banners.isInitialized());
        banners.requestBanner();
        idle();
        assertEquals(List.of("loaded admob", "impression", "ilrd banner-key"), mBannerEvents);
        assertEquals(0, loggedEvents(services, TTPEventsFileHandler.AGENT_FIREBASE, "Banner Ad Impression").length());

        banners.notifyShow();
        // A click yields clicked, opened and closed in that order, and exactly one Banner Ad Click
        // event.
        banners.getAdView().performClick();
        assertEquals(List.of("loaded admob", "impression", "ilrd banner-key", "clicked", "opened", "closed"), mBannerEvents);
        JSONArray impressions = loggedEvents(services, TTPEventsFileHandler.AGENT_FIREBASE, "Banner Ad Impression");
        assertEquals(1, impressions.length());
        assertEquals("admob", impressions.getJSONObject(0).getJSONObject("eventParams").getString("adProvider"));
        assertEquals(1, loggedEvents(services, TTPEventsFileHandler.AGENT_FIREBASE, "Banner Ad Click").length());
        // The view's ad unit id is the key given to setAdKey, the same value the ILRD reported.
        assertEquals("banner-key", ((AdView) banners.getAdView()).getAdUnitId());
    }

    /**
     * An empty key leaves the provider uninitialised, and requestBanner then reports nothing, not
     * even a failure. A new start with a real key and noFill set sends the SDK's text to
     * onAdFailedToLoad as failed No fill.
     */
    @Test
    public void bannerWithoutKeyStaysUninitialisedAndFailedLoadReachesTheListener() throws Exception {
        ActivityController<Activity> controller = TTPTestSupport.resumedActivity();
        TTPBannersAdProvider banners = banners(start(controller.get(), "{}"), "");
        banners.requestBanner();
        idle();
        assertFalse(banners.isInitialized());
        assertEquals(List.of(), mBannerEvents);

        StandIn.noFill = true;
        banners = banners(start(TTPTestSupport.resumedActivity().get(), "{}"), "banner-key");
        banners.requestBanner();
        idle();
        assertEquals(List.of("failed No fill"), mBannerEvents);
    }

    /**
     * calculateBannerSizes needs no key or init. Portrait on the 400dp screen gives a 400 by 60
     * adaptive banner beside a fixed 320 by 50 house-ads size. Landscape gives a 728 width, and 90
     * for both the house-ads height and getHeightInPixels.
     */
    @Test
    public void bannerSizesAreAdaptiveInPortraitAndGenericInLandscape() throws Exception {
        TTPBannersAdProvider banners = start(TTPTestSupport.resumedActivity().get(), "{}")
                .getService(TTPAdProvider.class).getBannersAdProvider();
        banners.calculateBannerSizes(false);
        assertEquals(Integer.valueOf(400), banners.getRealBannerSize().first);
        assertEquals(Integer.valueOf(60), banners.getRealBannerSize().second);
        assertEquals(Integer.valueOf(320), banners.getHouseAdsBannerSize().first);
        assertEquals(Integer.valueOf(50), banners.getHouseAdsBannerSize().second);
        assertEquals(60, banners.getHeightInPixels());

        banners.calculateBannerSizes(true);
        assertEquals(Integer.valueOf(728), banners.getRealBannerSize().first);
        assertEquals(Integer.valueOf(90), banners.getHouseAdsBannerSize().second);
        assertEquals(90, banners.getHeightInPixels());
    }

    /**
     * Keywords reach the next request as key:value strings, with the CPM written to two decimals,
     * so 1.5f becomes cpm:1.50. They are read without idle(), since the request already exists
     * once requestBanner returns. After a pause and resume, the next request carries none.
     */
    @Test
    public void requestKeywordsReachTheNextRequestsUntilANewSession() throws Exception {
        ActivityController<Activity> controller = TTPTestSupport.resumedActivity();
        TTPServiceManager.ServiceMap services = start(controller.get(), "{}");
        // The ads manager service also sets keywords, hence the cast.
        TTPRequestKeywords keywords = (TTPRequestKeywords) services.getService(TTPAdsManager.class);
        TTPBannersAdProvider banners = banners(services, "banner-key");
        AdView adView = (AdView) banners.getAdView();

        keywords.setKeywordForRequest("level", "5");
        keywords.setCpmKeywordForRequest(1.5f);
        banners.requestBanner();
        assertEquals(Set.of("level:5", "cpm:1.50"), adView.getLastRequest().getKeywords());

        controller.pause().resume();
        banners.requestBanner();
        assertEquals(Set.of(), adView.getLastRequest().getKeywords());
    }

    /**
     * With debugEvents on, one request logs three events: adRequest with adType BANNERS, adIsReady
     * with the key as mediation_instance_id, and adLoadedInfo, whose first adapter entry is the
     * adapter class name followed by a colon.
     */
    @Test
    public void debugEventsLogRequestReadyAndLoadedInfo() throws Exception {
        TTPServiceManager.ServiceMap services = start(TTPTestSupport.resumedActivity().get(),
                "{\"additionalConfig\":{\"exportLogEvent\":true,\"addExportLogsButton\":false,\"debugEvents\":true}}");
        banners(services, "banner-key").requestBanner();
        idle();
        assertEquals("BANNERS", loggedEvents(services, TTPEventsFileHandler.AGENT_FIREBASE, "adRequest")
                .getJSONObject(0).getJSONObject("eventParams").getString("adType"));
        JSONObject ready = loggedEvents(services, TTPEventsFileHandler.AGENT_FIREBASE, "adIsReady").getJSONObject(0).getJSONObject("eventParams");
        assertTrue(ready.getBoolean("isReady"));
        assertEquals("banner-key", ready.getString("mediation_instance_id"));
        JSONArray adapters = loggedEvents(services, TTPEventsFileHandler.AGENT_FIREBASE, "adLoadedInfo")
                .getJSONObject(0).getJSONObject("eventParams").getJSONArray("adapters");
        assertTrue(adapters.getString(0).startsWith("com.google.ads.mediation.admob.AdMobAdapter:"));
    }

    /**
     * This provider is built after test privacy settings are registered, so before any update it
     * neither starts mediation nor forwards consent, even after idle(). The first update forwards
     * consent at once and lets mediation start on the next idle. An identical update forwards
     * nothing, a change to refused forwards again, and the next banner request then carries npa 1.
     */
    @Test
    public void consentChangesAreForwardedOnlyWhenTheyChange() throws Exception {
        Activity activity = TTPTestSupport.resumedActivity().get();
        TTPServiceManager.ServiceMap services = start(activity, "{}");
        TTPTestPrivacySettings privacySettings = new TTPTestPrivacySettings();
        TTPTestPrivacySettings.register(services, privacySettings);
        VungleConsent.consentStatus = null;
        TTPAdProviderImpl adProvider = new TTPAdProviderImpl(services, new JSONObject());
        idle();
        assertFalse(adProvider.isMediationInitiated());
        assertNull(VungleConsent.consentStatus);

        privacySettings.update(true);
        assertEquals(Vungle.Consent.OPTED_IN, VungleConsent.consentStatus);
        idle();
        assertTrue(adProvider.isMediationInitiated());
        // Cleared so the repeated update can show that unchanged consent is not forwarded again.
        VungleConsent.consentStatus = null;
        privacySettings.update(true);
        assertNull(VungleConsent.consentStatus);
        privacySettings.update(false);
        assertEquals(Vungle.Consent.OPTED_OUT, VungleConsent.consentStatus);

        TTPBannersAdProvider banners = adProvider.getBannersAdProvider();
        banners.setAdKey("banner-key");
        banners.calculateBannerSizes(false);
        banners.initBanners();
        banners.requestBanner();
        assertEquals("1", ((AdView) banners.getAdView()).getLastRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }

    /**
     * Missing map keys give gotConsent true and everything else false or null. gotConsent, isUA,
     * isCcpaJurisdiction and version fill the third, second, sixth and fourth arguments. Default
     * consent adds no AdMobAdapter extras, while refused consent adds npa 1.
     */
    @Test
    public void consentDataDefaultsAndRequestExtras() {
        TTPConsentData defaults = new TTPConsentData(new HashMap<>());
        assertEquals(new TTPConsentData(false, false, true, null, false, false), defaults);
        HashMap<String, Object> privacyMap = new HashMap<>();
        privacyMap.put("gotConsent", false);
        privacyMap.put("isUA", true);
        privacyMap.put("isCcpaJurisdiction", true);
        privacyMap.put("version", "2.0");
        assertEquals(new TTPConsentData(false, true, false, "2.0", false, true), new TTPConsentData(privacyMap));

        AdRequest personalized = TTPAdmobRequestKeywords.INSTANCE.createAdRequestWithExtras(defaults);
        assertNull(personalized.getNetworkExtrasBundle(AdMobAdapter.class));
        AdRequest nonPersonalized = TTPAdmobRequestKeywords.INSTANCE.createAdRequestWithExtras(new TTPConsentData(privacyMap));
        assertEquals("1", nonPersonalized.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }

    /**
     * AdMob's own adapter gives plain admob, known mediation adapters give admob- plus the
     * network, and any other class or null gives admob-unknown.
     */
    @Test
    public void networkNamesComeFromTheMediationAdapter() {
        String[][] names = {
                {"com.google.ads.mediation.admob.AdMobAdapter", "admob"},
                {"com.applovin.mediation.ApplovinAdapter", "admob-applovin"},
                {"com.google.ads.mediation.mintegral.MintegralMediationAdapter", "admob-mintegral"},
                {"com.google.ads.mediation.facebook.FacebookMediationAdapter", "admob-facebook"},
                {"com.google.ads.mediation.unity.UnityMediationAdapter", "admob-unityads"},
                {"com.vungle.mediation.VungleAdapter", "admob-vungle"},
                {"com.google.ads.mediation.ironsource.IronSourceMediationAdapter", "admob-ironsource"},
                {"com.google.ads.mediation.inmobi.InMobiMediationAdapter", "admob-inmobi"},
                {"com.example.SomeOtherAdapter", "admob-unknown"},
                {null, "admob-unknown"}};
        for (String[] name : names) {
            assertEquals(name[1], TTPAdmobBaseAd.Companion.networkName(name[0]));
        }
    }

    /**
     * Micros are divided by a million and large values are capped: 250000 gives 0.25, but 2000000
     * gives 0.5, not 2. Precision codes 0 to 3 map to UNKNOWN, ESTIMATED, PUBLISHER_PROVIDED and
     * PRECISE. REWARDED_ADS reports as REWARDED_VIDEO, and null params give NA as the group name.
     */
    @Test
    public void adProviderUtilsCapRevenueAndNameTypes() throws Exception {
        assertEquals(0.25f, TTPAdProviderUtils.INSTANCE.getNormalizedRevenueValueFromMicros(250_000), 1e-6);
        assertEquals(0.5f, TTPAdProviderUtils.INSTANCE.getNormalizedRevenueValueFromMicros(2_000_000), 1e-6);
        assertEquals(0.5f, TTPAdProviderUtils.INSTANCE.getNormalizedRevenueValue(0.5f), 1e-6);
        assertEquals("PRECISE", TTPAdProviderUtils.INSTANCE.convertPrecisionType(3));
        assertEquals("ESTIMATED", TTPAdProviderUtils.INSTANCE.convertPrecisionType(1));
        assertEquals("PUBLISHER_PROVIDED", TTPAdProviderUtils.INSTANCE.convertPrecisionType(2));
        assertEquals("UNKNOWN", TTPAdProviderUtils.INSTANCE.convertPrecisionType(0));
        assertEquals("REWARDED_VIDEO", TTPAdProviderUtils.INSTANCE.adShowAdType(TTPAdType.REWARDED_ADS));
        assertEquals("NA", TTPAdProviderUtils.INSTANCE.createParamsForEvent(null).getString("mediation_group_name"));
    }
}
