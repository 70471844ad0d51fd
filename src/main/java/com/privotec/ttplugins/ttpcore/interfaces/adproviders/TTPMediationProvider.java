/*
 * Starts the mediation SDK and sets its child-directed, under-age and test-device request
 * configuration.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import java.util.List;

public interface TTPMediationProvider {
    void initializeMediation(TTPMediationListener mediationListener);
    void setMobileAdsConfig(boolean tagForChildDirectedTreatment, boolean isUA, List<String> testDevices);
}
