package com.google.android.gms.ads.rewarded;

/** Stand-in for the Google Mobile Ads SDK's reward (type and amount set for the ad unit). */
public class RewardItem {
    private final String type;
    private final int amount;

    public RewardItem(String type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public String getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }
}
