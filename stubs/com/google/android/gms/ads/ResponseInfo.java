package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's response info. Placeholder ads come from no ad network,
 * so there is no mediation adapter.
 */
public final class ResponseInfo {
    private final String responseId;

    public ResponseInfo(String responseId) {
        this.responseId = responseId;
    }

    public String getResponseId() {
        return responseId;
    }

    public String getMediationAdapterClassName() {
        return null;
    }
}
