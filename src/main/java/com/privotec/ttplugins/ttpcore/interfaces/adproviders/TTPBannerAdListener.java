/*
 * Banner listener type that adds no methods to TTPAdListener.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

public interface TTPBannerAdListener extends TTPAdListener {
}
