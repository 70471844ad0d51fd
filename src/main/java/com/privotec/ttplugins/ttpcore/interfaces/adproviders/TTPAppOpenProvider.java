/*
 * Declares no members of its own, so an app-open provider is used exactly like an interstitials
 * provider.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

public interface TTPAppOpenProvider extends TTPInterstitialsProvider {
}
