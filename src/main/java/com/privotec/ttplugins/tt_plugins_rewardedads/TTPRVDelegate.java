/*
 * Callback for a rewarded ad that could not be shown.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads;

public interface TTPRVDelegate {
    void onShowFailed();
}
