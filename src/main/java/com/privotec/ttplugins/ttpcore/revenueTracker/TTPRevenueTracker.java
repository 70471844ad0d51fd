/*
 * Keeps running show counts and ad revenue for interstitials and rewarded ads, stores them locally
 * and sends them as analytics user properties. The constructor loads the stored values, and each
 * trackAdUserProperties call updates the counters for one ad type, saves them as JSON under the
 * enum name and adds the revenue to a stored overall float total. It then builds the user property
 * map and passes it to Analytics. The Analytics reference is replaced when service setup
 * completes; whenever it is null, the properties are only logged.
 */
package com.privotec.ttplugins.ttpcore.revenueTracker;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.enums.TTPUserProperties;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.RevenueTracker;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPSetupListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPRevenueTracker implements RevenueTracker {
    private static final String TAG = TTPRevenueTracker.class.getSimpleName();
    private Analytics mAnalytics;
    private TTPLocalStorage mLocalStorage;
    private TTPAdUserProperties mIntersUserProperties;
    private TTPAdUserProperties mRvsUserProperties;
    /**
     * Sum over every tracked call, including ad types without their own counters; saved under
     * "totalAccumulatedAdRevenue" after each update.
     */
    private float mTotalAccumulatedAdRevenue = 0;

    public TTPRevenueTracker(TTPServiceManager.ServiceMap serviceMap){
        Log.d(TAG, "init");
        mLocalStorage = serviceMap.getService(TTPLocalStorage.class);
        mAnalytics = serviceMap.getService(Analytics.class);
        // Replaces the Analytics reference taken above with the one present once setup completes;
        // until then mAnalytics may be null and trackUserProperties skips sending.
        serviceMap.getService(TTPServiceManager.class)
                .addSetupListener(new TTPSetupListener() {
                    @Override
                    public void onSetupComplete(TTPServiceManager.ServiceMap serviceMap) {
                        mAnalytics = serviceMap.getService(Analytics.class);
                    }
                });
        loadStoredValues();
    }

    private void loadStoredValues() {
        mIntersUserProperties = loadLocalValue(TTPAdType.INTERSTITIALS);
        mRvsUserProperties = loadLocalValue(TTPAdType.REWARDED_ADS);
        mTotalAccumulatedAdRevenue = mLocalStorage.getFloat("totalAccumulatedAdRevenue", 0);
        Log.d(TAG, "loadLocalValue mTotalAccumulatedAdRevenue = " + mTotalAccumulatedAdRevenue);
    }

    /**
     * Expects JSON such as {"numOfShows":3,"accumulatedAdRevenue":"0.05"} under the enum name; a
     * missing, empty or unparsable value gives zero shows and revenue "0".
     */
    private TTPAdUserProperties loadLocalValue(TTPAdType adType) {
        String key = adType.name();
        String loadedString = mLocalStorage.getString(key);
        Log.d(TAG, "loadLocalValue: adType = " + adType.name() + ", loadedString = " + loadedString);
        if(loadedString != null && !loadedString.isEmpty()){
            try {
                JSONObject json = new JSONObject(loadedString);
                String accumulatedAdRevenue = json.optString("accumulatedAdRevenue", "0");
                long numOfShows = json.optLong("numOfShows", 0);
                return new TTPAdUserProperties(numOfShows, accumulatedAdRevenue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new TTPAdUserProperties(0,"0");
    }

    @Override
    public void trackAdUserProperties(TTPAdType adType, float revenue) {
        Log.d(TAG, "trackAdUserProperties: adType=" + adType.name() + ", revenue=" + revenue);
        TTPAdUserProperties adUserProperties = null;
        switch (adType) {
            case INTERSTITIALS:
                adUserProperties = calculateAdUserProperties(mIntersUserProperties, revenue);
                mIntersUserProperties = adUserProperties;
                updateAdShowsLocalDetails(adType, adUserProperties);
                break;
            case REWARDED_ADS:
                adUserProperties = calculateAdUserProperties(mRvsUserProperties, revenue);
                mRvsUserProperties = adUserProperties;
                updateAdShowsLocalDetails(adType, adUserProperties);
                break;
        }
        // Float addition, so many small revenues collect rounding error in the total.
        mTotalAccumulatedAdRevenue += revenue;
        mLocalStorage.setFloat("totalAccumulatedAdRevenue",  mTotalAccumulatedAdRevenue);
        if(adUserProperties != null) {
            trackUserProperties(adType, adUserProperties.accumulatedAdRevenue, adUserProperties.numOfShows, mTotalAccumulatedAdRevenue);
        } else {
            trackUserProperties(adType, null, 0, mTotalAccumulatedAdRevenue);
        }
    }

    /**
     * Updates the given object in place and returns it; with 2 shows and "0.5" stored, a revenue
     * of 0.25 gives 3 shows and "0.75".
     */
    private TTPAdUserProperties calculateAdUserProperties(TTPAdUserProperties adUserProperties, float revenue) {
        if (adUserProperties == null) {
            adUserProperties = new TTPAdUserProperties(0,"0");
        }
        adUserProperties.numOfShows ++;
        float accumulatedRevenue = Float.parseFloat(adUserProperties.accumulatedAdRevenue);
        accumulatedRevenue += revenue;
        adUserProperties.accumulatedAdRevenue = String.valueOf(accumulatedRevenue);
        return adUserProperties;
    }

    /**
     * Fills the per-type show and revenue keys only for the two known types; the overall revenue
     * key is always added.
     */
    private void trackUserProperties(TTPAdType adType, String accumulatedAdRevenue, long numOfShows, float totalAccumulatedAdRevenue) {
        Map<String,String> userProperties = new HashMap<>();

        switch (adType) {
            case INTERSTITIALS:
                userProperties.put(TTPUserProperties.TTP_INTER_SHOWS, String.valueOf(numOfShows));
                userProperties.put(TTPUserProperties.TTP_INTER_REV, String.valueOf(accumulatedAdRevenue));
                break;
            case REWARDED_ADS:
                userProperties.put(TTPUserProperties.TTP_RV_SHOWS, String.valueOf(numOfShows));
                userProperties.put(TTPUserProperties.TTP_RV_REV, String.valueOf(accumulatedAdRevenue));
                break;
        }
        userProperties.put(TTPUserProperties.TTP_AD_REV, String.valueOf(totalAccumulatedAdRevenue));

        StringBuilder props = new StringBuilder("trackUserProperties: ");
        // Log order follows HashMap iteration, not the order the keys were put.
        for (String key : userProperties.keySet()) {
            props.append(key + "=" + userProperties.get(key));
            props.append(", ");
        }
        Log.d(TAG, props.toString());
        if(mAnalytics != null) {
            mAnalytics.setUserProperties(userProperties);
        }

    }

    /**
     * Overwrites the previous record for this type; if a put fails, the partly filled object is
     * still stored.
     */
    private void updateAdShowsLocalDetails(TTPAdType adType, TTPAdUserProperties adUserProperties) {
        Log.d(TAG, "updateAdShowsLocalDetails: adType = " + adType.name());
        JSONObject json = new JSONObject();
        try {
            json.put("numOfShows", adUserProperties.numOfShows);
            json.put("accumulatedAdRevenue", adUserProperties.accumulatedAdRevenue);
        } catch (JSONException e) {
            Log.d(TAG, "updateAdShowsLocalDetails: exception = " + e.getMessage());
            e.printStackTrace();
        }

        String adDetailsString = json.toString();
        mLocalStorage.setString(adType.name(), adDetailsString);
        Log.d(TAG, "updateAdShowsLocalDetails: adType = " + adType.name() + ", adShowString = " + adDetailsString);
    }

    /**
     * Mutable holder whose revenue is a float rendered as a string, so it must stay parseable by
     * Float.parseFloat.
     */
    private class TTPAdUserProperties{
        private long numOfShows;
        private String accumulatedAdRevenue;

        TTPAdUserProperties(long numOfShows, String accumulatedAdRevenue) {
            this.numOfShows = numOfShows;
            this.accumulatedAdRevenue = accumulatedAdRevenue;
        }
    }
}
