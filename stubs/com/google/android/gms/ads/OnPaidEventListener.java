package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK's paid-event listener. Placeholder ads earn nothing, so it is never called. */
public interface OnPaidEventListener {
    void onPaidEvent(AdValue value);
}
