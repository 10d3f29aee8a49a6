package com.android.billingclient.api;

/** Stand-in for Play Billing's purchase flow parameters: the product to buy (the buyer's account id goes nowhere here). */
public class BillingFlowParams {
    private final SkuDetails skuDetails;

    private BillingFlowParams(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private SkuDetails skuDetails;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public Builder setObfuscatedAccountId(String accountId) {
            return this;
        }

        public BillingFlowParams build() {
            // Builds without SkuDetails; Play Billing's build throws then.
            return new BillingFlowParams(skuDetails);
        }
    }
}
