package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK's ad event listener; every event does nothing here. */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdImpression() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
