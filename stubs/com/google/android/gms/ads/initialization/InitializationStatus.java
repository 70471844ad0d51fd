/* Stand-in for Google Mobile Ads (not Google's code): only what this SDK calls; see README. */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
