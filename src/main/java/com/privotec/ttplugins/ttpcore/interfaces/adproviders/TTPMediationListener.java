/*
 * Told once the mediation SDK has finished initialising.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

public interface TTPMediationListener {
    void onMediationInit();
}
