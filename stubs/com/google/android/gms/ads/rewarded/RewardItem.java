package com.google.android.gms.ads.rewarded;

/** Stand-in for the Google Mobile Ads SDK's reward; the app reads nothing from it. */
public class RewardItem {
}
