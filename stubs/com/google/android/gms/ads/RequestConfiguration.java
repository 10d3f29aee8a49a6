package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Google Mobile Ads SDK's global request configuration (test device ids). */
public class RequestConfiguration {
    private final List<String> testDeviceIds;

    private RequestConfiguration(List<String> testDeviceIds) {
        this.testDeviceIds = testDeviceIds;
    }

    public List<String> getTestDeviceIds() {
        return new ArrayList<>(testDeviceIds);
    }

    public static class Builder {
        private List<String> testDeviceIds = new ArrayList<>();

        public Builder setTestDeviceIds(List<String> ids) {
            testDeviceIds = ids != null ? new ArrayList<>(ids) : new ArrayList<String>();
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(testDeviceIds);
        }
    }
}
