/*
 * Starts the services with an empty config and checks three things: the ServiceMap holds the core
 * services, TTPAppInfo points at the resumed activity, and the ad provider's version string is
 * purely numeric. It then drives the activity through pause, resume, stop and destroy with an
 * ActivityController. It checks that a TTPAppLifeCycleMgr listener, IronSource's resumed flag and
 * the banner's AdView all follow the activity.
 */
package com.privotec.ttplugins.ttpcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.ads.AdView;
import com.ironsource.mediationsdk.IronSource;
import com.privotec.ttplugins.TTPTestSupport;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.RevenueTracker;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannersAdProvider;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TTPServiceManagerTest {

    @Test
    public void startRegistersEveryServiceAndFollowsTheActivity() throws Exception {
        ActivityController<Activity> controller = TTPTestSupport.resumedActivity();
        TTPServiceManager.ServiceMap services = TTPTestSupport.start(controller.get(), "{}");

        assertNotNull(services.getService(TTPServiceManager.class));
        assertSame(controller.get(), services.getService(TTPAppInfo.class).getActivity());
        for (Class<?> service : new Class<?>[] {TTPAppLifeCycleMgr.class, TTPLocalStorage.class,
                TTPConfiguration.class, Analytics.class, RevenueTracker.class, TTPAdsManager.class, TTPAdProvider.class}) {
            // The simple name is the failure message, so a missing service is named in the report.
            assertNotNull(service.getSimpleName(), services.getService(service));
        }
        // the ad provider reports the build's version without its suffix, not a constant's name
        assertTrue(((TTPService) services.getService(TTPAdProvider.class)).getServiceVersion().matches("\\d+(\\.\\d+)*"));

        List<String> seen = new ArrayList<>();
        // The listener is registered after the activity has already resumed, so nothing is
        // recorded until the first pause.
        services.getService(TTPAppLifeCycleMgr.class).register(new TTPAppLifeCycleMgr.Listener() {
            public void onStart() { seen.add("start"); }
            public void onResume(TTPSessionMgr.SessionState sessionState) { seen.add("resume " + sessionState); }
            public void onPaused() { seen.add("pause"); }
            public void onStop() { seen.add("stop"); }
            public void onDestroy() { seen.add("destroy"); }
            public boolean onBackPressed() { return false; }
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) { return false; }
        });
        TTPBannersAdProvider banners = services.getService(TTPAdProvider.class).getBannersAdProvider();
        banners.setAdKey("banner-key");
        banners.calculateBannerSizes(false);
        banners.initBanners();
        // Cast to the Google AdView so the banner's paused state can be read below.
        AdView adView = (AdView) banners.getAdView();

        controller.pause();
        assertFalse(IronSource.resumed);
        assertTrue(adView.isPaused());
        controller.resume();
        assertTrue(IronSource.resumed);
        assertFalse(adView.isPaused());
        // The chain runs pause, resume, pause, stop, destroy. onStart never fires because the
        // activity is not started again after the listener is registered.
        controller.pause().resume().pause().stop().destroy();
        // The first resume seen after registration reports NEW_SESSION, and the second reports
        // CONTINUE_SESSION.
        assertEquals(List.of("pause", "resume NEW_SESSION", "pause", "resume CONTINUE_SESSION", "pause", "stop", "destroy"), seen);
    }
}
