/*
 * Callbacks for a shown TTPAd: its display, its close, a click and the arrival of its TTPILRDData.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

public interface TTPAdShowListener {
    void onShown(TTPAd ttpAd);
    void onClosed(TTPAd ttpAd);
    void onClick(TTPAd ttpAd);
    void onILRDDataReceived(TTPAd ttpAd, TTPILRDData ilrdData);
}
