package com.google.android.gms.ads.initialization;

/**
 * Stand-in for the Google Mobile Ads SDK's initialization status. The stand-in has no mediation
 * adapters, so there is nothing to report.
 */
public class InitializationStatus {
}
