package com.google.android.gms.ads.nativead;

/** Stand-in for the Google Mobile Ads SDK's native ad options; placeholder ads show no AdChoices corner. */
public final class NativeAdOptions {

    public static final class Builder {
        public Builder setAdChoicesPlacement(int placement) {
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
