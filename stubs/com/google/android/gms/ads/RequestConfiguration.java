package com.google.android.gms.ads;

import java.util.List;

/** Stand-in for the Google Mobile Ads SDK's global request configuration; placeholder ads need no test device ids. */
public class RequestConfiguration {

    public static class Builder {
        public Builder setTestDeviceIds(List<String> ids) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
