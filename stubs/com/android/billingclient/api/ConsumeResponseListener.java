package com.android.billingclient.api;

/** Stand-in for Play Billing's listener of the consumption answer. */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
