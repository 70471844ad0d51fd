/* Stand-in for AdMob's own adapter (not Google's code): the key of its network extras; see README. */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
