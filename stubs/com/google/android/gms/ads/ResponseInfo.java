package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's response info. Placeholder ads come from no ad network,
 * so there is no mediation adapter.
 */
public final class ResponseInfo {
    public String getMediationAdapterClassName() {
        return null;
    }
}
