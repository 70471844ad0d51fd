/*
 * Holds file-level settings for the app open ads code: status strings, remote-config keys, an ad
 * type label and timing values.
 */
package com.privotec.ttplugins.tt_plugins_openads

private const val ADMOB_KEY = "appOpenAdMobKey"
private const val AD_NOT_AVAILABLE = "ad is not available (no fill)"
private const val AD_TYPE = "APP_OPEN"
private const val CONSENT_STATUS = "consent will be shown"
private const val DISABLED_STATUS = "disabled"
private const val DONT_SHOW_AFTER_BCKG_STATUS = "should not show after background"
private const val FAILED_TO_LOAD_STATUS = "failed to load"
private const val FIRST_SESSION_STATUS = "first session"
private const val INTERNAL_LOGIC_STATUS = "internal logic"
private const val KEY_MISSING_STATUS = "key missing"
private const val NO_ADS_STATUS = "no ads purchased"
private const val NUM_HOURS = 4
/**
 * Delays are in milliseconds, so caching waits 30 seconds and showing waits 10 seconds.
 */
private const val OPENADS_CACHING_DELAY = 30000L
private const val OPENADS_SHOW_DELAY = 10000L
private const val OPEN_ADS = "openads"
private const val SHOULD_SHOW_STATUS = "should show"
private const val TAG = "TTPOpenAdsImpl"
private const val TEST_OPEN_ADS_DEVICES = "testDevices"
private const val TIMEOUT_STATUS = "timeout"

private val mRemoteParameters: Array<String> = arrayOf(
    ADMOB_KEY, "disableAds"
)
/**
 * Copies the remote parameter names into a hash set so membership checks do not scan the array.
 * Any duplicate names would collapse into one entry.
 */
private val mRemoteParametersSet: Set<String> = HashSet(mRemoteParameters.asList())
