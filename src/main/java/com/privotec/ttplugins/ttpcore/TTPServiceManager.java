/*
 * Builds the services in dependency order, because each constructor reads its dependencies from
 * the same ServiceMap. The manager puts itself into the map before Analytics and the later
 * services are built. Those constructors can therefore reach addSetupListener, and the loop at the
 * end calls back every listener added that way. Listeners added after the constructor returns are
 * not called by any code here. Lookups succeed only with the exact class a service was stored
 * under.
 */
package com.privotec.ttplugins.ttpcore;

import android.app.Activity;
import android.util.Log;

import com.privotec.adsmanager.TTPAdsManagerImpl;
import com.privotec.ttplugins.adproviders.TTPAdProviderImpl;
import com.privotec.ttplugins.analytics.TTPAnalyticsImpl;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.common.TTPEventsFileHandler;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.RevenueTracker;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPSetupListener;
import com.privotec.ttplugins.ttpcore.revenueTracker.TTPRevenueTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class the game calls: creates the services in an order that lets each find what it reads in
 * its constructor, keeps each in the ServiceMap under its interface, then tells every
 * TTPSetupListener that setup is complete.
 */
public class TTPServiceManager {
    private static final String TAG = "TTPServiceManager";

    public static class ServiceMap {
        /**
         * Keyed by the interface class. Looking up the implementation class instead finds nothing.
         */
        private final Map<Class<?>, Object> mServices = new HashMap<>();

        public <T> T getService(Class<T> serviceClass) {
            // Returns null for a missing key, because casting null succeeds.
            return serviceClass.cast(mServices.get(serviceClass));
        }

        <T> void put(Class<T> serviceClass, T service) {
            mServices.put(serviceClass, service);
        }
    }

    private final ServiceMap mServiceMap = new ServiceMap();
    private final List<TTPSetupListener> mSetupListeners = new ArrayList<>();

    public TTPServiceManager(Activity activity, JSONObject configuration) throws JSONException {
        Log.d(TAG, "init");
        mServiceMap.put(TTPAppInfo.class, new TTPAppInfo(activity));
        mServiceMap.put(TTPAppLifeCycleMgr.class, new TTPAppLifeCycleMgr(activity, new TTPSessionMgr()));
        mServiceMap.put(TTPLocalStorage.class, new TTPLocalStorage(activity));
        // Throws JSONException for a malformed configuration, which aborts the constructor before
        // any later service is built.
        TTPConfiguration ttpConfiguration = new TTPConfiguration(configuration);
        mServiceMap.put(TTPConfiguration.class, ttpConfiguration);
        mServiceMap.put(TTPServiceManager.class, this);
        // Initialised before Analytics, whose methods write to this handler.
        TTPEventsFileHandler.getInstance().init(mServiceMap);
        mServiceMap.put(Analytics.class, new TTPAnalyticsImpl(mServiceMap));
        mServiceMap.put(RevenueTracker.class, new TTPRevenueTracker(mServiceMap));
        // The same "global" object is given to both ad services.
        JSONObject globalConfig = ttpConfiguration.getConfiguration("global");
        // Put before TTPAdProviderImpl is built, so the ads manager is already in the map that its
        // constructor receives.
        mServiceMap.put(TTPAdsManager.class, new TTPAdsManagerImpl(mServiceMap, globalConfig));
        mServiceMap.put(TTPAdProvider.class, new TTPAdProviderImpl(mServiceMap, globalConfig));
        // Calls the listeners in the order they were added, each with the finished map.
        for (TTPSetupListener setupListener : mSetupListeners) {
            setupListener.onSetupComplete(mServiceMap);
        }
    }

    public ServiceMap getServiceMap() {
        return mServiceMap;
    }

    public void addSetupListener(TTPSetupListener setupListener) {
        mSetupListeners.add(setupListener);
    }
}
