/*
 * Records ad revenue, by ad type, as user properties.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType;

public interface RevenueTracker {
    void trackAdUserProperties(TTPAdType adType, float revenue);
}
