package com.google.ads.mediation.admob;

/**
 * Stand-in for the Google Mobile Ads SDK's AdMob adapter, which the app only names as the key of
 * its network extras (AdRequest.Builder.addNetworkExtrasBundle).
 */
public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
