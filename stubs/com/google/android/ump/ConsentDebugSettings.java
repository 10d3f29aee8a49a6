package com.google.android.ump;

import android.content.Context;

/**
 * Stand-in for the UMP consent SDK's debug settings (debug geography, test device ids). Without a
 * consent server they change nothing.
 */
public class ConsentDebugSettings {
    private ConsentDebugSettings() {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setDebugGeography(int geography) {
            return this;
        }

        public Builder addTestDeviceHashedId(String hashedId) {
            return this;
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings();
        }
    }
}
