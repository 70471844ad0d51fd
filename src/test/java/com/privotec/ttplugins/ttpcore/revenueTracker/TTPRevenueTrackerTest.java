/*
 * Checks how TTPRevenueTracker turns paid ad impressions into show counts and revenue sums kept
 * per ad type, plus a total, all stored as string user properties. The show helper loads with a
 * key, idles so the load completes, then shows at a placement, and that is what produces the paid
 * impression. The counts carry over to a second start in the same test. An unreadable stored entry
 * for one type starts that type over and leaves the total alone.
 */
package com.privotec.ttplugins.ttpcore.revenueTracker;

import static com.privotec.ttplugins.TTPTestSupport.idle;
import static com.privotec.ttplugins.TTPTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.privotec.ttplugins.TTPTestSupport;
import com.privotec.ttplugins.analytics.LocalUserPropertyManager;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.interfaces.RevenueTracker;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialsProvider;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TTPRevenueTrackerTest {

    private Activity mActivity;

    @Before
    public void resetStandIn() {
        TTPTestSupport.resetStandIn();
        mActivity = TTPTestSupport.resumedActivity().get();
    }

    private static void show(TTPInterstitialsProvider provider) {
        provider.loadAd("ad-key");
        idle();
        provider.show("level_end");
    }

    private Map<String, String> userProperties() {
        return LocalUserPropertyManager.Companion.getInstance(mActivity).getAllUserProperties();
    }

    private float userProperty(String key) {
        // Reads a property back as a float; the checks allow 1e-6 because sums of floats like
        // these are not exact.
        return Float.parseFloat(userProperties().get(key));
    }

    @Test
    public void paidImpressionsBecomeUserPropertiesThatPersistAcrossStarts() throws Exception {
        TTPAdProvider adProvider = start(mActivity, "{}").getService(TTPAdProvider.class);
        show(adProvider.getNewInterstitialAdProvider());
        show(adProvider.getNewInterstitialAdProvider());
        show(adProvider.getNewRewardedAdsProvider());
        assertEquals("2", userProperties().get("ttpInterShows"));
        // Two interstitial shows give 0.003 and one rewarded show gives 0.0015, so the total is
        // 0.003 + 0.0015 = 0.0045.
        assertEquals(0.003f, userProperty("ttpInterRev"), 1e-6);
        assertEquals("1", userProperties().get("ttpRvShows"));
        assertEquals(0.0015f, userProperty("ttpRvRev"), 1e-6);
        assertEquals(0.0045f, userProperty("ttpAdRev"), 1e-6);

        // A new start reads the stored counts back. The third interstitial turns the count 2 into
        // 3 and adds 0.0015, so the total goes from 0.0045 to 0.006.
        adProvider = start(mActivity, "{}").getService(TTPAdProvider.class);
        show(adProvider.getNewInterstitialAdProvider());
        assertEquals("3", userProperties().get("ttpInterShows"));
        assertEquals(0.006f, userProperty("ttpAdRev"), 1e-6);
    }

    @Test
    public void eachAdTypeKeepsItsOwnCountsAndBadStoredValuesStartAfresh() throws Exception {
        TTPServiceManager.ServiceMap services = start(mActivity, "{}");
        RevenueTracker tracker = services.getService(RevenueTracker.class);
        tracker.trackAdUserProperties(TTPAdType.REWARDED_ADS, 0.25f);
        tracker.trackAdUserProperties(TTPAdType.BANNERS, 0.5f);
        assertEquals("1", userProperties().get("ttpRvShows"));
        assertEquals(0.75f, userProperty("ttpAdRev"), 1e-6);
        // Banner revenue is added to the total (0.25 + 0.5 = 0.75), yet no BANNERS entry is
        // written to local storage.
        assertNull(services.getService(TTPLocalStorage.class).getString("BANNERS"));

        // Entries are stored under the ad type's enum name. A tracker built afterwards on the same
        // services reads this unparsable value.
        services.getService(TTPLocalStorage.class).setString("INTERSTITIALS", "not json");
        tracker = new TTPRevenueTracker(services);
        tracker.trackAdUserProperties(TTPAdType.INTERSTITIALS, 0.1f);
        assertEquals("1", userProperties().get("ttpInterShows"));
        assertEquals(0.1f, userProperty("ttpInterRev"), 1e-6);
        // The interstitial count starts over at 1, while the total keeps its earlier 0.75: 0.75 +
        // 0.1 = 0.85.
        assertEquals(0.85f, userProperty("ttpAdRev"), 1e-6);
    }
}
