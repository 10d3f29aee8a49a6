package com.android.billingclient.api;

/** Stand-in for Play Billing's listener of the acknowledgement answer. */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
